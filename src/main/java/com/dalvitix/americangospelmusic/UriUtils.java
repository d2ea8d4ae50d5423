/*
 * Static checks that sort a Uri by scheme and format it for display, without any network access.
 */
package com.dalvitix.americangospelmusic;

import android.net.Uri;

/** Tests on the links a web screen is asked to open, and their text for a toast. */
public class UriUtils {

    /** True for this app's own andromo: links (see ExternalIntents.handleAndromoUri). */
    public static boolean isAndromoUri(Uri uri) {
        // The comparison is case-sensitive, so a scheme written "ANDROMO" does not match.
        return "andromo".equals(uri.getScheme());
    }

    /** The link as the user reads it, with its %-escapes decoded. */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A web address without its "http://" or "https://" prefix. */
    public static String trimForDisplay(String text) {
        return text.replaceFirst("^https?://", "");
    }

    /** True for links that stay in the WebView: http(s) pages and this app's asset pages. */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        // file: links count only under /android_asset/; every other path and scheme returns false.
        // The null check on the path comes first, so startsWith cannot throw.
        return "http".equals(scheme) || "https".equals(scheme)
                || ("file".equals(scheme) && uri.getPath() != null && uri.getPath().startsWith("/android_asset/"));
    }

    /** The tel: Uri of the number a tel: link names. */
    public static Uri toDialUri(Uri uri) {
        // getSchemeSpecificPart returns the number decoded, and fromParts encodes it again into a
        // new tel: Uri.
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }
}
