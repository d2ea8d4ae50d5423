/*
 * Holds the mutable record kept for each entry of an audio cache, with a copy constructor and an
 * empty placeholder.
 */
package com.dalvitix.americangospelmusic;

/**
 * One entry of an AudioCacheMap: the source URI (key), the local file it is downloaded to, whether
 * that file is complete, the entry's status and an int kept per entry (the playback position).
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public final String key;
    public String localFileName = "";
    public boolean downloaded;
    public Status state = Status.READY;
    public int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * Copies all five fields, so later changes to the copy leave other untouched.
     */
    CacheItem(CacheItem other) {
        this(other.key);
        localFileName = other.localFileName;
        downloaded = other.downloaded;
        state = other.state;
        progress = other.progress;
    }

    /**
     * A placeholder for a missing entry: not downloaded, no path, READY.
     */
    public static CacheItem empty() {
        // Returns a new instance on each call, so one caller's changes never reach another
        // caller's placeholder.
        return new CacheItem("");
    }
}
