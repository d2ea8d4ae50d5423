/*
 * Gives the Uri another app or the browser should receive for a web screen's link; intent: links
 * are parsed so that their fallback address can be used.
 */
package com.dalvitix.americangospelmusic;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** The Uris the web screens hand to other apps. */
public class IntentFactory {

    /** The link's Uri for the intent of its scheme; the callers' int has no effect on it. */
    public static Uri buildUri(Uri uri, int code) {
        // Returned unchanged; code is ignored.
        return uri;
    }

    /**
     * The address to open in the browser: for an intent: link its browser_fallback_url, else its
     * data Uri; any other link as it is.
     *
     * @throws URISyntaxException for an intent: link that does not parse
     */
    public static Uri toFallbackUri(Uri uri) throws URISyntaxException {
        if (!"intent".equals(uri.getScheme())) {
            return uri;
        }
        // The parse exposes the link's extras, among them the fallback address, and its data Uri.
        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        String fallback = intent.getStringExtra("browser_fallback_url");
        if (fallback != null) {
            return Uri.parse(fallback);
        }
        // With neither a fallback nor data, the intent: link itself is returned.
        return intent.getData() != null ? intent.getData() : uri;
    }
}
