/*
 * Hosts a WebView that shows bundled HTML assets or a configured start page, and sends links it
 * should not render (dialer, SMS, mail, maps, market, video and external-app links) to other apps.
 * onCreate configures the WebView, attaches ArchiveChromeClient and ArchiveWebViewClient, and
 * picks the first page from an intent extra, saved state or a string resource.
 * ArchiveWebViewClient keeps currentUrl, loading and pendingUrl up to date; the refresh menu, the
 * error dialog's Retry button and the about:blank handling all read them. The geolocation prompt
 * parks its callback in geoCallback and geoOrigin until onRequestPermissionsResult or a dialog
 * button answers it. onPause and onResume toggle resumed, which decides whether load errors may
 * show a dialog.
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
import android.support.v4.content.ContextCompat;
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

public class Html122666 extends MivorioActivity {

	WebView webView;
	/**
	 * The last page whose load started, other than about:blank. Refresh, Retry and the check for
	 * whether a failing URL is the main page all use it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause. handleLoadError shows its dialog only while this is true.
	 */
	private boolean resumed;

	/**
	 * -1 means not fetched yet; onCreate fills it only in that case.
	 */
	int themeIndex = -1;
	private int pendingIndex = -1;
	/**
	 * While false, sms/smsto links take the startIntentForUri branch and ordinary links load
	 * inside the WebView. While true, those links go to the external-launch branch of
	 * handleUrlOverride.
	 */
	private boolean externalHandling = false;
	// Boolean - tracks whether web page is being loaded
	private boolean loading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and the prompt handler denies every
	 * origin.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives built-in zoom, zoom support, overview mode and the wide viewport together.
	 */
	private boolean zoomEnabled = true;

	MenuItem refreshMenuItem;

	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
	/**
	 * Both permissions are requested together under request code 1, which
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Holds the pending WebView geolocation answer across the asynchronous permission request.
	 * Both this and geoOrigin must be non-null for onRequestPermissionsResult to answer, and it
	 * clears both afterwards.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;


	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html122666_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Called when the activity is first created.
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get theme identifier
		if (themeIndex == -1) {
			themeIndex = StationNames.getThemeId(this);
		}

		setToolbarTitle(R.string.Html122666_activity_title);

		// The CookieSyncManager instance must exist before onPageFinished, onPause and onResume
		// call getInstance on it.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ArchiveChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Keeps WebView databases under the app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

		// Turn on DOM storage API introduced in Android 2.2
		webView.getSettings().setDomStorageEnabled(true);

		// API 21 (Lollipop) mixed content support
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets a secure page load some insecure subresources. Third-party
			// cookies are accepted for this WebView.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Enable plugins if their API is greater than Android 2.1 (API 7)
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Configure support for zooming pinch (if enabled).
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Enable file downloading
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				// A download is handed to any app registered for its URL and MIME type. If none
				// exists, IntentHelper.openUrl gets the plain URL instead.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ae) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// Start page precedence: a non-empty NAVIGATION_PAGE extra, then saved WebView state, then
		// the configured content URL. A null or empty extra counts as absent.
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
		}

		if ((navigationPage != null) && (!navigationPage.equals(""))) {
			String pagePath = "file:///android_asset/Html122666" + navigationPage;
			webView.loadUrl(pagePath);
		} else {
			// Check for saved instance state
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html122666_webview_content));
			}
		}

		// Create ad banner
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// webView is null after onRenderProcessGone destroyed it, so there is nothing to save.
		if (webView != null) {
			// Save the state of the WebView
			webView.saveState(savedInstanceState);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the request started from the geolocation prompt (code 1) is handled here, and only
		// while a callback is pending. Every other result goes to the superclass.
		if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null)) {
			// Granted only when there is at least one result and every result is 0, which is
			// PERMISSION_GRANTED. An empty array is a denial, and so is {0, -1}.
			boolean granted = grantResults.length > 0;
			if (grantResults.length > 0) {
				for (int i : grantResults) {
					if (i != 0) {
						granted = false;
						break;
					}
				}
			}

			// The final false tells the WebView not to remember the decision, so the next prompt
			// asks again.
			geoCallback.invoke(geoOrigin, granted, false);
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Runs when a page starts loading and when the menu is created mid-load. It does nothing until
	 * onCreateOptionsMenu has set refreshMenuItem.
	 */
	protected final void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Implements the browser using default WebChromeClient and custom
	// WebViewClient
	// ////////////////////////////////////////////////////////////////////////////
	final class ArchiveChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, 
											long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each overflow grants twice the estimated size. For example, an estimate of 5 MB sets
			// the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2L);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// If both permissions are already held, the origin is allowed at once and no
				// callback is stored.
				if (ContextCompat.checkSelfPermission(Html122666.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html122666.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Permissions already granted - allow geolocation
					callback.invoke(origin, true, false);
					return;
				}

				// Stored before any request or dialog so that the asynchronous answer can reach
				// the WebView later.
				geoCallback = callback;
				geoOrigin = origin;

				// With no rationale needed for either permission, the system request goes out
				// directly. Otherwise an explanatory dialog comes first: the positive button
				// requests, and the negative button or a cancel denies.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(Html122666.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html122666.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					ActivityCompat.requestPermissions(Html122666.this, Html122666.locationPermissions, 1);
				} else {
					//When dialog is canceled
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							geoCallback.invoke(geoOrigin, false, false);
						}
					};

					//When a dialog button is pressed
					DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;

								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html122666.this, Html122666.locationPermissions, 1);
									break;

								default:
									break;
							}
						}
					};

					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122666.this);
					builder.setMessage(getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
				}
			} else {
				// With geolocation turned off, every origin is denied without prompting.
				callback.invoke(origin, false, false);
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Handles web browser navigation and launching
	// tel / mailto / geo Uri's
	// ////////////////////////////////////////////////////////////////////////////
	final class ArchiveWebViewClient extends WebViewClient {
		String pendingUrl = "";

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Clean up the WebView if its render process is gone
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			return true;
		}

		private void handleLoadError(final WebView view, String failingUrl) {
			// Only a failure of the main page (currentUrl) is handled; failed subresources are
			// ignored. Loading about:blank does not overwrite currentUrl, because onPageStarted
			// skips it, so Retry reloads the page that failed.
			if ((currentUrl != null) && (currentUrl.equals(failingUrl))) {
				view.loadUrl("about:blank");

				// Don't show the alert dialog if the activity is currently paused
				if (resumed && !Html122666.this.isFinishing()) {
					android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html122666.this);

					alertDialogBuilder.setTitle("No Internet connection");
					alertDialogBuilder.setMessage("Please check your connection and try again.");
					alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					alertDialogBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}
					);

					alertDialogBuilder.create().show();
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so that currentUrl still points at the real page after an
			// error replaced it.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			loading = true;
			showRefreshSpinner();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			// When page load is complete reset the refresh button
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			// Flushes cookies after every finished page.
			CookieSyncManager.getInstance().sync();

			// For some reason when an error occurs about:blank remains in the history
			// Solution - always clear the web view history when about:blank is loaded after an error
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@SuppressWarnings("deprecation")
        @Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			// Both error callbacks funnel into handleLoadError with the failing URL.
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading anything.
			if ((url == null) || url.equals("")) {
				pendingUrl = url;
				return true;
			} else {
				return handleUrlOverride(view, Uri.parse(url));
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			// The request-based overload uses the same dispatcher as the string one.
			return handleUrlOverride(view, uri);
		}

		/**
		 * Records the URI in pendingUrl before launching, so a following about:blank navigation
		 * can be matched to it. Returns false and shows the toast when no activity can be started;
		 * an errorResId of 0 suppresses the toast. The callers consume the link whatever this
		 * returns.
		 */
		private boolean startActionOrToast(String action, Uri uri, int errorResId) {
			pendingUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorResId != 0)
					Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Like startActionOrToast, but the intent comes from IntentHelper.createIntent and a
		 * failure always shows no_app_found_to_open_url.
		 */
		private boolean startIntentForUri(Uri uri, String scheme) {
			pendingUrl = uri.toString();
			try {
				Intent i = IntentHelper.createIntent(uri, scheme);
				startActivity(i);
				return true;
			} catch (Exception ae) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * Returns true to consume a link and false to let the WebView load it. Checks run in a
		 * fixed order: external-app URLs, tel, sms/smsto, mailto, geo, market, vnd.youtube, the
		 * external-handling branch, the webkit asset folder, about:blank, and finally in-place
		 * loading. Reordering them changes which handler wins.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// This check comes first, so an external-app URL is handled here even if its scheme
			// matches a later branch.
			if (UrlChecker.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html122666.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				pendingUrl = uri.toString();
				return true;
			} else

			// Is this a phone number link ?
			if ("tel".equals(scheme)) {
				// Tel links pass through UrlChecker.getPhoneNumber before the transform, unlike the
				// other schemes.
				startActionOrToast(Intent.ACTION_DIAL,
						IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432),
						R.string.dialer_not_available);
				return true;
			} else

			// Is this an SMS link AND we are NOT handling external ?
			if (!externalHandling && (("sms".equals(scheme) || ("smsto".equals(scheme))))) {
				startIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else

			// Is this an email link ?
			if ("mailto".equals(scheme)) {
				startActionOrToast(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			} else

			// Is this a geo-location link ?
			if ("geo".equals(scheme)) {
				startActionOrToast(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			} else

			// Is this a market link ?
			if ("market".equals(scheme)) {
				startActionOrToast(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			} else

			// Is this a YouTube URL ?
			if ("vnd.youtube".equals(scheme)) {
				startActionOrToast(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			} else

			// Is external handling enabled - launch in browser or external app
			if (externalHandling) {
				// launchUri stays null if toExternalUri throws, which chooses the failure toast
				// below.
				Uri launchUri = null;
				String launchUrl = null;

				try {
					// Don't launch Mivorio URIs directly
					if (UrlChecker.isWebUrl(uri)) {
						pendingUrl = url;
						return false;
					}

					// Get the URI to launch
					launchUri = IntentFactory.toExternalUri(uri);
					launchUrl = launchUri.toString();

					try {
						// Launch the URL
						IntentHelper.openUrl(view.getContext(), launchUrl);
					} catch (ActivityNotFoundException ae) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					pendingUrl = launchUrl;
					return true;
				} catch (Exception e) {
					// Ignore exception - the failure is reported below
				}

				// The failure toast names the formatted original for such URIs, the launch URI if
				// one was built, and otherwise the original.
				if (UrlChecker.isWebUrl(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					pendingUrl = url;
				} else {
					if (launchUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(launchUri)), Toast.LENGTH_SHORT).show();
						pendingUrl = launchUrl;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						pendingUrl = url;
					}
				}

				// Consume
				return true;

			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;

			} else if ("about:blank".equalsIgnoreCase(url)) {
				// Did we just block this page from loading
				Uri pending = Uri.parse(pendingUrl);
				if ((pending != null) && ("mivorio".equals(pending.getScheme()) || "tel".equals(pending.getScheme()) || "mailto".equals(pending.getScheme()) || "geo".equals(pending.getScheme()) || "market".equals(pending.getScheme()) || "vnd.youtube".equals(pending.getScheme()) || "sms".equals(pending.getScheme()) || "smsto".equals(pending.getScheme()))) {
					// Process the blocked link again instead of letting the page load
					handleUrlOverride(view, pending);
				} else {
					view.loadUrl(pendingUrl);
				}
				return true;
			} else {
				// Save the url so we can stop about:blank page loading if it occurs
				pendingUrl = url;

				// Let the WebView load the link itself
				return false;
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Helper to manage activity lifecycle
	// /////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history and leaves the activity only when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// Restores the spinner when the menu is created while a page is still loading.
		if (loading) {
			showRefreshSpinner();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Refresh loads currentUrl rather than calling reload(), so after an error it
					// returns to the failed page instead of about:blank. reload() is used only
					// before any page has started.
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
	public void onPause() {
		super.onPause();
		// Pauses the WebView and cookie sync; setting resumed to false keeps error dialogs from
		// appearing while paused.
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
		// Resumes the WebView and cookie sync; setting resumed to true allows error dialogs again.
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
		// Create ad banner
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Uses reflection to call the WebView's onResume and onPause methods.
	 * Does nothing if the WebView is null.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView == null)
			return;

		Method method;
		try {
			// Looks up a public no-argument WebView method by name. A missing method, an access
			// failure and an exception thrown by the method itself are all ignored.
			method = WebView.class.getMethod(name);
		} catch (NoSuchMethodException e) {
			return;
		}

		try {
			method.invoke(webView);
		} catch (IllegalAccessException e) {
			return;
		} catch (InvocationTargetException e) {
			return;
		}
	}
}
