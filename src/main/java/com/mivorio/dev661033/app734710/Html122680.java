/*
 * Shows HTML content in a WebView: a bundled asset page named in the launching intent, the saved
 * WebView state, or a default URL from resources. PageClient records the current page for refresh
 * and retry. It turns a failed load of that page into a blank page plus a retry dialog, and sends
 * links to other apps by scheme while plain web links load in place. ChromeClient answers
 * geolocation prompts; when permission must be requested, it stores the WebView callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it. Lifecycle
 * methods pause and resume the WebView and cookie syncing, and the resumed flag decides whether
 * error dialogs may appear.
 */
package com.mivorio.dev661033.app734710;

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
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html122680 extends MivorioActivity
{
	/**
	 * Assigned in onCreate and set back to null by onRenderProcessGone after it is destroyed,
	 * which is why the save, refresh and lifecycle paths check for null first.
	 */
	WebView webView;
	int statusCode = -1;
	private int lastError = -1;
	private boolean externalHandlerEnabled = false;
	/**
	 * True between onPageStarted and onPageFinished, so onCreateOptionsMenu can still show the
	 * loading indicator when the menu is built in the middle of a load.
	 */
	private boolean pageLoading = false;
	/**
	 * Read both when the WebView settings are set up and in the prompt handler; while it is false,
	 * every geolocation prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch that drives the five zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Set only while a runtime permission answer is pending, and cleared once
	 * onRequestPermissionsResult has delivered the answer.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Requested together under request code 1, the code that onRequestPermissionsResult matches
	 * on.
	 */
	private static String[] locationPermissions = {
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	/**
	 * True between onResume and onPause; showConnectionError opens its dialog only while this is
	 * true and the activity is not finishing.
	 */
	private boolean resumed;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");


	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html122680_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		super.setContentView(R.layout.webview_main);

	}


	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html122680_activity_title);

		// The instance must exist before the CookieSyncManager.getInstance calls in onPause,
		// onResume and onPageFinished.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		// Both clients are attached before any URL is loaded, so the first navigation already goes
		// through their error and link handling.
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

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to whatever app handles the URL with its MIME type; if none exists,
		// IntentHelper.openUrl gets the bare URL instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String page = "";

		Intent callerIntent = getIntent();
		if (callerIntent != null) {
			page = callerIntent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
		}
		if (page != null && !page.equals("")) {
			String fullPath = "file:///android_asset/Html122680" + page;
			webView.loadUrl(fullPath);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html122680_webview_content));
			}
		}

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Stores the back/forward list, which onCreate restores only when no page extra was
			// given.
			webView.saveState(outState);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only results for request code 1 that have a parked callback are handled here; everything
		// else goes to the superclass.
		if (requestCode == 1 &&
			pendingGeoCallback != null && pendingGeoOrigin != null) {

			// Empty results, as from an interrupted request, count as denied, and any single
			// denied entry denies the whole request.
			boolean granted = grantResults.length > 0;
			if (grantResults.length > 0) {
				for (int p : grantResults) {
					if (p != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}

			// The last argument false asks the WebView not to remember the decision, so the next
			// prompt asks again.
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	final class PageClient extends WebViewClient {

		/**
		 * The last URL this client handled or let through; the about:blank branch of
		 * handleUrlScheme sends it through again.
		 */
		String lastUrl = "";

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroys the crashed view and clears the field. Returning true tells the WebView the
			// crash was handled, so the app process is not killed.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@TargetApi (Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
			int status = error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}


		private void showConnectionError(final WebView view, String failingUrl) {
			// Only failures of the main page react; failures of subresources with other URLs are
			// ignored. onPageStarted skips about:blank, so currentUrl still holds the failed URL
			// when Retry reloads it.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122680.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (currentUrl != null) {
										view.loadUrl(currentUrl);
									}
								}
							});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					android.support.v7.app.AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}

		public void onLoadResource(WebView view, String url) {
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// currentUrl keeps the last real page even after the blank error page has loaded.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			showLoadingIndicator();
		}

		public void onPageFinished(WebView view, String url) {
			pageLoading = false;

			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			// Writes the cookies of the finished page to storage straight away, not only at the
			// next periodic sync.
			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank")) {
				// Drops the history at the blank error page, so the back key cannot step onto or
				// past it.
				view.clearHistory();
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			// A null or empty URL is swallowed: returning true keeps the WebView from loading it.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrlScheme(view, Uri.parse(url));
		}

		@TargetApi (Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
			return handleUrlScheme(view, request.getUrl());
		}

		/**
		 * Returns false and shows the given message when no app takes the intent; a message id of
		 * 0 fails silently. handleUrlScheme ignores the result and still returns true.
		 */
		private boolean openExternalIntent(String action, Uri uri, int errorMessage) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}

		private boolean openIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		private boolean handleUrlScheme(final WebView view, Uri uri) {

			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UrlChecker.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html122680.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();

			} else if ("tel".equals(scheme)) {
				//open the dialer with the specified number
				openExternalIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);

			} else if (!externalHandlerEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				//open the messaging app
				openIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);

			} else if ("mailto".equals(scheme)) {
				//open email client
				openExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);

			} else if ("geo".equals(scheme)) {
				//open maps app
				openExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);

			} else if ("market".equals(scheme)) {
				//open google play
				openExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);

			} else if ("vnd.youtube".equals(scheme)) {
				//open youtube
				openExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);

			} else if (externalHandlerEnabled) {
				// With the external handler on, web URIs still load in place, and other URIs are
				// rewritten by IntentFactory.toExternalUri and opened outside. If anything
				// throws, the toast names the original URI when it is a web URI, otherwise the
				// rewritten one if it exists.
				String suggestedUrl = null;
				Uri suggestedUri = null;
				try {
					if (UrlChecker.isWebUrl(uri)) {
						lastUrl = url;
						return false;
					}
					suggestedUri = IntentFactory.toExternalUri(uri);
					suggestedUrl = suggestedUri.toString();

					try {
						IntentHelper.openUrl(view.getContext(), suggestedUrl);

					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = suggestedUrl;
					return true;

				} catch (Exception e) {
					if (UrlChecker.isWebUrl(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else if (suggestedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(suggestedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = suggestedUrl;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;

			} else if ("about:blank".equalsIgnoreCase(url)) {
				// A blank navigation repeats the previous target. If lastUrl was, say, a tel URI,
				// the dialer opens again through handleUrlScheme; any other scheme is loaded in
				// the WebView.
				Uri last = Uri.parse(lastUrl);
				boolean handleLast = false;
				if (last != null) {
					String lastScheme = last.getScheme();
					handleLast = "mivorio".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme);
				}
				if (handleLast) {
					handleUrlScheme(view, last);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				lastUrl = url;
				return false;
			}

			// Reached by the branches that launched another app, so the WebView never loads those
			// links itself.
			return true;
		}

	}

	final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String name, long currentQuota, long expectedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Always grants twice the size requested; for example, an expectedSize of 5 MB yields
			// a 10 MB quota.
			quotaUpdater.updateQuota(2 * expectedSize);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// When both location permissions are already granted, the origin is allowed at
				// once without parking the callback.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html122680.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Html122680.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
								PackageManager.PERMISSION_GRANTED) {

					callback.invoke(origin, true, false);
				} else {
					// Parked before any request or dialog, because the answer arrives later in
					// onRequestPermissionsResult or in the dialog listeners.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html122680.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html122680.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

						String message = getString(R.string.location_permission_request);
						// The positive button starts the permission request, and the negative
						// button, like cancelling the dialog, denies the origin through the parked
						// callback.
						DialogInterface.OnClickListener rationale = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html122680.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}

							}
						};
						DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html122680.this)
								.setMessage(message).setPositiveButton(android.R.string.ok, rationale).setNegativeButton(android.R.string.cancel, rationale).setOnCancelListener(cancel)
								.create().show();

					} else {
						ActivityCompat.requestPermissions(Html122680.this, locationPermissions, 1);

					}
				}
			} else {
				// With geolocation off, every origin is denied.
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * The last non-blank page that started loading, or null before the first load; both Retry and
	 * the refresh item reload it.
	 */
	private String currentUrl;
	MenuItem refreshItem;

	/**
	 * Does nothing until onCreateOptionsMenu has set refreshItem.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first and leaves the activity only when there is
		// no history left.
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
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
		// A load may already be running when the menu is built, so the indicator state is copied
		// from pageLoading.
		if (pageLoading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			if (webView != null) {
				// Loading currentUrl instead of calling reload retries the failed page after an
				// error, when the WebView itself is showing about:blank.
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
	 * Called when leaving the activity
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView's own work while the activity is hidden, and sets resumed to false so
		// that no error dialog opens while paused.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;

	}

	/**
	 * Called before the activity is destroyed
	 */
	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	/**
	 * Called when the activity is resumed
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Restarts the WebView and cookie syncing and sets resumed to true, which allows error
		// dialogs again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad into the same content slot that onCreate fills, when the base class asks
		// for a delayed load.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it. A missing method or one
	 * that throws is silently ignored, and nothing happens when webView is null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView == null) return;
		try {
			Method m = WebView.class.getMethod(methodName);
			m.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		}
	}

}
