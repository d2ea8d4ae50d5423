/*
 * Turns a millisecond position into a clock string, using Locale.US so the digits are always
 * ASCII.
 */
package com.dalvitix.americangospelmusic;

import java.util.Locale;

/** Formats a play position. */
public class TimeFormatter {

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on; a negative position reads "0:00". */
    public static String format(int position) {
        long seconds = Math.max(position, 0) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            // Example: 3725000 ms is 3725 s, which gives "1:02:05". Minutes are reduced modulo 60
            // only in this branch, so 3599 s reads "59:59".
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
