/*
 * Shows HTML content in a WebView inside a toolbar activity with a refresh menu item and an ad
 * slot. onCreate configures the WebView and picks its first page from an intent extra, saved state
 * or a string resource. AppWebViewClient tracks the current page and loading state, sends special
 * URL schemes to other apps through intents, and swaps failed page loads for a blank page with a
 * retry dialog. AppWebChromeClient answers geolocation prompts, parking the callback and origin in
 * fields until onRequestPermissionsResult with request code 1 settles them. Lifecycle methods
 * forward pause and resume to the WebView and start or stop cookie syncing.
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

@SuppressWarnings("ALL")
public class Html122616 extends MivorioActivity {

	/**
	 * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
	 */
	private boolean resumed;
	int pendingRequestCode = -1;
	private int pendingCode = -1;

	/**
	 * Fixed at false here, so sms links go to the app-launch branch and ordinary URLs reach the
	 * final in-WebView branch of handleUrlScheme.
	 */
	private boolean externalHandling = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu inflated mid-load can still
	 * show the indicator.
	 */
	private boolean loading = false;
	/**
	 * Never set to true in this class, so the chrome client denies every geolocation prompt at
	 * once and the WebView setting stays off.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives all the zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why the indicator code checks it first.
	 */
	MenuItem refreshItem;
	WebView webView;

	/**
	 * Requested together, always with request code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * geoCallback and geoOrigin hold a geolocation answer that is still owed while a permission
	 * request or rationale dialog is pending.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * The last page that started loading, excluding about:blank; refresh reloads it and
	 * handleLoadError uses it to ignore failures of other resources.
	 */
	private String currentUrl;

	/**
	 * Static, so one helper serves every instance of this activity.
	 */
	private static ActivityHelper parentChecker = new ActivityHelper();

	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html122616_activity_title);
	}

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html122616_activity_title);
		// The CookieSyncManager instance must exist before onResume and onPause call getInstance
		// to start and stop syncing.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppWebChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name inside the app's private data
		// directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies exist only from API 21, hence the version
		// guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads go to any app that can view the URL with its MIME type; if none exists,
		// IntentHelper.openUrl gets the URL instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimetype, long contentLength)  {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException x) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		Intent i = this.getIntent();
		if (i != null) {
			navigationPage = i.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
		}

		// A null or empty extra falls through to saved state or the default page.
		if ((navigationPage != null) && !navigationPage.equals("")) {
			navigationPage = "file:///android_asset/Html122616" + navigationPage;
			webView.loadUrl(navigationPage);
		} else {
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else {
				webView.loadUrl(getString(R.string.Html122616_webview_content));
			}
		}
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView state goes into the bundle after the base class state; after the render
		// process dies webView is null and it is not saved.
		if (webView != null)
			webView.saveState(outState);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 is the code the chrome client uses for its location permission request.
		switch (requestCode) {
			case 1:
				if (geoCallback != null && geoOrigin != null) {
					boolean allow = false;
					// Access is allowed only if every result is granted; an empty result array, as
					// from an interrupted request, means deny.
					if (grantResults.length > 0) {
						allow = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								allow = false;
								break;
							}
						}
					}

					// The last argument false means WebView keeps no memory of this decision, so
					// the origin is asked again later.
					geoCallback.invoke(geoOrigin, allow, false);
					// Clearing the pair lets a later code-1 result with nothing pending go to the
					// superclass.
					geoCallback = null;
					geoOrigin = null;
					break;
				}
				// no pending geolocation request: fall through to the default handling
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first; only with no history left does the activity
		// handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart()   {
		super.onStart();
	}

	@Override
	public void onStop()   {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Cached so the page callbacks can change the refresh indicator later.
		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be created after a page has begun loading, so the indicator is restored
		// here.
		if (loading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Reloading currentUrl rather than calling reload() matters after an error: the
				// WebView then shows about:blank, but currentUrl still holds the failed page, so
				// refresh retries it.
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		// WebView onPause and onResume are called by name through reflection; if the lookup or
		// call fails, the step is skipped.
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	final class AppWebViewClient extends WebViewClient {

		String lastNavigatedUrl = "";

		/**
		 * After the renderer dies the WebView is destroyed and the field nulled; returning true
		 * reports the crash as handled so the app process is not killed.
		 */
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void handleLoadError(final WebView view, String url) {
			// Only failures of the main page matter; a failing image whose URL differs from
			// currentUrl is ignored.
			if (currentUrl == null || !currentUrl.equals(url)) {
				return;
			}

			// onPageStarted does not record about:blank, so currentUrl still names the failed page
			// for Retry and refresh.
			view.loadUrl("about:blank");

			// The dialog is shown only while the activity is resumed and not finishing.
			if (resumed && !isFinishing()) {
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122616.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						// Retry reloads whatever currentUrl holds when the button is pressed.
						if (currentUrl != null)
							view.loadUrl(currentUrl);
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				android.support.v7.app.AlertDialog dialog = builder.create();
				dialog.show();
			}
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Excluding the placeholder keeps a failed URL from being overwritten by the blank
			// page that replaces it.
			if (!url.equals("about:blank"))
				currentUrl = url;
			loading = true;
			showLoadingIndicator();
		}

		public final void onPageFinished(WebView view, String url) {
			loading = false;

			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Cookies are flushed after every finished page.
			CookieSyncManager.getInstance().sync();
			// drop the back history once the blank placeholder page has loaded
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		public final void onLoadResource(WebView view, String url) {
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// an empty url is swallowed instead of being loaded
			if (url != null && !url.equals("")) {
				return handleUrlScheme(view, Uri.parse(url));
			} else {
				// A null URL takes this path too and is recorded as the last navigation.
				lastNavigatedUrl = url;
				return true;
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The API 24 variant hands the request's Uri straight to the shared scheme handler.
			return handleUrlScheme(view, request.getUrl());
		}

		@SuppressWarnings("unused")
		private boolean startActionIntent(String action, Uri uri, int noActivityErrorId) {
			// The URI is recorded before launching, so a later about:blank navigation can replay
			// it.
			lastNavigatedUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception x) {
				// Any launch failure is caught; a zero message id suppresses the toast.
				if (noActivityErrorId != 0)
					Toast.makeText(getApplicationContext(), noActivityErrorId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		@SuppressWarnings("unused")
		private boolean startIntentForUri(Uri uri, String scheme) {
			// The scheme is passed to IntentHelper.createIntent; any failure shows one fixed
			// message.
			lastNavigatedUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception x) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		@SuppressWarnings("deprecation")
		private boolean handleUrlScheme(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UrlChecker.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html122616.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				lastNavigatedUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Phone URIs are normalized before conversion, and ACTION_DIAL opens the dialer
				// without placing the call.
				Uri convertedUri = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432);
				startActionIntent(Intent.ACTION_DIAL, convertedUri, R.string.dialer_not_available);
				return true;
			} else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri convertedUri = IntentFactory.prepareUri(uri, 5432);
				startIntentForUri(convertedUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri convertedUri = IntentFactory.prepareUri(uri, 5418);
				startActionIntent(Intent.ACTION_VIEW, convertedUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri convertedUri = IntentFactory.prepareUri(uri, 5418);
				startActionIntent(Intent.ACTION_VIEW, convertedUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri convertedUri = IntentFactory.prepareUri(uri, 5432);
				startActionIntent(Intent.ACTION_VIEW, convertedUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri convertedUri = IntentFactory.prepareUri(uri, 5383);
				startActionIntent(Intent.ACTION_VIEW, convertedUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (externalHandling) {
				String newUrl = null;
				Uri convertedUri = null;
				String errUrl = null;
				Uri errUri = null;
				try {
					if (UrlChecker.isWebUrl(uri)) {
						lastNavigatedUrl = url;
						return false;
					} else {
						convertedUri = IntentFactory.toExternalUri(uri);
						newUrl = convertedUri.toString();

						try {

							IntentHelper.openUrl(view.getContext(), newUrl);

						} catch (ActivityNotFoundException x) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastNavigatedUrl = newUrl;
						return true;
					}
				} catch(Exception ex) {
					if (UrlChecker.isWebUrl(uri)) {
						Toast.makeText(getApplicationContext(),
	                        getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))),
							Toast.LENGTH_SHORT).show();
						lastNavigatedUrl = url;
					} else {
						// If toExternalUri threw, convertedUri is still null, so the toast names
						// the original URI and that URL is recorded.
						errUri = (convertedUri != null) ? convertedUri : uri;
						errUrl = (convertedUri != null) ? newUrl : url;
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(errUri)),
								Toast.LENGTH_SHORT).show();
						lastNavigatedUrl = errUrl;
					}
					return true;
				}
			} else {
				// This asset URL always loads in the WebView.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					Uri lastUri = Uri.parse(lastNavigatedUrl);
					boolean handled = false;
					if (lastUri != null) {
						scheme = lastUri.getScheme();
						handled = ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) ||
							"geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) ||
							"sms".equals(scheme) || "smsto".equals(scheme));
					}
					if (handled) {
						handleUrlScheme(view, lastUri);
					} else {
						view.loadUrl(lastNavigatedUrl);
					}
					return true;
				} else {
					// Any other URL is recorded and left for the WebView to load.
					lastNavigatedUrl = url;
					return false;
				}
			}
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it; it does nothing once
	 * webView has been nulled.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException ignored) {
				// skip method invocation
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) {
			}
		}
	}

	final class AppWebChromeClient extends WebChromeClient {

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			if ((ContextCompat.checkSelfPermission(Html122616.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(ContextCompat.checkSelfPermission(Html122616.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				callback.invoke(origin, true, false);
			} else {
				geoCallback = callback;
				geoOrigin = origin;

				if (ActivityCompat.shouldShowRequestPermissionRationale(Html122616.this,  Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html122616.this,  Manifest.permission.ACCESS_COARSE_LOCATION)) {
					//Show an explanation to the user, wait for a callback, and handle the result.
					String msg = getString(R.string.location_permission_request);

					// The positive button starts the permission request; the negative button and
					// cancelling deny through the stored callback right away.
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@TargetApi(Build.VERSION_CODES.M)
						public final void onClick(DialogInterface dlg, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Html122616.this,
										locationPermissions,
										1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								default:
									break;
							}
						}
					};

					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dlg) {
							geoCallback.invoke(geoOrigin, false, false);
						}
					};
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122616.this);
					builder.setMessage(msg);
					builder.setPositiveButton(android.R.string.ok, listener);
					builder.setNegativeButton(android.R.string.cancel, listener);
					builder.setOnCancelListener(cancelListener);
					android.support.v7.app.AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					// No explanation needed, we can request the permission.
					ActivityCompat.requestPermissions(Html122616.this, locationPermissions, 1);
				}
			}
		}

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The new quota is twice the estimated size whatever the current or total usage: an
			// estimate of 5 MB grants 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}
}
