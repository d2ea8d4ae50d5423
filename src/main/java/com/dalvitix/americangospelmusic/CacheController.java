/*
 * Declares only the listener through which cache clients hear that a file's status has changed.
 */
package com.dalvitix.americangospelmusic;

/**
 * The audio cache as its clients see it; a client learns of status changes through a
 * StatusListener.
 */
public interface CacheController {
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
