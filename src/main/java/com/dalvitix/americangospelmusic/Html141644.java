/*
 * Shows bundled or remote HTML in a WebView inside an AndromoActivity screen, and sends each link
 * either into the WebView or out to another app. onCreate configures the WebView, attaches
 * HtmlWebViewClient and HtmlChromeClient, and picks the first page to show. Both clients share
 * currentUrl, pageLoading and the pending geolocation fields with the activity. HtmlWebViewClient
 * tracks page starts and finishes so the refresh menu item can act as a loading indicator, and it
 * offers a retry dialog when the main page fails. HtmlChromeClient asks for location permission at
 * runtime and gets the answer back through onRequestPermissionsResult.
 */
package com.dalvitix.americangospelmusic;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Html141644 extends AndromoActivity {
    /**
     * Both location permissions are requested together with request code 1, which is the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    WebView webView;
    MenuItem refreshItem;
    /**
     * Private members
     */
    private String currentUrl;
    /**
     * The helper is static, so every instance of this activity shares it; shouldShowNavigation
     * passes it the mode "none".
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    @Override
    protected final boolean shouldShowNavigation() { return navigationHelper.shouldShow(this, "none"); }


    int position = -1;
    private int requestCode = -1;
    /**
     * When true, any scheme not matched earlier in handleUrlOverride goes to the external-handler
     * branch, so the sms, file-asset and about:blank branches after it are used only when this is
     * false.
     */
    private boolean useExternalHandler = true;
    private boolean pageLoading = false;
    /**
     * Read in onCreate to turn on WebView geolocation, and in HtmlChromeClient to decide whether a
     * site's location prompt is answered at all.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation callback and origin while a runtime permission request is
     * open; onRequestPermissionsResult answers the callback and clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html141644_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html141644_activity_title);

        // The CookieSyncManager instance must exist before onPageFinished, onPause and onResume
        // call getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new HtmlWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Set up HTML5 features
        webView.getSettings().setDatabaseEnabled(true);
        // HTML5 database files go under this app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed Content mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Available only on Lollipop and later, so it sits inside the version check together
            // with third-party cookie acceptance, which has the same minimum.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zooming
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons; pinch zoom still follows zoomEnabled through the
        // built-in controls setting above.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    try {
                        ExternalIntents.openInBrowser(webView.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, so the check below treats a
            // missing extra the same as an empty one.
            page = intent.getStringExtra("com.dalvitix.americangospelmusic.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/Html141644" + page;
            webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html141644_webview_content));
            }
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSlots.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's history so onCreate can restore it with restoreState when no
        // navigation page is given.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 when a geolocation prompt is still pending; every other
        // result goes to the superclass.
        if ((requestCode == 1) && (pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
            boolean result = true;
            // An empty result array counts as a denial. Otherwise a single non-granted entry
            // denies the whole request, so results of GRANTED and DENIED give false.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        result = false;
                        break;
                    }
                }
            } else {
                result = false;
            }
            // The third argument false tells the WebView not to remember the decision. Both
            // pending fields are then cleared so a late result cannot answer the same callback
            // twice.
            pendingGeoCallback.invoke(pendingGeoOrigin, result, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    private final class HtmlWebViewClient extends WebViewClient {
        /**
         * The last URL this client routed. The about:blank branch of handleUrlOverride replays it.
         * It starts as "" and may be set to null or "" by shouldOverrideUrlLoading.
         */
        String lastUrl = "";

        private HtmlWebViewClient() {
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is loaded by handleLoadError to clear a failed page, so it is kept out
            // of currentUrl; this way Retry and the refresh item still point at the page that
            // failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            showLoadingIndicator();
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                // Collapsing the refresh action view ends the loading indicator that
                // showLoadingIndicator expanded in onPageStarted.
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clears the WebView's back/forward list once the blank error page is showing, so
                // onKeyDown finds no history and the back key falls through to the activity.
                view.clearHistory();
            }
        }

        private void handleLoadError(final WebView view, String failingUrl) {
            // Only a failure of the page in currentUrl raises the dialog; errors for other
            // resources with a different URL are ignored.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Display an alert to retry the URL or cancel
                view.loadUrl("about:blank");
                AlertDialog.Builder builder = new AlertDialog.Builder(Html141644.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The error code is read but not used; both onReceivedError overloads report only the
            // failing URL.
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // An empty or null URL is consumed so the WebView does not load it; lastUrl takes that
            // value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }


        /**
         * lastUrl is set before the attempt, so it records the URI even when no app can handle it.
         * An errorMessage of 0 means no toast on failure. The result is true only when
         * startActivity succeeded.
         */
        private boolean launchIntentAction(String intentAction, Uri uri, int errorMessage) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(intentAction, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessage != 0)
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Like launchIntentAction, but the intent is built by ExternalIntents.buildChooserIntent
         * from the URI and scheme, and a failure always shows the generic no-app toast.
         */
        private boolean launchIntentFromUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = ExternalIntents.buildChooserIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the URL has been dealt with here and the WebView must not load it, or
         * false to let the WebView load it. Branches are tried in order, so for example a "tel:"
         * link is always sent to the dialer with ACTION_DIAL. The UI thread also calls this again
         * from the about:blank branch with the previous URI.
         */
        private boolean handleUrlOverride(final WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            // Andromo URIs are always consumed. A failed open shows a toast naming the URI but
            // still returns true.
            if (UriUtils.isAndromoUri(uri)) {
                if (!ExternalIntents.handleAndromoUri(Html141644.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                launchIntentAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentFromUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (useExternalHandler) {
                Uri pageUri = null;
                String targetUrl = null;
                try {
                    // Here UriUtils.shouldLoadInWebView decides: true keeps the link in the
                    // WebView. Otherwise the URI is passed through IntentFactory.toFallbackUri and
                    // opened in a browser, and the WebView load is cancelled either way.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    } else {
                        pageUri = IntentFactory.toFallbackUri(uri);
                        targetUrl = pageUri.toString();
                        try {
                            ExternalIntents.openInBrowser(view.getContext(), targetUrl);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = targetUrl;
                        return true;
                    }
                } catch (Exception e) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.trimForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else {
                        if (pageUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(pageUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = targetUrl;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                        }
                    }
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Don't override initial page load
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Link has invoked a page clear
                boolean handleLink;
                // A page that navigates to about:blank after one of the listed external schemes
                // re-runs that external action. Any other last URL is loaded back into the
                // WebView, so the blank page is not shown.
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    handleLink = "andromo".equals(lastScheme) || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                            || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                } else {
                    handleLink = false;
                }
                if (handleLink) {
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Load target URL in webview
                lastUrl = url;
                return false;
            }
        }
    }

    private final class HtmlChromeClient extends WebChromeClient {

        private HtmlChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Update quota
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, every request is denied at once. Otherwise the origin is
            // allowed at once only when both location permissions are already held.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html141644.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html141644.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback and origin are stored before any dialog or request, because the
                    // dialog listeners and onRequestPermissionsResult answer through these fields.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // If the system says a rationale should be shown, a dialog explains why first:
                    // OK starts the permission request, while Cancel or dismissing the dialog
                    // denies the origin. Without a rationale, the request starts right away.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html141644.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html141644.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener callBackListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html141644.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Html141644.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, callBackListener)
                                .setNegativeButton(android.R.string.cancel, callBackListener)
                                .setOnCancelListener(cancelListener).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html141644.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Flags that this activity needs the loading indicator
     */
    protected final void showLoadingIndicator() {
        // refreshItem is null until onCreateOptionsMenu runs, so an early page start does nothing
        // here; onCreateOptionsMenu calls this again if pageLoading is still true.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through the WebView's history first, and leaves the activity
        // only when there is nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /*
     * @see android.app.Activity#onStart()
     *
     * Just call the superclass method
     */
    protected void onStart() {
        super.onStart();
    }

    /*
     * @see android.app.Activity#onStop()
     *
     * Just call the superclass method
     */
    protected void onStop() {
        super.onStop();

    }

    /**
     * Inflates the options menu for this activity
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The menu can be created after a page has started loading, so the saved pageLoading flag
        // restores the indicator that onPageStarted could not show.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Responds to the user's selection from the options menu
     *
     * @param item The item selected by the user
     *             <p/>
     *             Switches on the item selected.  If not one handled by this activity,
     *             just calls the superclass method
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh: {
                if (webView != null) {
                    // Refresh reloads currentUrl rather than the WebView's own URL. After a load
                    // error, that is the failed page and not the about:blank that replaced it.
                    // reload is used only when no page has started yet.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause WebView
        invokeWebViewMethod("onPause");
        // Pause cookie manager's sync
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume WebView
        invokeWebViewMethod("onResume");
        // Resume cookie manager's sync
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void refreshAdBanner() {
        super.refreshAdBanner();
        // Reloads the content banner into the same layout container onCreate used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSlots.AdPlacement.CONTENT);
    }

    /**
     * Calls a no-argument WebView method by name, ignoring any reflection failure
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignored
            } catch (IllegalAccessException e) {
                // Ignored
            } catch (InvocationTargetException e) {
                // Ignored
            }
        }
    }


    @Override
    protected final String getActivityType() {
        // A fixed type label returned for the base activity.
        return "HTML Archive";
    }
}
