/*
 * Shows an HTML page in a WebView, chosen from an intent extra naming an asset page, from saved
 * state, or from a default string resource. An inner WebViewClient decides for each link whether
 * the WebView loads it or another app handles it. It also turns main-page load failures into a
 * retry dialog. An inner WebChromeClient answers geolocation prompts, parking the WebView callback
 * in fields until onRequestPermissionsResult or a dialog settles it. The options menu holds a
 * refresh item that page start and finish events expand and collapse. Pause and resume pass
 * through to the WebView and cookie syncing.
 */
package com.dalvitix.americangospelmusic;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html141641 extends AndromoActivity {

    /**
     * Both location permissions are checked by index 0 and 1 and requested together with request
     * code 1, which onRequestPermissionsResult matches.
     */
    private static String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationHelper modeHelper = new AndromoActivity.NavigationHelper();

    WebView webView;

    MenuItem refreshItem;

    int pendingState = -1;

    private int pendingMode = -1;

    /**
     * Changes link routing in handleUrl: when false, sms and smsto links go to a chooser and other
     * unknown schemes load in the WebView; when true, those links take the generic
     * external-handling branch.
     */
    private boolean openUnknownSchemes = false;

    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * created mid-load still shows the refresh animation.
     */
    private boolean loading = false;

    private boolean geolocationEnabled = false;

    private boolean zoomEnabled = true;

    /**
     * Last started page other than about:blank; refresh and the retry dialog reload it, and
     * showConnectionError compares failures against it.
     */
    private String currentUrl;

    /**
     * Set when the system permission dialog or the rationale dialog must answer a WebView
     * geolocation prompt; onRequestPermissionsResult invokes it and resets both fields to null.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;

    private String pendingLocationOrigin = null;

    @Override
    protected final boolean shouldShowNavigation() {
        return modeHelper.shouldShow(this, "none");
    }

    @Override public final String[] getActivityClassNames() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected final String getActivityType() { return "HTML Archive"; }

    @Override protected final String getActivityTitle() {
        return getString(R.string.Html141641_activity_title);
    }

    @Override protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Configures the WebView fully before any page loads, so the first page already sees
     * JavaScript, storage, zoom and the custom clients.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html141641_activity_title);

		/* Create cookie sync manager */
        CookieSyncManager.createInstance(this);

		/* Connect WebView from layout to webView variable */
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        // geolocationEnabled starts false, so this and the prompt handler only act if it is set
        // true.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

		/* Use class below to handle `mailto:` and `tel:` links */
        webView.setWebViewClient(new NavigationClient());

		/* Enable JavaScript */
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

		/* Enable database and DOM storage */
        webView.getSettings().setDatabaseEnabled(true);
        // With this package the path becomes
        // "/data/data/com.dalvitix.americangospelmusic/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // API 21 and later: allow mixed HTTP and HTTPS content in compatibility mode and let this
        // WebView accept third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        }

        // Plugins are switched on for any API level above 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

		/* Add Zoom buttons */
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        // The same flag also controls whether pages open zoomed out to fit the width of a wide
        // viewport.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to an app that can view the URL with the reported MIME type, then to a
        // browser, and a toast appears when neither exists.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        ExternalIntents.openInBrowser(webView.getContext(), url);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

		/* Load HTML content from assets/webkit folder */
        String navigationPage = "";
        // Start page precedence: intent extra first, then saved WebView state, then the default
        // resource URL.
        final Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.dalvitix.americangospelmusic.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/" + "Html141641"
                    + navigationPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html141641_webview_content));
        }

        // Banner goes into the layout's content ad slot; refreshAdBanner repeats this call.
        final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout, AdSlots.AdPlacement.CONTENT);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which only runs when no navigation page was passed.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Other request codes, or results arriving with no parked prompt, go to the superclass
        // unchanged.
        if (requestCode != 1 ||
           pendingLocationCallback == null || pendingLocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean allow = false;

        // An empty result array, as when the request is interrupted, leaves allow false, so
        // location is denied.
        if (grantResults.length > 0) {
            // Allow only if every requested permission was granted
            allow = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allow = false;
                    break;
                }
            }
        }

        // The third argument false stops the WebView remembering the answer, so the origin is
        // asked again next time.
        pendingLocationCallback.invoke(pendingLocationOrigin, allow, false);
        pendingLocationCallback = null;
        pendingLocationOrigin = null;
    }

    /**
     * Handles storage quota and geolocation prompts for the WebView.
     */
    private final class ChromeClient extends WebChromeClient {
        /**
         * For example, an estimated size of 1,000,000 bytes raises the quota to 2,000,000.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grant twice the estimated size each time the limit is reached
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Answers at once when geolocation is off or both permissions are already held; otherwise
         * parks the callback and asks the user, through a rationale dialog or the system dialog.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {

                if (ContextCompat.checkSelfPermission(Html141641.this,
                                permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html141641.this,
                                permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }

                // Stored before any dialog opens, because the dialog listeners and
                // onRequestPermissionsResult read these fields instead of the parameters.
                pendingLocationCallback = callback;
                pendingLocationOrigin = origin;

                // Shows a rationale dialog first when the system says the user needs one: OK
                // starts the system request, and Cancel or dismissing the dialog denies the
                // origin.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        Html141641.this,
                        permissions[0]) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(
                                Html141641.this,
                                permissions[1])) {

                    final String message = getString(R.string.location_permission_request);

                    final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html141641.this, permissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                        }
                    };

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html141641.this);
                    builder.setMessage(message)
                            .setPositiveButton(android.R.string.ok, clickListener)
                            .setNegativeButton(android.R.string.cancel, clickListener)
                            .setOnCancelListener(cancelListener);
                    final android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();
                    return;
                } else {
                    // No rationale needed, so the system permission dialog opens directly and
                    // onRequestPermissionsResult finishes the prompt.
                    ActivityCompat.requestPermissions(Html141641.this, permissions, 1);
                    return;
                }
            }
            // Reached only when geolocation is disabled, and denies without asking.
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Routes link clicks, tracks loading state and handles load errors; lastUrl holds the last
     * link it routed so an about:blank navigation can replay it.
     */
    private final class NavigationClient extends WebViewClient {
        String lastUrl = "";


        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view,
                                                                String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {

        }

        /**
         * about:blank is skipped so that, after showConnectionError loads it, currentUrl still
         * names the page that failed.
         */
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            loading = true;
            startRefreshAnimation();
        }

        /**
         * Ends the refresh animation and flushes cookies to storage. Once the blank placeholder
         * has loaded, the back history is cleared so the back key leaves the activity instead of
         * stepping through failed pages.
         */
        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Error callback for older platforms; it and the request-based version below both lead to
         * showConnectionError.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        /**
         * May also fire for failed subresources, which showConnectionError ignores unless the URL
         * matches currentUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        @SuppressWarnings("deprecation")
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and reported as handled, so the WebView loads
            // nothing.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Records the URL before trying, so an about:blank replay can retry it even if no app was
         * found. An errorString of 0 suppresses the toast. Callers ignore the boolean.
         */
        private boolean startExternalActivity(String action, Uri url, int errorString) {
            lastUrl = url.toString();
            try {
                Intent intent = new Intent(action, url);
                startActivity(intent);

                return true;
            } catch (Exception e) {
                if (errorString != 0) {
                    Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Like startExternalActivity but goes through a chooser intent built for the scheme, and
         * always shows the generic toast on failure.
         */
        private boolean launchUriIntent(Uri url, String scheme) {
            lastUrl = url.toString();
            try {
                Intent intent = ExternalIntents.buildChooserIntent(url, scheme);
                startActivity(intent);

                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Returns true when the link is consumed here and false when the WebView should load it.
         * Branch order matters: tel is handled whatever openUnknownSchemes holds, sms and smsto
         * only when it is false, and the fixed schemes come before the generic external branch.
         */
        private boolean handleUrl(WebView view, Uri uriObject) {
            String scheme = uriObject.getScheme();
            String url = uriObject.toString();
            Uri originalUri = uriObject;

            // Links of this custom scheme are always consumed, with a toast naming the link if
            // they cannot be handled.
            if (UriUtils.isAndromoUri(uriObject)) {
                if (!ExternalIntents.handleAndromoUri(Html141641.this, uriObject)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.toDisplayString(uriObject)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uriObject.toString();
                return true;

            } else if ("tel".equals(scheme)) {
                startExternalActivity(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uriObject), 5432), R.string.dialer_not_available);
                return true;

            } else if (!openUnknownSchemes &&("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.buildUri(uriObject, 5432), scheme);
                return true;

            } else if ("mailto".equals(scheme)) {
                startExternalActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uriObject, 5418), R.string.no_email_clients_configured);
                return true;

            } else if ("geo".equals(scheme)) {
                startExternalActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uriObject, 5418), R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {
                startExternalActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uriObject, 5432), R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                startExternalActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uriObject, 5383), R.string.no_app_found_to_open_url);
                return true;

            } else if (openUnknownSchemes) {
                String intentUri = null;
                Uri intentUriObject = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uriObject)) {
                        lastUrl = url;
                        return false;
                    }

                    intentUriObject = IntentFactory.toFallbackUri(uriObject);
                    intentUri = intentUriObject.toString();

                    try {
                        ExternalIntents.openInBrowser(view.getContext(), intentUri);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = intentUri;
                } catch (Exception e) {
                    if (UriUtils.shouldLoadInWebView(originalUri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.trimForDisplay(UriUtils.toDisplayString(originalUri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (intentUriObject != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.toDisplayString(intentUriObject)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUri;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.toDisplayString(originalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }

                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Re-dispatch the last link if it was handled outside the WebView, otherwise reload it
                uriObject = Uri.parse(lastUrl);
                // True only if lastUrl used one of the schemes handled outside the WebView above.
                // For example, lastUrl "tel:123" is dispatched to the dialer again, while an http
                // page is reloaded in the WebView.
                boolean lastUrlBound = false;
                if (uriObject != null) {
                    final String lastScheme = uriObject.getScheme();
                    lastUrlBound = "andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }

                if (lastUrlBound) {
                    handleUrl(view, uriObject);
                } else {
                    view.loadUrl(lastUrl);
                }

                // Consumed either way, so the blank page itself is never loaded through this path.
                return true;
            } else {
                // Ordinary links load in the WebView and become the replay target for about:blank.
                lastUrl = url;
                return false;
            }
        }

        /**
         * Acts only when the failed URL is the current page, so broken images or scripts raise no
         * dialog. Loading about:blank hides the error page, and because onPageStarted skips
         * about:blank, Retry reloads the page that failed.
         */
        private void showConnectionError(final WebView view, final String failUrl) {
            // Offer a retry dialog when the current page fails to load
            if (currentUrl != null && currentUrl.equals(failUrl)) {

                view.loadUrl("about:blank");

                android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html141641.this);
                alert.setTitle("No Internet connection");
                alert.setMessage("Please check your connection and try again.");
                alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress; does nothing until the menu has
     * been created.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and only reaches the activity when no history
        // remains.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the refresh item for the page callbacks and catches up on the animation if a load
        // began before the menu existed.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);

        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Prefers currentUrl so that refreshing after an error reloads the failed page
                    // instead of the blank placeholder.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses the WebView through reflection, then stops cookie syncing until onResume restarts it.
     */
    protected void onPause() {
        super.onPause();

        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Mirrors onPause: resumes the WebView through reflection and restarts cookie syncing.
     */
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reloads the content banner into the same layout slot that onCreate filled.
     */
    @Override
    public final void refreshAdBanner() {
        super.refreshAdBanner();
        final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout, AdSlots.AdPlacement.CONTENT);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method or a
     * failed call is ignored, and a null webView skips the call.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                java.lang.reflect.Method method = android.webkit.WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException ignore) {
            } catch (IllegalAccessException ignore) {
            } catch (InvocationTargetException ignore) {
            }
        }
    }

}
