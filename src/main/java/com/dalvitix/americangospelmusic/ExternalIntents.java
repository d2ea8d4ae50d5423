/*
 * Turns the links a web screen meets into activity starts. andromo: links go to one of the app's
 * own screens, found by simple class name; other links go to the browser or to a chooser of
 * messaging apps. Only handleAndromoUri catches a failed start.
 */
package com.dalvitix.americangospelmusic;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

/** Starts the intents that open a web screen's links outside its WebView. */
public class ExternalIntents {

    /**
     * Opens the screen an andromo: link names. The link is {@code andromo:<Screen>} or
     * {@code andromo:<Screen>/<page>}, with {@code <Screen>} one of the simple class names of
     * {@link AndromoActivity#getActivityClassNames()}; a page path such as {@code /about.html}
     * is handed on as the NAVIGATION_PAGE extra, which the web screens load from their asset
     * folder. Returns false when the link names no screen of this app or it cannot be started.
     */
    public static boolean handleAndromoUri(AndromoActivity activity, Uri uri) {
        String target = uri.getSchemeSpecificPart();
        // Example: andromo:Home/about.html gives target Home/about.html, slash 4, screen Home and
        // page /about.html with its leading slash kept; andromo:Home gives an empty page, so no
        // extra is added.
        int slash = target.indexOf('/');
        String screen = slash < 0 ? target : target.substring(0, slash);
        String page = slash < 0 ? "" : target.substring(slash);
        if (!Arrays.asList(activity.getActivityClassNames()).contains(screen)) {
            return false;
        }
        // The full class name is the app's package name plus the screen name.
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        if (!page.equals("")) {
            intent.putExtra("com.dalvitix.americangospelmusic.NAVIGATION_PAGE", page);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens the URL in the browser; ActivityNotFoundException reaches the caller. */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** A chooser among the apps that send a message to an sms: or smsto: link. */
    public static Intent buildChooserIntent(Uri uri, String scheme) {
        // The scheme argument is not used; the chooser is built from uri alone and has no title.
        return Intent.createChooser(new Intent(Intent.ACTION_SENDTO, uri), null);
    }
}
