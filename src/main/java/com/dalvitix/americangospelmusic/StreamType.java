/*
 * Holds a single constant, STREAM, which PodcastPreferences returns when nothing is stored.
 */
package com.dalvitix.americangospelmusic;

/** How the audio screens get their audio. */
public enum StreamType {
    STREAM
}
