/*
 * Returns true only when the external storage state is MEDIA_MOUNTED. A read-only mount or removed
 * storage gives false.
 */
package com.dalvitix.americangospelmusic;

import android.os.Environment;

/**
 * Tells whether the shared storage that holds the download cache can be used.
 */
public class StorageChecker {
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
