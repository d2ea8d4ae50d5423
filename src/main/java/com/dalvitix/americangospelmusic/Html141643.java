/*
 * Shows a set of bundled HTML pages or a configured start URL in a WebView, and hands links with
 * special schemes to other apps. onCreate sets up the WebView and picks the first page: a checked
 * asset page named by the launching intent, then any saved WebView state, then a default from a
 * string resource. ArchiveWebViewClient records currentUrl and lastUrl and decides for each link
 * whether the WebView loads it or an intent is sent. ArchiveChromeClient answers geolocation
 * prompts, keeping the callback and origin in fields until onRequestPermissionsResult or a dialog
 * button settles them. Lifecycle methods pause and resume the WebView by reflection and stop or
 * start cookie syncing, while the refresh menu item is expanded during page loads.
 */
package com.dalvitix.americangospelmusic;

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

public class Html141643 extends AndromoActivity {
  WebView webView;
  MenuItem refreshItem;

  @Override
  protected final boolean shouldShowNavigation() {
    return navigationHelper.shouldShow(this, "none");
  }

  @Override
  public final String[] getActivityClassNames() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Html141643_activity_title);
  }

  @Override
  protected final String getActivityType() {
    return "HTML Archive";
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.webview_main);
  }

  /**
   * Request code that ties onRequestPermissionsResult to the location requests; both
   * requestPermissions calls and the check there must use this same value.
   */
  private static final int PERMISSION_REQUEST_LOCATION = 1;

  int pendingFlag = -1;
  private int unusedCounter = -1;
  /**
   * Fine and coarse location are requested together, and the result counts as granted only when
   * every entry is granted.
   */
  private static String[] locationPermissions = {
      android.Manifest.permission.ACCESS_FINE_LOCATION,
      android.Manifest.permission.ACCESS_COARSE_LOCATION,
  };
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

  /**
   * URL of the last page whose load started, excluding about:blank; the error dialog, its Retry
   * button and the refresh item all reload it.
   */
  private String currentUrl;
  /**
   * When true, ordinary links go through the external-handler branch of handleUrl, and sms/smsto
   * links skip the chooser branch and take that path too.
   */
  private boolean useExternalHandler = false;
  private boolean pageLoading = false;
  /**
   * Gates both the WebView geolocation setting and the prompt handler; when false every origin is
   * denied.
   */
  private boolean geolocationEnabled = false;
  /**
   * Drives four zoom-related settings at once, so pinch zoom, overview mode and wide viewport are
   * turned on or off together.
   */
  private boolean zoomEnabled = true;
  // Information about a pending geolocation permission request
  // (until onRequestPermissionsResult() is called)
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setActivityTitle(R.string.Html141643_activity_title);

    // The CookieSyncManager instance must exist before getInstance() is called in onPageFinished,
    // onPause and onResume.
    CookieSyncManager.createInstance(this);

    webView = (WebView)findViewById(R.id.webView1);
    webView.setWebChromeClient(new ArchiveChromeClient());
    if (geolocationEnabled)
      webView.getSettings().setGeolocationEnabled(true);
    webView.setWebViewClient(new ArchiveWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // The database path is built from this app's package name so WebView databases are kept inside
    // the app's own data folder.
    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Enable mixed mode to allow older (http) sites to load within HTTPS apps
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      // Third-party cookies are allowed only for this WebView, and only on Lollipop and later
      // where the call exists.
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    // The plugin state is set only on API levels above ECLAIR_MR1.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // Built-in zoom is on but its on-screen buttons are hidden, so zooming works by pinch gestures
    // alone.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);    // Needed to pinch-zoom
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Downloads are never saved in-app: the URL goes to any app that can VIEW it with the server's
    // MIME type, then to a browser, and a toast appears if both fail.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(final String url, final String useragent, final String contentDisposition, final String mimetype, final long contentlength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          // No app handles the download directly; fall back to opening the URL
          try {
            ExternalIntents.openInBrowser(webView.getContext(), url);
          } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
        }
      }
    });

    // getStringExtra returns null when the extra is absent, which is why the check below tests for
    // null as well as empty.
    String navigationPage = "";
    Intent myIntent = getIntent();
    if (myIntent != null) {
      navigationPage = myIntent.getStringExtra("com.dalvitix.americangospelmusic.NAVIGATION_PAGE");
    }
    if (navigationPage != null && !navigationPage.equals("")
        && isInAssetFolder("file:///android_asset/Html141643" + navigationPage)) {
      String targetPage = "file:///android_asset/Html141643" + navigationPage;
      webView.loadUrl(targetPage);
    } else if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else {
      // Default start URL, read from a string resource.
      webView.loadUrl(getString(R.string.Html141643_webview_content));
    }

    // Show the ad in the content ad layout
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSlots.AdPlacement.CONTENT);

  }

  // Returns false if the path of the given URL could climb out of its folder
  private static boolean isInAssetFolder(String url) {
    // getEncodedPath keeps percent escapes, so the loop below can decode them itself; a URL with
    // no path is rejected.
    String path = Uri.parse(url).getEncodedPath();
    if (path == null) {
      return false;
    }
    String decoded = path;
    String previous;
    // Decodes again until the string stops changing, so layered escapes are fully undone:
    // "%252E%252E" becomes "%2E%2E" and then "..". Each change shortens the string, so the loop
    // ends.
    do {
      previous = decoded;
      decoded = Uri.decode(previous);
    } while (!decoded.equals(previous));
    // Tabs and line breaks are removed so they cannot split a ".." segment, and backslashes count
    // as separators like slashes.
    decoded = decoded.replaceAll("[\\t\\n\\r]", "").replace('\\', '/');
    for (String segment : decoded.split("/")) {
      // Trimming also rejects segments such as " .. "; any single ".." segment fails the whole
      // URL.
      if (segment.trim().equals("..")) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Save the state of the WebView
    webView.saveState(outState);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Results for other request codes, or with no geolocation prompt waiting, are passed to the
    // superclass untouched.
    if ((requestCode != PERMISSION_REQUEST_LOCATION) || (pendingGeoCallback == null) || (pendingGeoOrigin == null)) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    boolean permissionsGranted = false;
    // An empty result array, which Android gives when a request is interrupted, counts as denied.
    if (grantResults.length > 0) {
      permissionsGranted = true;
      for (int grantResult : grantResults) {
        if (grantResult != PackageManager.PERMISSION_GRANTED) {
          permissionsGranted = false;
          break;
        }
      }
    }
    // The last argument, false, tells the WebView not to remember the answer, so the origin is
    // asked again next time.
    pendingGeoCallback.invoke(pendingGeoOrigin, permissionsGranted, false);
    // Cleared so a later permission result cannot answer a prompt that was already settled.
    pendingGeoCallback = null;
    pendingGeoOrigin = null;
  }

  private final class ArchiveChromeClient extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                      long currentQuota, long estimatedSize,
                      long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // Grants twice the size the page asked for; an estimated 5 MB database gets a 10 MB quota.
        quotaUpdater.updateQuota(estimatedSize * 2);
    }
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // If both location permissions are already held the origin is allowed at once; otherwise the
      // prompt is answered later, after the user decides.
      if (geolocationEnabled) {
        // Make sure we have the proper permissions
        if ((ContextCompat.checkSelfPermission(Html141643.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) &&
            (ContextCompat.checkSelfPermission(Html141643.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {
          callback.invoke(origin, true, false);
        } else {
          // Kept until onRequestPermissionsResult, or the rationale dialog's Cancel button or
          // cancel, answers the page.
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;
          // Check if location permission should show rationale
          if (ActivityCompat.shouldShowRequestPermissionRationale(Html141643.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
              || ActivityCompat.shouldShowRequestPermissionRationale(Html141643.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // A rationale dialog is shown first when the system asks for one; OK starts the
            // permission request and Cancel or dismissing denies the origin without asking.
            String rationale = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Html141643.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    break;
                }
              }
            };
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html141643.this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                  }
                });
            builder.create().show();
          } else {
            // No rationale is needed, so the system dialog is requested directly and its answer
            // arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(Html141643.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
          }
        }
      } else {
        // Geolocation is turned off here, so the page is refused without checking permissions.
        callback.invoke(origin, false, false);
      }
    }
  }

  private final class ArchiveWebViewClient extends WebViewClient {

    /**
     * Last URL this client handled or attempted, including ones sent to other apps; an about:blank
     * navigation replays it.
     */
    String lastUrl = "";

    private void showConnectionError(final WebView webView, final String errorUrl) {
      // Only a failure of the main page opens the dialog; a failing image or script has a URL that
      // differs from currentUrl and is ignored.
      if ((currentUrl != null) && currentUrl.equals(errorUrl)) {  // Error when loading the current page
        // Clear basic error message page
        webView.loadUrl("about:blank");
        String title = "No Internet connection";
        String message = "Please check your connection and try again.";
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html141643.this);
        builder.setTitle(title);
        builder.setMessage(message);
        // Retry reloads currentUrl, which still holds the failed page because onPageStarted skips
        // about:blank.
        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (currentUrl != null) {
              webView.loadUrl(currentUrl);
            }
          }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        builder.create().show();
      }
    }
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Remember the last URL that was loaded
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }
      // pageLoading lets onCreateOptionsMenu expand the refresh item if the menu is built while a
      // page is still loading.
      pageLoading = true;
      showRefreshItem();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      pageLoading = false;
      // refreshItem stays null until the options menu has been created.
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      // Cookies are written out after each finished page.
      CookieSyncManager.getInstance().sync();
      // History is cleared after the blank error page loads, which also drops the entries before
      // it.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    @Override
    public void onLoadResource (WebView view, String url) {
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Older callback; both error overloads go through showConnectionError so the current-page
      // check applies the same way.
      showConnectionError(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      String errorUrl = request.getUrl().toString();
      showConnectionError(view, errorUrl);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Null or empty links are swallowed so nothing loads, and lastUrl records that link.
      if ((url == null) || url.equals("")) {
        // Do not load empty links
        lastUrl = url;
        return true;
      }
      else {
        return handleUrl(view, Uri.parse(url));
      }
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Newer overload; it passes the request URL straight to handleUrl without the empty-link
      // check.
      return handleUrl(view, request.getUrl());
    }

    /**
     * Records lastUrl before launching, so an about:blank replay repeats this link even when the
     * launch fails. Any exception counts as no handler, and a fallbackText of 0 means no toast.
     */
    private boolean launchIntentWithFallback(String action, Uri url, int fallbackText) {
      lastUrl = url.toString();
      try {
        Intent intent = new Intent(action, url);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        // No application is set up to handle the intent
        if (fallbackText != 0) {
          Toast.makeText(getApplicationContext(), fallbackText, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    /**
     * Like launchIntentWithFallback but sends a chooser built by ExternalIntents, and always shows
     * the generic toast on failure.
     */
    private boolean launchIntentForUri(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
        Intent intent = ExternalIntents.buildChooserIntent(uri, scheme);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        // No application is set up to handle the intent
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * Returns true when the link is dealt with here and the WebView must not load it, false when
     * the WebView should load it. Special schemes are checked before the useExternalHandler
     * branch, so they never reach the browser path.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();
      // Andromo URIs are handled by ExternalIntents; a failure shows a toast, and the URI is still
      // treated as handled.
      if (UriUtils.isAndromoUri(uri)) {
        if (!ExternalIntents.handleAndromoUri(Html141643.this, uri)) {
          String uriDisplayValue = UriUtils.toDisplayString(uri);
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, uriDisplayValue), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      } else if ("tel".equals(scheme)) {
        // tel links open the dialer with ACTION_DIAL, so the number is shown for the user to call
        // and is not dialled at once.
        launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
      } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        uri = IntentFactory.buildUri(uri, 5432);
        launchIntentForUri(uri, scheme);
        return true;
      } else if ("mailto".equals(scheme)) {
        uri = IntentFactory.buildUri(uri, 5418);
        launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
        return true;
      } else if ("geo".equals(scheme)) {
        uri = IntentFactory.buildUri(uri, 5418);
        launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
        return true;
      } else if ("market".equals(scheme)) {
        uri = IntentFactory.buildUri(uri, 5432);
        launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
        return true;
      } else if ("vnd.youtube".equals(scheme)) {
        uri = IntentFactory.buildUri(uri, 5383);
        launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
        return true;
      } else if (useExternalHandler){
        // Try to open the URL outside the WebView
        String propagatedUrl = null;
        // Stays null if building the fallback URI throws, which tells the reporting code below
        // which URI to show.
        Uri propagatedUri = null;
        try {
          // Links that UriUtils says belong in the WebView load there; all others are rewritten
          // and opened in a browser.
          if (UriUtils.shouldLoadInWebView(uri)) {
            lastUrl = url;
            return false;
          } else {
            propagatedUri = IntentFactory.toFallbackUri(uri);
            propagatedUrl = propagatedUri.toString();
            try {
              ExternalIntents.openInBrowser(view.getContext(), propagatedUrl);
            } catch (ActivityNotFoundException e) {
              Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            lastUrl = propagatedUrl;
            return true;
          }
        } catch (Exception e) {
          // Fall through and report the failure below
        }
        // Reached only when the try block threw; the toast shows the best URI available: the
        // original if it belonged in the WebView, the rewritten one if it was built, or else the
        // original.
        if (UriUtils.shouldLoadInWebView(uri)) {
          String uriDisplayValue = UriUtils.trimForDisplay(UriUtils.toDisplayString(uri));
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, uriDisplayValue), Toast.LENGTH_SHORT).show();
          lastUrl = url;
        }
        else if (propagatedUri != null) {
          String uriDisplayValue = UriUtils.toDisplayString(propagatedUri);
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, uriDisplayValue), Toast.LENGTH_SHORT).show();
          lastUrl = propagatedUrl;
        } else {  // propagatedUri is null
          String uriDisplayValue = UriUtils.toDisplayString(uri);
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, uriDisplayValue), Toast.LENGTH_SHORT).show();
          lastUrl = url;
        }
        return true;
      }
      else if ("file:///android_asset/webkit/".equals(url)) {
        // This exact asset URL is loaded by the WebView without changing lastUrl.
        return false;
      }
      else if ("about:blank".equalsIgnoreCase(url)) {
        // A navigation to about:blank replays lastUrl: if the last link was, say, a mailto: link,
        // the mailto branch runs again, otherwise lastUrl is loaded in the WebView.
        Uri lastUri = Uri.parse(lastUrl);
        boolean fireUri = false;
        if (lastUri != null) {
          String lastScheme = lastUri.getScheme();
          fireUri = ("andromo".equals(lastScheme) ||
              "tel".equals(lastScheme) ||
              "mailto".equals(lastScheme) ||
              "geo".equals(lastScheme) ||
              "market".equals(lastScheme) ||
              "vnd.youtube".equals(lastScheme) ||
              "sms".equals(lastScheme) ||
              "smsto".equals(lastScheme));
        }
        if (fireUri) {
          handleUrl(view, lastUri);
        } else {
          view.loadUrl(lastUrl);
        }
        return true;
      } else {
          // Ordinary link: it is remembered and the WebView loads it itself.
          lastUrl = url;
          return false;
      }
    }
  }

  /**
   * Expands the refresh item's action view while a page loads; onPageFinished collapses it.
   */
  protected final void showRefreshItem() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and leaves the activity only when no history is
		// left.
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
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    // If a load began before the menu existed, onPageStarted could not expand the item, so it is
    // expanded here.
    refreshItem = menu.findItem(R.id.refresh);
    if (pageLoading) {
      showRefreshItem();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        if (webView != null) {
          // Reloading currentUrl rather than calling reload() requests the failed page again after
          // an error has replaced it with about:blank.
          if (currentUrl != null) {
            webView.loadUrl(currentUrl);
          } else {
            webView.reload();
          }
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // WebView.onPause is called by name through reflection, so if it is not found or fails the
    // pause goes on without it; cookie syncing stops until onResume.
    invokeWebViewMethod("onPause");
    // Stop syncing cookies
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Mirrors onPause: the WebView resumes by reflection and cookie syncing restarts.
    invokeWebViewMethod("onResume");
    // Start syncing cookies
    CookieSyncManager.getInstance().startSync();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public final void refreshAdBanner() {
    super.refreshAdBanner();
    // Reloads the banner into the same content layout that onCreate fills.
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSlots.AdPlacement.CONTENT);
  }

  // Calls a no-argument WebView method by name, ignoring failures
  private void invokeWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        // getMethod finds only a public method with no parameters; an exception thrown inside that
        // method arrives as InvocationTargetException and is ignored too.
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
}
