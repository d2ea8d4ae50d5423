/*
 * Deletes a single file off the main thread and hands the outcome to an optional callback on the
 * main thread; only the first path passed to execute is used.
 */
package com.dalvitix.americangospelmusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file on a background thread and reports on the main thread whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that was already absent counts as success, so false means the file still exists.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
