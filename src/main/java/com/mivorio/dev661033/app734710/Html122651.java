/*
 * Shows a single WebView screen that loads one of three things: a bundled asset page named on the
 * launching Intent, a saved state, or a default URL from resources. It also sends non-web links
 * out to other apps. The inner HtmlViewClient updates currentUrl and lastUrl as pages start and
 * links are tapped, drives the loading flag and the refresh menu indicator, and on load errors
 * blanks the page and offers a retry dialog. HtmlChromeClient answers page geolocation prompts,
 * holding the WebView callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult resolves it under request code 1. Lifecycle callbacks pause and
 * resume the WebView by reflection, start and stop cookie syncing, and set the resumed flag that
 * gates dialogs.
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
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html122651 extends MivorioActivity {
	WebView webView;
	/**
	 * A value of -1 means the theme has not been looked up yet, and onCreate fills it in once.
	 */
	int themeId = -1;

	private int unusedRequestCode = -1;
	/**
	 * When true, handleUrlScheme opens ordinary links, and sms links too, in an outside browser
	 * instead of loading them in this WebView. It starts false and nothing in this class changes
	 * it.
	 */
	private boolean useExternalHandler = false;

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
 
/**
 * Reachability of the parent is delegated to the shared checker with the key "material", and the
 * parent class names come from a string-array resource.
 */
@Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }@Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); } 
	/**
	 * URL of the last page load that started, other than about:blank. Refresh, Retry and the error
	 * filter in showNoConnectionDialog all use it.
	 */
	private String currentUrl;
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Html122651_activity_title); }

	MenuItem refreshMenuItem;
	/**
	 * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it because the
	 * menu can be built after a load has already begun.
	 */
	private boolean loading = false;

	@Override
	protected void setContentView() { setContentView(R.layout.webview_main); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Look up the theme id when first created
		if (themeId == -1)
			themeId = StationNames.getThemeId(this);

		setToolbarTitle(R.string.Html122651_activity_title);

		// The sync manager must exist before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());

		// geolocationEnabled is false when this runs, so WebView geolocation stays off and the
		// chrome client denies every prompt.
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new HtmlViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// The WebSQL database path is built from the package name inside the app's private data
		// directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// From API 21 on, mixed HTTP/HTTPS content is allowed in compatibility mode and this
		// WebView accepts third-party cookies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// Configure zooming
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);

		// Hide the zoom controls
		webView.getSettings().setDisplayZoomControls(false);

		// zoomEnabled is true, so pinch zoom, overview mode and the wide viewport are all on,
		// while the on-screen zoom buttons stay hidden.
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is handed to whatever app handles ACTION_VIEW for its URL and MIME type. If
		// no app does, the URL is opened in a browser instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch(ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// getStringExtra returns null when the extra is absent, so the check below must cover both
		// null and empty.
		String pageName = ""; 

		Intent intent = getIntent();
		if (intent != null)
			pageName = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");

		// If there is a navigation page specified on the Intent, use that
		if (pageName != null && !pageName.equals("")) {
			// Prepend the android_asset and filename
			pageName = "file:///android_asset/Html122651" + pageName;

			webView.loadUrl(pageName); // html file in the directory assets/
		} else {
			// If we have a saved state, then restore it
			if (savedInstanceState != null) {
				// Saved state is used only when no navigation page was given, so an Intent page
				// always wins over the restored history.
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html122651_webview_content));
			}			
		}

		// Show content ad
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	protected String getActivityTypeForAnalytics() { return "HTML Archive"; }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView history goes into the bundle for restoreState in onCreate. This is skipped
		// when webView was nulled after its render process died.
		if (webView != null)
			webView.saveState(outState);
	}

	/**
	 * Both permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] LOCATION_PERMISSIONS = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION,
	};
	/**
	 * Set while a location permission request is outstanding and cleared once the result arrives,
	 * so a later prompt starts fresh.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 1 with a waiting callback is handled here. Every other result goes to the base
		// class.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allGranted = true;
			// An empty result array, which Android gives when the request is interrupted, counts
			// as a denial, as does any single permission that was refused.
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			} else {
				allGranted = false;
			}
			// The third argument false tells the WebView not to remember the decision, so the page
			// will be asked again next time.
			pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Called from onPageStarted and onCreateOptionsMenu. It does nothing until the refresh item
	 * exists.
	 */
	protected final void startLoadingAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView's history first. The activity handles Back only when
		// there is no page to go back to.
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
		// Create the menu from xml
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// The item is kept so page callbacks can start and stop its indicator later.
		refreshMenuItem = menu.findItem(R.id.refresh);

		// If a page is loading, start the loading indicator
		if (loading)
			startLoadingAnimation();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// After a load error the view shows about:blank, so reload() would only reload the
				// blank page. Loading currentUrl retries the page that failed, and reload() is the
				// fallback only before any page has started.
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
		// The method is looked up by name, and a missing method or a failed call is silently
		// ignored.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// While this is false, showNoConnectionDialog blanks the page but shows no dialog.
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

	private boolean resumed;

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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Show the content ad once the delayed ad has loaded
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	final class HtmlChromeClient extends WebChromeClient {

		/**
		 * The quota is set to twice the page's estimated size. For example, an estimate of 5 MB
		 * gives a 10 MB quota, whatever the current quota is.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {

			// set the quota to double the estimated size
			
			quotaUpdater.updateQuota(estimatedSize*2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation off, the origin is denied at once and the decision is not kept.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
			} else if (ActivityCompat.checkSelfPermission(Html122651.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(Html122651.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// We already have permission to access location, so grant it immediately
				callback.invoke(origin, true, false);
			} else {
				// Now we're prompting for permission so set up the callback
				pendingGeoCallback = callback;
				// Stored so that onRequestPermissionsResult, or the dialog handlers below, can
				// answer the WebView later.
				pendingGeoOrigin = origin;

				// If an explanation should be shown, show our own reason first
				if (ActivityCompat.shouldShowRequestPermissionRationale(Html122651.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html122651.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					// A rationale dialog is shown before the system request only when Android
					// reports that one should be shown for either permission.
					String message = getString(R.string.location_permission_request);

					// One listener serves both buttons, and the which argument tells them apart.
					DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// When positive, they tap on "OK" and we request permission
								ActivityCompat.requestPermissions(Html122651.this, LOCATION_PERMISSIONS, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// When negative, they tap on "Cancel", so return "no"
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
							}
						}
					};

					// Covers dismissal without a button, which the click listener never sees.
					DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialogInterface) {
							// When they dismiss the dialog by tapping outside, or pressing back, return "no"
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};

					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122651.this);
					builder.setMessage(message)
					.setPositiveButton(android.R.string.ok, handler)
					.setNegativeButton(android.R.string.cancel, handler)
					.setOnCancelListener(cancelHandler)
					.create().show();
				} else {
					// Otherwise we can just prompt the user 
					ActivityCompat.requestPermissions(Html122651.this, LOCATION_PERMISSIONS, 1);
				}
			}
		}

	}

	/**
	 * Initialised false and never set elsewhere in this class, so both onCreate and the
	 * geolocation prompt take their disabled paths.
	 */
	private boolean geolocationEnabled = false;

	private boolean zoomEnabled = true;

	final class HtmlViewClient extends WebViewClient {

		/**
		 * The last link target this client handled or allowed. The about:blank branch of
		 * handleUrlScheme uses it to decide whether to replay a scheme link or reload a page.
		 */
		String lastUrl = ""; 

		/**
		 * Returning true keeps the app process alive. Nulling webView makes the lifecycle
		 * reflection and onSaveInstanceState skip the dead view.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroy the old webview, the render process has gone away, so we can't use it any more
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			// Return true to indicate we handled the problem and don't want to crash
			return true;
		}

		private void showNoConnectionDialog(final WebView view, String url) {
			// Only respond if it is the current one, and we care about it 
			if (currentUrl != null && currentUrl.equals(url)) {
				// onPageStarted skips about:blank, so currentUrl keeps the failed page for Retry
				// and Refresh, and onPageFinished clears the history once the blank page loads.
				view.loadUrl("about:blank");

				// Show connection failed dialog
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122651.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Retry loads currentUrl again in the same view.
							if (currentUrl != null)
								view.loadUrl(currentUrl);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Excluding about:blank stops the error blanking from overwriting the page that Retry
			// should load.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			loading = true;
			startLoadingAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;

			if (refreshMenuItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

			// Cookies are flushed after every finished page, not only on pause.
			CookieSyncManager.getInstance().sync();

			// When we finish loading about:blank, clear the history
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		} 

		@Override
		public void onReceivedError(final WebView view, final int errorCode, String description, final String url) {
			// Both error callbacks lead to showNoConnectionDialog. The newer overload can also
			// fire for subresources, which the currentUrl check then filters out.
			showNoConnectionDialog(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(final WebView view, final WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showNoConnectionDialog(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed (true means the WebView does not load it) and
			// recorded as lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);

			// A return of true means the link was handled here and the WebView will not navigate,
			// while false lets the WebView load it itself.
			return 	handleUrlScheme(view, uri);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();

			return 	handleUrlScheme(view, uri);			
		}

		/**
		 * lastUrl is recorded before the launch, so about:blank replay finds the link even if the
		 * launch fails. Any exception shows the given toast unless the id is 0, and the result
		 * says whether an app started, though callers ignore it.
		 */
		private boolean launchIntentWithFallback(String intentVerb, Uri intentUri, int errorStringId) {
			lastUrl = intentUri.toString(); // Keep track of the last URL

			try {
				Intent intent = new Intent(intentVerb, intentUri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorStringId != 0)
					Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Like launchIntentWithFallback, but the Intent comes from IntentHelper with the scheme,
		 * and it always shows a toast on failure.
		 */
		private boolean launchSchemeIntent(Uri uri, String scheme) {
			lastUrl = uri.toString(); // Keep track of the last URL

			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Checks run in order: intent URLs, then tel, sms/smsto (only when useExternalHandler is
		 * false), mailto, geo, market and vnd.youtube, and finally either the external-browser
		 * path or the in-view rules. Every scheme branch returns true, so the WebView never loads
		 * those links itself.
		 */
		private boolean handleUrlScheme(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// A failure to open an intent URL still counts as handled, and a toast describes the
			// URI.
			if (UrlChecker.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html122651.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// Handle tel links
				Uri dialerUri = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432);
				launchIntentWithFallback(Intent.ACTION_DIAL, dialerUri, R.string.dialer_not_available);
				return true;
			}
			
			// When useExternalHandler is true, sms links skip this branch and fall to the
			// external-browser path below.
			if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Handle sms and smsto links
				launchSchemeIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				// Handle email links
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				// Open geo links in a map app
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				// Show the market app to open the market link
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalHandler) {
				Uri launchUri = null;
				String launchUrl = null;
				try {
					// A blocked URI returns false, so the WebView loads it in place instead of
					// sending it out.
					if (UrlChecker.isWebUrl(uri)) {
						lastUrl = url;
						return false;					
					}
					launchUri = IntentFactory.toExternalUri(uri);
					launchUrl = launchUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), launchUrl);
					} catch(ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					} 
					lastUrl = launchUrl;
					return true;
				} catch (Exception e) {
					if (UrlChecker.isWebUrl(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else {
						if (launchUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(launchUri)), Toast.LENGTH_SHORT).show();
							lastUrl = launchUrl;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = url;
						}
					}
				}
				// Returns true whether or not the browser launched, so the WebView never loads the
				// link itself.
				return true;
			} else {
				// This exact asset URL loads in place and, unlike other plain URLs, is not
				// recorded in lastUrl.
				if ("file:///android_asset/webkit/".equals(url)) {
					// Let the WebView load this asset URL itself
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					// For a navigation to about:blank, if lastUrl was a scheme link such as an
					// earlier mailto tap, that link's handler runs again instead of loading the
					// blank page. Otherwise, an ordinary page in lastUrl is loaded again.
					boolean shouldHandle = false;

					Uri intentUri = Uri.parse(lastUrl);

					if (intentUri != null) {
						String intentScheme = intentUri.getScheme();

						if ("mivorio".equals(intentScheme) ||
								"tel".equals(intentScheme) ||
								"mailto".equals(intentScheme) ||
								"geo".equals(intentScheme) ||
								"market".equals(intentScheme) ||
								"vnd.youtube".equals(intentScheme) ||
								"sms".equals(intentScheme) ||
								"smsto".equals(intentScheme))
							shouldHandle = true;
					}

					// Re-handle the last scheme link, otherwise reload the last URL
					if (shouldHandle) {
						// The stored URI's scheme is not about:blank, so this recursive call ends
						// in a scheme branch above rather than coming back here.
						handleUrlScheme(view, intentUri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				}				
				// Plain web URLs are recorded and then loaded by the WebView itself because of the
				// false return.
				lastUrl = url; // Keep track of the last URL

				return false;
			}
		}

	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it. All reflection failures
	 * are swallowed, and nothing happens when webView is null.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
}
