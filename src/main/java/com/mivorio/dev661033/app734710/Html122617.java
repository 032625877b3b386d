/*
 * Hosts a WebView that shows bundled HTML pages and routes links, downloads and geolocation
 * prompts to other apps or the system. onCreate configures the view and picks the first page from
 * an intent extra, saved state or a string resource. PageClient decides per URL whether the
 * WebView loads it, another app opens it, or it replays the last URL after an error page. The
 * shared fields currentUrl, pageLoading, resumed and the pending geolocation callback/origin pair
 * link the WebView callbacks to the menu, lifecycle and permission-result methods.
 * CookieSyncManager must be created in onCreate before the later getInstance calls.
 */
package com.mivorio.dev661033.app734710;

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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html122617 extends MivorioActivity {

	/**
	 * Answers WebView requests for location access and database quota; its location path ends in
	 * onRequestPermissionsResult when a runtime request is needed.
	 */
	final class ChromeClient extends WebChromeClient {
		/**
		 * The callback is always answered with retain=false, so WebView asks again for each new
		 * prompt instead of remembering the choice for the origin.
		 */
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocationEnabled false, which is its initial value and the only one set here,
			// every origin is refused at once.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Html122617.this, Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Html122617.this, Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// These are stored before any request so that onRequestPermissionsResult and the
			// dialog listeners can answer WebView later.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// The rationale dialog is shown only when the platform says an earlier request was
			// refused; otherwise the request goes straight out.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html122617.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Html122617.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String rationale = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int choice) {
						switch (choice) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request code 1 is the one value onRequestPermissionsResult
								// accepts as a geolocation answer.
								ActivityCompat.requestPermissions(Html122617.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122617.this);
				builder.setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
			} else {
				ActivityCompat.requestPermissions(Html122617.this, locationPermissions, 1);
			}
		}

		/**
		 * Grants twice the estimated size, for example an estimate of 500000 bytes yields a quota
		 * of 1000000; the current and total usage are not consulted.
		 */
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(2 * estimatedSize);
		}
	}

	WebView webView;
	MenuItem refreshItem;
	/**
	 * Last real page URL from onPageStarted, with about:blank skipped; refresh and the error Retry
	 * reload it because the view itself may be showing about:blank.
	 */
	private String currentUrl;
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html122617_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	int savedIndex = -1;
	private int savedRequestCode = -1;
	/**
	 * When true, handleUrl sends every non-local URL to an outside app and sms links take that
	 * path instead of their own branch.
	 */
	private boolean useExternalHandler = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished so onCreateOptionsMenu can restore the
	 * loading indicator if the menu is built mid-load.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;

	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Drives the five zoom and viewport settings in onCreate together; display controls stay off
	 * either way.
	 */
	private boolean zoomEnabled = true;
	/**
	 * True only between onResume and onPause; handleLoadError checks it so no dialog is built
	 * while the activity is in the background.
	 */
	private boolean resumed;
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html122617_activity_title);

		String url = "";

		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies need API 21, so older devices keep WebView
		// defaults.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		if (android.os.Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Hands each download to an app registered for its MIME type; when none exists it falls
		// back to opening the plain URL.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
		}
		// Priority is the navigation extra, then saved WebView state, then the string resource
		// URL; saved state is ignored when an extra is present.
		if (navigationPage != null && !navigationPage.equals("")) {
			String start = "file:///android_asset/" + "Html122617" + navigationPage;
			webView.loadUrl(start);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			url = getString(R.string.Html122617_webview_content);
			webView.loadUrl(url);
		}

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Stores the WebView history and page so onCreate can restore it when no navigation extra is
	 * given.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Anything that is not a geolocation request with a pending callback is passed to the
		// parent activity.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// An empty result array, which occurs when the request is interrupted, counts as a
		// refusal.
		boolean allPermissionsGranted = false;
		if (grantResults.length > 0) {
			allPermissionsGranted = true;
			// check for permission denied
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allPermissionsGranted = false;
					break;
				}
			}
		}

		// The pending pair is cleared after answering so a later result cannot reuse a stale
		// callback.
		pendingGeoCallback.invoke(pendingGeoOrigin, allPermissionsGranted, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	/**
	 * Tracks load progress and errors and decides for each navigation whether the WebView loads
	 * it; lastUrl records the most recent target so an about:blank load can replay it.
	 */
	final class PageClient extends WebViewClient {

		String lastUrl = "";

		/**
		 * Returning true keeps the app running after the renderer dies; the view is destroyed and
		 * nulled, so later code that checks webView for null skips it.
		 */
		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		/**
		 * Only a failure of the main page, the URL matching currentUrl, blanks the view; errors
		 * for images or scripts leave the page as it is.
		 */
		private void handleLoadError(final WebView view, String loadedUrl) {
			if (currentUrl != null && currentUrl.equals(loadedUrl)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Html122617.this);
					alertBuilder.setTitle("No Internet connection");
					alertBuilder.setMessage("Please check your connection and try again.");
					alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dlg, final int i) {
							// currentUrl is read at click time, so Retry loads whatever page
							// started most recently rather than the one that failed.
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dlg, final int i) {
							dlg.dismiss();
						}
					});
					alertBuilder.create().show();
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is loaded by handleLoadError itself, so it must not overwrite the page
			// URL that Retry and refresh rely on.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			showLoadingIndicator();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// keep about:blank out of the back history
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Both onReceivedError overloads funnel into handleLoadError; the older form reports the
		 * URL as a string, the newer one inside the request.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true for a null or empty URL stops the WebView from trying to load it.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Records the URI in lastUrl before launching, returns false if no activity can start, and
		 * shows the given message unless its id is 0.
		 */
		private boolean launchIntent(String action, Uri uri, int errorStringId) {
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			} catch (Exception e) {
				if (errorStringId != 0) {
					Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Like launchIntent but the intent is built by IntentHelper from the URI and scheme, and
		 * the failure message is fixed.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			String url = uri.toString();
			lastUrl = url;
			try {
				Intent i = IntentHelper.createIntent(uri, scheme);
				startActivity(i);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the navigation is handled here and false when the WebView should load
		 * the URL itself; the checks run in order and the first match wins.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// Internal links always return true, even when opening fails, so the WebView never
			// tries to load them.
			if (UrlChecker.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html122617.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Local URIs stay in the WebView; all others go to an outside app, and lastUrl
			// receives the converted URL.
			if (useExternalHandler) {
				String externalUrl = null;
				Uri externalUri = null;
				try {
					if (UrlChecker.isWebUrl(uri)) {
						lastUrl = url;
						return false;
					}

					externalUri = IntentFactory.toExternalUri(uri);
					externalUrl = externalUri.toString();

					try {
						IntentHelper.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;
				} catch (Exception e) {
				}
				// Any exception in the block lands here; externalUri tells how far it got, null
				// meaning the conversion itself failed, and the toast shows the matching URL.
				if (UrlChecker.isWebUrl(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				} else if (externalUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
					lastUrl = externalUrl;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				}
				return true;
			}

			if ("file:///android_asset/webkit/".equals(url)) {
				// let the WebView load this itself
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// about:blank is loaded after a failed page load; check the last url to decide what to do
				boolean wasHandledScheme = false;
				// lastUrl starts as "", which parses to a URI with no scheme, so the else branch
				// below runs and loads "".
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					wasHandledScheme = "mivorio".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme);
				}

				// Handled schemes are sent back through handleUrl to relaunch the outside app;
				// other URLs are loaded again in the WebView.
				if (wasHandledScheme) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Ordinary URLs are remembered and returned as false so the WebView loads them
				// itself.
				lastUrl = url;
				return false;
			}
		}
	}

	/**
	 * Back walks the WebView history first; the activity's own back handling runs only when there
	 * is nothing left to go back to.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be created after a load has begun, so the indicator is applied again here
		// rather than waiting for the next onPageStarted.
		if (pageLoading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	protected final void showLoadingIndicator() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				// Loading currentUrl instead of reloading avoids reloading about:blank after an
				// error page has replaced the failed page.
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
	public void onPause() {
		// Pauses the WebView, stops cookie syncing and clears resumed; onResume undoes all three
		// in the same pattern.
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
	protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	private static MivorioActivity.ActivityHelper reachabilityChecker = new MivorioActivity.ActivityHelper();

	private void invokeWebViewMethod(String name) {
		// calls the named no-argument WebView method by reflection; failures are ignored
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
}
