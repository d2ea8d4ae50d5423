/*
 * Picks a share title from the R.array.Radio257170_track_titles string array by index, with
 * fallbacks for an index outside it.
 */
package com.dalvitix.americangospelmusic;

import android.app.Activity;
import android.content.Context;

/** The title of a radio station, for share texts. */
public class TitleProvider {

    /** The title of station index; for no station (-1) the title of the screen, or else the app. */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.Radio257170_track_titles);
        if (index >= 0 && index < titles.length) return titles[index];
        // Any index outside the array falls through, not only -1. An Activity gives its own title,
        // and any other context gives the app's label from the package manager.
        if (context instanceof Activity) return String.valueOf(((Activity) context).getTitle());
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
