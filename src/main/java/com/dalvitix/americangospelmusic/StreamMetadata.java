/*
 * Plain result holder for the track-info tasks. The counters are package-private fields that only
 * StreamInfoTask.parse sets, so they stay 0 for a title-only lookup.
 */
package com.dalvitix.americangospelmusic;

/**
 * What a track-info lookup found: the song title and, for a SHOUTCAST stream, the server's
 * figures. A zero status means the stream is offline.
 */
public class StreamMetadata {
    /**
     * Shared by every failed lookup; its title is the empty string.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(null);

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    private final String songTitle;

    StreamMetadata(String songTitle) {
        // null becomes "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one instance that stands for "nothing found"; callers compare with it by reference. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song title, or an empty string when none is known. */
    public String getSongTitle() {
        return songTitle;
    }
}
