/* Stand-in for the ad service: it shows no ad, so the ad container stays empty. */
package com.dalvitix.americangospelmusic;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
    public static void loadBanner(Activity activity, LinearLayout container, AdSlots.AdPlacement placement) {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
        loadBanner(activity, container, AdSlots.AdPlacement.DEFAULT);
    }

    public static void onActivityRestart() {
    }
}
