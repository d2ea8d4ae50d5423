/*
 * Hosts one web page in a WebView that onCreate configures, while
 * NavigationWebViewClient.handleUrlScheme decides for each link whether the WebView loads it or an
 * external app gets it through an intent. The field currentUrl is shared: onPageStarted records
 * it, and both the refresh menu item and the no-connection dialog's Retry button reload it. The
 * client's lastUrl remembers the last URI it handled, so a later about:blank navigation can replay
 * it. GeoChromeClient parks geolocation prompts in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult or its rationale dialog answers them. Lifecycle callbacks forward
 * pause and resume to the WebView and stop or start cookie syncing.
 */
package com.dalvitix.americangospelmusic;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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
import java.lang.reflect.Method;

public class Facebook68291 extends AndromoActivity {

    /**
     * Static, so every instance of this activity shares one helper; here it is only consulted by
     * shouldShowNavigation.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Facebook68291_activity_title);
    }
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }
    @Override
    protected final boolean shouldShowNavigation() {
        return helper.shouldShow(this, "none");
    }

    int pendingIndex = -1;
    private int loadingId = -1;

    // Behavioural flags
    private boolean useExternalHandler = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * built in the middle of a load still shows the refresh indicator.
     */
    private boolean pageLoading = false;
    /**
     * Never assigned in the shown code, so as declared onCreate skips enabling WebView geolocation
     * and GeoChromeClient denies every prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;

    // Pending geolocation request (for runtime permission flow)
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    /**
     * Paired with pendingGeoCallback; onRequestPermissionsResult answers only when both are
     * non-null, then clears both.
     */
    private String pendingGeoOrigin = null;
    /**
     * Lets onRequestPermissionsResult tell its own location request apart; results with any other
     * code go to the superclass.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Both permissions are requested together, and the result counts as granted only if every
     * returned entry is granted.
     */
    private static final String[] LOCATION_PERMISSIONS = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Facebook68291_activity_title);

        // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
        // getInstance, so it must run before any of them.
        CookieSyncManager.createInstance(this);

        /**
         * Findviews
         */
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new GeoChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        /**
         * Events
         */
        webView.setWebViewClient(new NavigationWebViewClient());

        // Setup WebView
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name; for this package it resolves to
        // "/data/data/com.dalvitix.americangospelmusic/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content mode and third-party cookie control exist only from Lollipop on, hence
            // the version guard around both calls.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            // Plugin state is set only on versions above ECLAIR_MR1.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Built-in zoom stays on while its on-screen buttons are hidden, so pinch zoom works
        // without overlay controls.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download first tries an ACTION_VIEW intent carrying the URL and its MIME type; if no
        // activity matches, the URL is opened in a browser, and if that also fails a short toast
        // reports it.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (final ActivityNotFoundException e) {
                    try {
                        ExternalIntents.openInBrowser(Facebook68291.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // The start page is chosen in priority order: an intent extra naming an asset page, then
        // saved WebView state, then the default URL from resources.
        String navigationPage = "";
        Intent i = getIntent();
        if (i != null) {
            navigationPage = i.getStringExtra("com.dalvitix.americangospelmusic.NAVIGATION_PAGE");
        }

        if ((navigationPage != null) && (!navigationPage.equals(""))) {
            final String ENGINE_STATIC_CONTENT = "file:///android_asset/";
            StringBuilder sb = new StringBuilder(ENGINE_STATIC_CONTENT);
            sb.append("Facebook68291").append(navigationPage);
            webView.loadUrl(sb.toString());
        } else if (savedInstanceState != null) {
            // Restores the back/forward list that onSaveInstanceState stored, only when no asset
            // page was requested.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Facebook68291_webview_content));
        }
        // Loads the banner into the content ad layout; refreshAdBanner repeats the same call
        // later.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSlots.AdPlacement.DEFAULT);
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stores the WebView's navigation state in the same bundle so onCreate can restore it
        // after recreation.
        webView.saveState(bundle);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // granted starts true only for a non-empty result array, so an empty array from an
            // interrupted request counts as denied; the loop then turns it false on the first
            // denial, e.g. [GRANTED, DENIED] gives false.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            // The retain flag is false, so the WebView asks again next time; clearing both fields
            // afterwards keeps the same callback from being answered twice here.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * refreshItem is null until onCreateOptionsMenu runs, so a load that starts before the menu
     * exists shows nothing until the menu checks pageLoading.
     */
    protected final void showRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back walks the WebView's history first and reaches the activity only when there is no
        // page to go back to.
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

    /**
     * Assigned in onCreate; methods that can run before or without it check it for null.
     */
    WebView webView;
    MenuItem refreshItem;

    /**
     * Last non-blank URL whose load started; never set to about:blank, so it still names the
     * failed page after the error path blanks the view.
     */
    private String currentUrl;

    @Override
    public boolean onCreateOptionsMenu(final android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Kept so the page callbacks can expand and collapse its action view as loads start and
        // finish.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showRefreshIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final android.view.MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        // Reloading currentUrl rather than calling reload matters after an error, when the view
        // shows about:blank but currentUrl still holds the page that failed.
        if (webView != null) {
            if (currentUrl != null) {
                webView.loadUrl(currentUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Called by name through reflection; if the method cannot be found or invoked, the
        // exception is swallowed and nothing happens.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void refreshAdBanner() {
        super.refreshAdBanner();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSlots.AdPlacement.DEFAULT);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on the current view; the
     * three reflection exceptions are caught and ignored, and a null view skips the call.
     */
    private void invokeWebViewMethod(final String methodName) {
        if (webView != null) {
            try {
                final Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (final NoSuchMethodException e) {
            } catch (final IllegalAccessException e) {
            } catch (final InvocationTargetException e) {
            }
        }
    }

    @Override
    protected final String getActivityType() {
        return "Website";
    }

    private final class NavigationWebViewClient extends WebViewClient {
        /**
         * Last URI this client handled or let through; an about:blank navigation reloads or
         * re-dispatches it.
         */
        String lastUrl = "";

        @Override
        public final void onPageStarted(final WebView webView, final String url, final Bitmap bitmap) {
            // Skipping about:blank keeps currentUrl on the real page when the error dialog blanks
            // the view.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            showRefreshIndicator();
        }

        @Override
        public final void onPageFinished(final WebView webView, final String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank page stops Back from returning to it.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }
        @Override
        public final void onLoadResource(final WebView webView, final String url) {}
        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // Older error callback; passes the failing URL straight to the shared dialog logic.
            showNoConnectionDialog(webView, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Newer callback; the request's URL is compared the same way as the older callback's
            // string.
            showNoConnectionDialog(webView, request.getUrl().toString());
        }

        private void showNoConnectionDialog(final WebView webView, final String failingUrl) {
            // The dialog appears only when the failing URL is the page being shown, so errors for
            // other URLs such as subresources are ignored.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Blanking the view hides the error page; onPageStarted skips about:blank, so
                // Retry still reloads the failed URL.
                webView.loadUrl("about:blank");
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook68291.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        if (currentUrl != null) {
                            webView.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }
        }
        
        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView webView, final String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            // A non-empty URL goes through scheme handling; a null or empty one is recorded and
            // consumed, so the WebView loads nothing.
            if ((url != null) && (!url.equals(""))) {
                return handleUrlScheme(webView, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest resourceRequest) {
            // Newer form of the callback, routed through the same scheme handling as the string
            // form.
            return handleUrlScheme(webView, resourceRequest.getUrl());
        }

        /**
         * Records the URI before trying, starts an intent for it, and on any exception shows
         * failMsgId as a toast unless it is 0; callers in handleUrlScheme ignore the returned flag
         * and return true anyway.
         */
        private boolean launchIntentWithFallback(final String action, final Uri uri, final int failMsgId) {
            lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (failMsgId != 0) {
                    Toast.makeText(getApplicationContext(), failMsgId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntentWithFallback but builds a chooser intent from the URI and scheme, and
         * always uses the generic no-app message on failure.
         */
        private boolean launchIntentChooser(final Uri uri, final String scheme) {
            lastUrl = uri.toString();
            try {
                startActivity(ExternalIntents.buildChooserIntent(uri, scheme));
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the app has dealt with the URI and the WebView must not load it, false
         * to let the WebView load it; checks run in order, so andromo URIs win over every scheme
         * test below.
         */
        private boolean handleUrlScheme(final WebView webView, final Uri uri) {
            final String scheme = uri.getScheme();
            final String uriString = uri.toString();

            // A failure to handle an andromo URI only shows a toast; the navigation is still
            // consumed.
            if (UriUtils.isAndromoUri(uri)) {
                if (!ExternalIntents.handleAndromoUri(Facebook68291.this, uri)) {
                    final String failedMsg = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                    Toast.makeText(getApplicationContext(), failedMsg, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The tel URI is turned into a dial URI and sent with ACTION_DIAL, which opens the
                // dialer without placing the call.
                launchIntentWithFallback(Intent.ACTION_DIAL,
                        IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }

            // SMS links get a chooser only while useExternalHandler is false; otherwise they fall
            // through to the external-handler branch.
            if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentChooser(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                // The mailto, geo, market and vnd.youtube branches all hand the URI to ACTION_VIEW
                // and differ only in the built URI and the failure message.
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // In this branch every remaining URI either loads in the WebView, when UriUtils says
            // it should, or goes to a browser as a fallback URI; it always returns before the
            // checks further down.
            if (useExternalHandler) {
                Uri fallbackUri = null;
                String httpString = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = uriString;
                        return false;
                    }
                    // Any exception while building the fallback URI or opening the browser, other
                    // than the one caught just below, skips to the failure toasts after the try
                    // block.
                    fallbackUri = IntentFactory.toFallbackUri(uri);
                    httpString = fallbackUri.toString();
                    try {
                        ExternalIntents.openInBrowser(webView.getContext(), httpString);
                    } catch (final ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = httpString;
                    return true;
                } catch (final Exception e) {
                    // Ignore
                }
                // No app can handle the intent or browser failed to open.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    // The message names the original URI if it belonged in the WebView, otherwise
                    // the fallback URI when one was built, otherwise the original again.
                    final String displayUri = UriUtils.trimForDisplay(UriUtils.toDisplayString(uri));
                    final String failedMsg = getString(R.string.failed_to_open_url, displayUri);
                    Toast.makeText(getApplicationContext(), failedMsg, Toast.LENGTH_SHORT).show();
                    lastUrl = uriString;
                } else if (fallbackUri != null) {
                    final String failedMsg = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri));
                    Toast.makeText(getApplicationContext(), failedMsg, Toast.LENGTH_SHORT).show();
                    lastUrl = httpString;
                } else {
                    final String failedMsg = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                    Toast.makeText(getApplicationContext(), failedMsg, Toast.LENGTH_SHORT).show();
                    lastUrl = uriString;
                }
                return true;
            }

            // The asset webkit directory URL is always left for the WebView to load.
            if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            }

            if ("about:blank".equalsIgnoreCase(uriString)) {
                // A blank navigation replays the previous URI; for example, after a tel link
                // lastUrl holds the dial URI, so this branch launches the dialer again instead of
                // showing a blank page.
                final Uri lastUri = Uri.parse(lastUrl);
                boolean reparseUri = false;
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    reparseUri = "andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
                }
                // Scheme URIs are sent back through handleUrlScheme, and anything else is loaded
                // in the WebView; the blank page itself is never loaded from here.
                if (reparseUri) {
                    handleUrlScheme(webView, lastUri);
                } else {
                    webView.loadUrl(lastUrl);
                }
                return true;
            }
            // Every other URI is recorded and left for the WebView to load normally.
            lastUrl = uriString;
            return false;
        }
    }

    /**
     * Answers storage quota and geolocation requests from page content.
     */
    private final class GeoChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // Denying without retention means the page will be asked about again on its next
                // request.
                callback.invoke(origin, false, false);
                return;
            }

            // Already granted check
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook68291.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(Facebook68291.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // With both permissions already held, the origin is allowed at once and no dialog
                // or request is shown.
                callback.invoke(origin, true, false);
                return;
            }

            // Store pending request so onRequestPermissionsResult can answer it
            pendingGeoCallback = callback;
            // Stored before either path below so whichever answers later, the result callback or
            // the dialog, can reach the callback.
            pendingGeoOrigin = origin;

            // A rationale is shown if the system suggests one for either permission; otherwise the
            // permissions are requested directly.
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    Facebook68291.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(
                    Facebook68291.this, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (!shouldShowRationale) {
                // First time or user selected "Don't ask again" — request directly
                ActivityCompat.requestPermissions(Facebook68291.this,
                        LOCATION_PERMISSIONS, LOCATION_PERMISSION_REQUEST_CODE);
            } else {
                // Show an explanation and offer a retry
                String message = getString(R.string.location_permission_request);

                // One listener serves both buttons: Cancel denies the pending origin, and OK
                // requests the permissions again, whose answer then arrives in
                // onRequestPermissionsResult.
                DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Facebook68291.this,
                                        LOCATION_PERMISSIONS, LOCATION_PERMISSION_REQUEST_CODE);
                                break;
                            default:
                                break;
                        }
                    }
                };

                // Dismissing the dialog with Back or by touching outside it denies the pending
                // origin, the same as Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(Facebook68291.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, retryListener)
                        .setNegativeButton(android.R.string.cancel, retryListener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
            }
        }
    }
}
