/*
 * Opens each of the five web screens with Host.launch and inspects the WebView through
 * Robolectric's shadows. The checks cover the URL it loaded, how its WebViewClient answers link
 * taps, its download listener, its options menu and the back key. Pages are sent through the
 * NAVIGATION_PAGE extra. A screen given none loads its configured content string, and a page path
 * is resolved inside the screen's own asset folder. A tapped link starts an intent for its scheme,
 * a chooser or another screen, or shows a toast when no app takes it; noAppsInstalled makes those
 * toast paths reachable.
 */
package com.dalvitix.americangospelmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;

/** The five web screens (Html141641, Html141643, Html141644, Html141645, Facebook68291). */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * Extra the screens read for the page to open; its value is a path relative to the screen's
     * asset folder.
     */
    private static final String PAGE = "com.dalvitix.americangospelmusic.NAVIGATION_PAGE";
    private static final String ASSETS = "file:///android_asset/";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A null page leaves the extra out, so the screen falls back to its configured content.
     */
    private static <T extends Activity> T open(Class<T> cls, String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (page != null) intent.putExtra(PAGE, page);
        return Host.launch(cls, intent).get();
    }

    private static WebView web(Activity screen) {
        return (WebView) screen.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity screen) {
        return shadowOf(web(screen)).getWebViewClient();
    }

    private static String loaded(Activity screen) {
        return shadowOf(web(screen)).getLastLoadedUrl();
    }

    /** Taps a link on the screen's page; true when the WebView does not load it itself. */
    private static boolean tap(Activity screen, String url) {
        // Calls shouldOverrideUrlLoading directly, as a tap would, so no page is actually loaded.
        return client(screen).shouldOverrideUrlLoading(web(screen), url);
    }

    private String string(String name) {
        // Strings are looked up by name because their names are built from each screen's simple
        // class name.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    /** Makes starting an activity that no installed app takes throw, as on a device. */
    private void noAppsInstalled() {
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent, which sends the screens into their toast branches.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void eachScreenOpensItsPageOrTheAssetPageItIsSent() throws Exception {
        List<Class<? extends Activity>> screens = Arrays.asList(Html141641.class, Html141643.class,
                Html141644.class, Html141645.class, Facebook68291.class);
        for (Class<? extends Activity> cls : screens) {
            String name = cls.getSimpleName();
            Activity screen = open(cls, null);
            // With no page sent, each screen loads its name_webview_content string and takes
            // name_activity_title as its title.
            assertEquals(string(name + "_webview_content"), loaded(screen));
            assertEquals(string(name + "_activity_title"), screen.getTitle().toString());
            // A sent page path is appended to the screen's own asset folder.
            assertEquals(name, ASSETS + name + "/page2.html", loaded(open(cls, "/page2.html")));
        }
        for (String name : new String[] {"Html141641", "Html141643", "Html141644", "Html141645"}) {
            assertEquals(ASSETS + name + "/index.html", string(name + "_webview_content"));
            // Opening and closing each asset proves that the files the content strings point at
            // are packaged.
            context.getAssets().open(name + "/index.html").close();
            context.getAssets().open(name + "/page2.html").close();
        }
        // Html141643 and Html141645 keep to their own folder.
        assertEquals(ASSETS + "Html141643/index.html", loaded(open(Html141643.class, "/../Html141641/page2.html")));
        assertEquals(ASSETS + "Html141645/index.html", loaded(open(Html141645.class, "/../Html141641/page2.html")));
    }

    @Test
    public void folderChecksSeeThroughEncodedAndDisguisedParentSegments() {
        // %252e is %2e encoded once more, a backslash stands in for the slash, and spaces and a
        // tab surround the dots; each form is still caught as a parent segment, so the index page
        // loads.
        for (String page : new String[] {"/%252e%252e/Html141641/page2.html", "/..\\Html141641/page2.html",
                "/ .\t. /Html141641/page2.html"}) {
            assertEquals(page, ASSETS + "Html141643/index.html", loaded(open(Html141643.class, page)));
        }
        // Html141645 is checked with the single-encoded and backslash forms.
        for (String page : new String[] {"/%2e%2e/Html141641/page2.html", "/..\\Html141641/page2.html"}) {
            assertEquals(page, ASSETS + "Html141645/index.html", loaded(open(Html141645.class, page)));
        }
    }

    @Test
    public void linksOpenTheirAppsOrScreensAndWebLinksStayInTheWebView() {
        Html141641 screen = open(Html141641.class, null);
        // Each pair is a link and the action expected for it; the link itself must come back as
        // the intent's data.
        String[][] links = {{"tel:555-0100", Intent.ACTION_DIAL}, {"mailto:info@localhost", Intent.ACTION_VIEW},
                {"geo:0,0?q=church", Intent.ACTION_VIEW}, {"market://details?id=gospel", Intent.ACTION_VIEW},
                {"vnd.youtube:gospel", Intent.ACTION_VIEW}};
        for (String[] link : links) {
            // true means the screen handled the link itself instead of letting the WebView load
            // it.
            assertTrue(tap(screen, link[0]));
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[1], intent.getAction());
            assertEquals(link[0], intent.getDataString());
        }

        // An sms link goes out as a chooser wrapping an ACTION_SENDTO intent that carries the
        // link.
        assertTrue(tap(screen, "sms:555-0100"));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:555-0100", sms.getDataString());

        // An andromo: link opens another screen of the app on the page it names.
        assertTrue(tap(screen, "andromo:Html141643/page2.html"));
        Intent other = shadowOf(screen).getNextStartedActivity();
        assertEquals(ASSETS + "Html141643/page2.html", loaded(Host.launch(Html141643.class, other).get()));

        // A web link returns false and starts nothing, leaving the WebView to load it.
        assertFalse(tap(screen, "http://localhost:8757/x.html"));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Html141644 hands every link it does not show itself to the browser.
        Html141644 external = open(Html141644.class, null);
        // On Html141644 both a web page and an asset page stay in the WebView; only a scheme it
        // does not handle goes out as ACTION_VIEW.
        assertFalse(tap(external, "https://localhost/x.html"));
        assertFalse(tap(external, ASSETS + "Html141644/page2.html"));
        assertNull(shadowOf(external).getNextStartedActivity());
        assertTrue(tap(external, "spotify:album:1"));
        Intent browser = shadowOf(external).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("spotify:album:1", browser.getDataString());
    }

    @Test
    public void linksNoAppTakesShowTheirToast() {
        Html141643 screen = open(Html141643.class, null);
        noAppsInstalled();
        // With no dialer installed, the tap is still consumed and the dialer_not_available toast
        // shows.
        assertTrue(tap(screen, "tel:555-0100"));
        assertEquals(string("dialer_not_available"), ShadowToast.getTextOfLatestToast());
        // An andromo: link naming no screen of this app shows the link, decoded.
        assertTrue(tap(screen, "andromo:Any%20where/page2.html"));
        assertEquals(context.getString(R.string.failed_to_open_url, "andromo:Any where/page2.html"),
                ShadowToast.getTextOfLatestToast());
        Html141645 external = open(Html141645.class, null);
        assertTrue(tap(external, "spotify:album:1"));
        assertEquals(string("no_app_found_to_open_url"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void intentLinksOpenTheirBrowserAddress() {
        Html141644 screen = open(Html141644.class, null);
        // When S.browser_fallback_url is given, that value, URL-decoded, is what gets opened.
        tap(screen, "intent://localhost/p#Intent;scheme=https;S.browser_fallback_url=http%3A%2F%2Flocalhost%2Ffb;end");
        assertEquals("http://localhost/fb", shadowOf(screen).getNextStartedActivity().getDataString());
        // Without a fallback, the host and path are opened under the scheme the intent names.
        tap(screen, "intent://localhost/p#Intent;scheme=https;package=x;end");
        assertEquals("https://localhost/p", shadowOf(screen).getNextStartedActivity().getDataString());
        // A broken intent: link opens nothing and shows the link.
        tap(screen, "intent://localhost/p#Intent;Q.bad=1;end");
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(context.getString(R.string.failed_to_open_url, "intent://localhost/p#Intent;Q.bad=1;end"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsTheCurrentPageAndShowsProgressWhileAPageLoads() {
        Html141645 screen = open(Html141645.class, null);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        String page = ASSETS + "Html141645/page2.html";
        // Calling the client's page callbacks by hand drives the refresh item: expanded while a
        // page loads and collapsed once it finishes.
        client(screen).onPageStarted(web(screen), page, null);
        assertTrue(refresh.isActionViewExpanded());
        client(screen).onPageFinished(web(screen), page);
        assertFalse(refresh.isActionViewExpanded());
        // After the blank page, Refresh returns to page2, the page the client last reported,
        // rather than reloading the blank one.
        web(screen).loadUrl("about:blank");
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertEquals(page, loaded(screen));
    }

    @Test
    public void failedPageOffersRetryThatLoadsItAgain() {
        Facebook68291 screen = open(Facebook68291.class, null);
        String page = string("Facebook68291_webview_content");
        client(screen).onPageStarted(web(screen), page, null);
        // A host-lookup error replaces the page with about:blank and shows a dialog; its positive
        // button, after settle, loads the failed page again.
        client(screen).onReceivedError(web(screen), WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        assertEquals("about:blank", loaded(screen));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(page, loaded(screen));
    }

    @Test
    public void downloadGoesToAnAppForItsTypeElseToTheBrowser() throws Exception {
        Html141641 screen = open(Html141641.class, null);
        String url = "http://localhost:8757/hymn.mp3";
        // A download with a MIME type goes to an app for that type, as ACTION_VIEW with the URL as
        // data and the type set.
        shadowOf(web(screen)).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 10);
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(url, player.getDataString());
        assertEquals("audio/mpeg", player.getType());

        // With activity checks on and only a browser handling plain http views, the typed intent
        // finds no app, so the screen retries with the URL alone and no type.
        noAppsInstalled();
        ComponentName browserApp = new ComponentName("browser", "browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browserApp);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browserApp, web);
        shadowOf(web(screen)).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 10);
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(url, browser.getDataString());
        assertNull(browser.getType());
    }

    @Test
    public void backWalksThePageHistoryBeforeLeaving() {
        Html141644 screen = open(Html141644.class, null);
        ShadowWebView view = shadowOf(web(screen));
        view.pushEntryToHistory(ASSETS + "Html141644/index.html");
        view.pushEntryToHistory(ASSETS + "Html141644/page2.html");
        // Back is sent as a down and up pair, the way a key press arrives.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            screen.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        // With two history entries the first Back returns to the index page and the screen stays;
        // the second, with no history left, finishes the screen.
        assertEquals(ASSETS + "Html141644/index.html", web(screen).getOriginalUrl());
        assertFalse(screen.isFinishing());
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            screen.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        assertTrue(screen.isFinishing());
    }
}
