/*
 * Shows bundled HTML pages in a WebView, keeps the WebView in step with the activity lifecycle,
 * and sends links that are not web pages to other apps. onCreate configures the view and attaches
 * GeoChromeClient for location prompts and UrlWebViewClient for loading, errors and link routing.
 * It then picks the first page from an intent extra, from saved state or from a string resource.
 * The clients and the options menu share currentUrl, loading and refreshItem, so the refresh item
 * shows its action view during a load and refresh returns to the last real page. A location
 * request waits in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult or the
 * rationale dialog answers it.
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

@SuppressWarnings("deprecation")
public class Html141645 extends AndromoActivity {
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, and page events can arrive before that, so every
	 * use checks for null.
	 */
	MenuItem refreshItem;
	/**
	 * Holds the last URL whose load started, except about:blank. Refresh and Retry use it, and
	 * showConnectionError uses it to tell a main-page error from a subresource error.
	 */
	private String currentUrl;

	/**
	 * Holds the position of this class in activity_000_classes, or -1 when no entry matches.
	 * onCreate computes it only while it is still -1.
	 */
	int activityIndex = -1;
	private int savedIndex = -1;
	private boolean useExternalHandler = true;
	/**
	 * True from onPageStarted until onPageFinished, so a menu built in the middle of a load can
	 * still show the refresh state.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Matches the result in onRequestPermissionsResult to the request made by GeoChromeClient.
	 */
	private final static int GEOLOCATION_PERMISSION_REQUEST_ID = 1;
	private static String[] locationPermissions = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
	};
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * These two are set together when the system has to be asked for location permission. They are
	 * cleared together once the result reaches the page.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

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
		return getString(R.string.Html141645_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Compares the runtime class name with each package-qualified entry. For example, with
		// package p and entry i "Html141645", i is stored when "p.Html141645" equals
		// getClass().getName(); the loop stops at the first match.
		if (this.activityIndex == -1) {
			int pos = -1;
			String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
			String name = getClass().getName();
			String pkg = getPackageName() + ".";
			int i = 0;
			for (int len = activityClasses.length; i < len; ++i) {
				if (name.equals(pkg + activityClasses[i])) {
					pos = i;
				   break;
				}
			}
			this.activityIndex = pos;
		}

		setActivityTitle(R.string.Html141645_activity_title);

		// The instance must exist before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new GeoChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new UrlWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// The mixed-content and third-party cookie settings exist only from API 21, so they are
		// guarded.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Start zoom related settings block
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// When zoomEnabled is true, pinch zoom is on, but the on-screen zoom buttons are hidden in
		// every case.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// End zoom related settings block

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Tries an app registered for the file's MIME type first, then a browser, then a
				// toast. Each step runs only when the one before it finds no activity.
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.parse(url), mimetype);
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					try {
						ExternalIntents.openInBrowser(webView.getContext(), url);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		String targetPage = "";
		Intent currentIntent = getIntent();
		if (currentIntent != null) {
			targetPage = currentIntent.getStringExtra("com.dalvitix.americangospelmusic.NAVIGATION_PAGE");
		}
		if (targetPage != null && ! targetPage.equals("") && isWithinAssetFolder("file:///android_asset/Html141645" + targetPage)) {
			String assetPage = "file:///android_asset/Html141645" + targetPage;
			webView.loadUrl(assetPage);
		} else if (savedInstanceState != null) {
			// Reached only without a usable extra, so on recreation a valid extra takes precedence
			// over the restored back stack.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html141645_webview_content));
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView history in the bundle that onCreate passes to restoreState.
		webView.saveState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Answers only this activity's location request, and only while a WebView callback is
		// still waiting. Any other request code goes to the superclass.
		if (requestCode == GEOLOCATION_PERMISSION_REQUEST_ID && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allow = true;
			// Every result must be granted for the page to get location. An empty array counts as
			// a denial.
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allow = false;
						break;
					}
				}
			} else {
				allow = false;
			}
			// The final false tells WebView not to remember the answer, so the origin is asked
			// again next time.
			pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
			// Cleared so that a later result cannot reach a callback that has already been
			// answered.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	protected final void showRefreshItem() {
		if (refreshItem != null) {
			// Expands the refresh item's action view during a load; onPageFinished collapses it.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/* Callback for keydown event */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Intercept the back button event
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// If back navigation is possible with the webView, go back instead of the default behavior (exiting the activity)
			if (webView.canGoBack()) {
				// Returning true consumes the key, so Back steps through WebView history and
				// closes the activity only once that history is empty.
				webView.goBack();

				return true;
			}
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
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		this.getMenuInflater().inflate(com.dalvitix.americangospelmusic.R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(com.dalvitix.americangospelmusic.R.id.refresh);
		// A load may have started before the menu existed, so the loading flag replays the
		// showRefreshItem call that had no item to act on.
		if (loading) {
			showRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		if (item.getItemId() == com.dalvitix.americangospelmusic.R.id.refresh) {
			if (webView != null) {
				// Loading currentUrl instead of calling reload() matters after an error. At that
				// point the WebView holds about:blank, and reload() would only reload the blank
				// page.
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

	@Override
	protected void onPause() {
		super.onPause();
		// The call goes by reflection, so if WebView lacks onPause or onResume, the exception is
		// ignored and the lifecycle continues.
		invokeWebViewMethod("onPause");
		// Pairs with startSync in onResume, so cookies are synced only while the activity is in
		// the foreground.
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
	}

	// Returns true if the decoded path of the page contains no parent-folder segments.
	private static boolean isWithinAssetFolder(String assetPage) {
		// Uri.getPath() decodes percent escapes, so an encoded ".." is caught as well. Both slash
		// and backslash split segments, so "/android_asset/Html141645/../x" returns false while
		// "/a/..b" passes.
		String path = Uri.parse(assetPage).getPath();
		if (path == null) {
			return false;
		}
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	// Calls a no-argument WebView method by name, ignoring any failure.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// ignored
			}
		}
	}

	/**
	 * Answers a page's location prompt. It denies when geolocationEnabled is off and grants when
	 * both location permissions are already held. Otherwise it requests them, showing a rationale
	 * dialog first when the system says one is needed.
	 */
	private final class GeoChromeClient extends WebChromeClient {

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html141645.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| android.support.v4.content.ContextCompat.checkSelfPermission(Html141645.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Stored before any dialog, so the dialog buttons or
					// onRequestPermissionsResult can answer the page later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html141645.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html141645.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html141645.this, locationPermissions, GEOLOCATION_PERMISSION_REQUEST_ID);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining the rationale denies the page without asking
										// the system at all.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog with Back or an outside tap denies the
								// request, the same as Cancel.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html141645.this);
						android.support.v7.app.AlertDialog alertDialog = dialogBuilder
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, buttonListener)
								.setNegativeButton(android.R.string.cancel, buttonListener)
								.setOnCancelListener(cancelListener)
								.create();
						alertDialog.show();
					} else {
						ActivityCompat.requestPermissions(Html141645.this,
								locationPermissions,
								GEOLOCATION_PERMISSION_REQUEST_ID);
					}
				} else {
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
											long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size. For example, an estimatedSize of 5 MB leads to a
			// new quota of 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}

	/**
	 * Updates the shared load state for the menu and replaces failed main-page loads with a retry
	 * dialog. It also decides, link by link, whether the WebView loads a URL or another app takes
	 * it.
	 */
	private final class UrlWebViewClient extends WebViewClient {

		/**
		 * Holds the last URL routed, launched or blocked. When an about:blank navigation arrives
		 * with useExternalHandler off, this URL is dispatched again or reloaded.
		 */
		String lastUrl = "";

		private void showConnectionError(final WebView view, String url) {
			// Only an error on the current main page opens the dialog. Failed subresources have
			// URLs that differ from currentUrl, so they are ignored.
			if (currentUrl != null && currentUrl.equals(url)) {
				// The blank page hides the WebView's own error page. onPageStarted leaves
				// currentUrl unchanged for about:blank, so Retry reloads the page that failed.
				view.loadUrl("about:blank");
				android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html141645.this);
				dialogBuilder.setTitle("No Internet connection");
				dialogBuilder.setMessage("Please check your connection and try again.");
				dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}
					}
				});
				dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialogBuilder.create().show();
			}
		}

		@Override
		public final void onPageStarted(WebView view,String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			showRefreshItem();
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Writes the cookies from this page to storage after each load.
			CookieSyncManager.getInstance().sync();
			// Clearing history once the blank page finishes means Back leaves the activity instead
			// of walking back through the pages before the error.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public final void onLoadResource (WebView view, String url) {
			// do nothing
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The older callback receives the failing URL as a string, while the newer overload
			// below takes it from the request. Both go through the same currentUrl check.
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			Uri uri = request.getUrl();
			showConnectionError(view, uri.toString());
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view,String url) {
			// A null or empty URL is blocked from loading and is recorded in lastUrl as it is.
			if (url != null && ! url.equals("")) {
				return handleUri(view, Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUri(view, request.getUrl());
		}

		/**
		 * Records the URI before launching, so a later about:blank can be routed back to it. On
		 * any exception it returns false and shows errorString, unless errorString is 0.
		 */
		private boolean launchActivityForUri(String action, Uri uri, int errorString) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorString != 0) {
					Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Launches the chooser intent built for the scheme, and on any exception shows a generic
		 * "no app" toast and returns false.
		 */
		private boolean launchIntentForScheme(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = ExternalIntents.buildChooserIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e){
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returning true means the WebView does not load the URI, and false lets it load. Order
		 * matters: app links and tel are checked before anything else, and sms and smsto go to an
		 * external app only when useExternalHandler is off.
		 */
		private boolean handleUri(WebView view, Uri uri) {
			boolean handled;
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UriUtils.isAndromoUri(uri)) {
				if (!ExternalIntents.handleAndromoUri(Html141645.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				handled = true;
			} else if ("tel".equals(scheme)) {
				Uri intentUri = IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432);
				launchActivityForUri(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
				handled = true;
			} else if (! useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri intentUri = IntentFactory.buildUri(uri, 5432);
				launchIntentForScheme(intentUri, scheme);
				handled = true;
			} else if ("mailto".equals(scheme)) {
				Uri intentUri = IntentFactory.buildUri(uri, 5418);
				launchActivityForUri(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
				handled = true;
			} else if ("geo".equals(scheme)) {
				Uri intentUri = IntentFactory.buildUri(uri, 5418);
				launchActivityForUri(android.content.Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_map_location);
				handled = true;
			} else if ("market".equals(scheme)) {
				Uri intentUri = IntentFactory.buildUri(uri, 5432);
				launchActivityForUri(android.content.Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
				handled = true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri intentUri = IntentFactory.buildUri(uri, 5383);
				launchActivityForUri(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
				handled = true;
			} else if (useExternalHandler) {
				Uri intentUri = null;
				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					intentUri = IntentFactory.toFallbackUri(uri);
					url = intentUri.toString();
					try {
						ExternalIntents.openInBrowser(view.getContext(), url);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				} catch (Exception e) {
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.trimForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}

					else if (intentUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}

					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}

					handled = true;
				}
			} else {
				// Reached only when useExternalHandler is off. This one asset URL loads in the
				// WebView unchanged.
				if ("file:///android_asset/webkit/".equals(url)) {
					handled = false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					// A navigation to about:blank is replaced by lastUrl. If lastUrl uses one of
					// the external schemes listed, it goes back through handleUri; otherwise the
					// WebView loads it.
					Uri lastUri = Uri.parse(lastUrl);
					boolean ignoreBlank = false;
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						ignoreBlank = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
					}
					if (ignoreBlank) {
						handleUri(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
					handled = true;
				} else {
					// Any other link loads in the WebView and becomes lastUrl.
					lastUrl = url;
					handled = false;
				}
			}
			return handled;
		}
	}
}
