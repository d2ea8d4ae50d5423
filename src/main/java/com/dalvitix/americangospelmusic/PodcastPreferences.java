/*
 * Reads the stream type setting from the app's default shared preferences.
 */
package com.dalvitix.americangospelmusic;

import android.content.Context;
import android.preference.PreferenceManager;

/** Audio settings kept in the default shared preferences. */
public class PodcastPreferences {

    /** The stored stream type ("stream_type"), STREAM when none is stored. */
    public static StreamType getStreamType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("stream_type", null);
        // valueOf throws IllegalArgumentException for a stored name that matches no StreamType
        // constant; only a missing key falls back to STREAM.
        return name != null ? StreamType.valueOf(name) : StreamType.STREAM;
    }
}
