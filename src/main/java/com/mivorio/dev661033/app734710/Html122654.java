/*
 * Shows one WebView screen that loads a packaged asset page, a saved navigation state or a
 * configured content URL, and sends link taps to other apps by URL scheme. onCreate sets up the
 * WebView and installs two inner clients. ChromeClient answers storage-quota and geolocation
 * prompts. PageWebViewClient tracks page loading, shows a retry dialog on errors, and decides
 * which URLs stay in the WebView. A geolocation prompt that needs a runtime permission keeps its
 * callback and origin in fields until onRequestPermissionsResult settles it under request code 1.
 * The lifecycle methods pause and resume the WebView and cookie syncing together.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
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

public class Html122654 extends MivorioActivity
{
	/**
	 * Set in onCreate. onRenderProcessGone destroys it and sets it to null, which is why several
	 * methods check for null before using it.
	 */
	WebView      webView;

	/**
	 * Stays null until onCreateOptionsMenu runs. Load callbacks that arrive earlier skip the
	 * animation, and pageLoading lets the menu start it late.
	 */
	MenuItem     refreshItem;

	/**
	 * Both location permissions are requested together under request code 1, the code that
	 * onRequestPermissionsResult checks.
	 */
	private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	int          pendingRequest        = -1;

	private String      currentUrl;
	private boolean     resumed;
	private int         unusedCounter         = -1;
	/**
	 * Fixed at false in this class, so handleUrlLoading takes its sms branch and never its
	 * external-link branch.
	 */
	private boolean     externalLinks         = false;
	private boolean     pageLoading           = false;
	/**
	 * Fixed at false, so onCreate leaves WebView geolocation off and ChromeClient denies every
	 * prompt at once.
	 */
	private boolean     geolocationEnabled    = false;
	/**
	 * One flag drives five zoom and viewport settings in onCreate. With true, pinch zoom works but
	 * the on-screen zoom buttons stay hidden.
	 */
	private boolean     zoomEnabled           = true;


	/**
	 * Hold one geolocation prompt while it waits for a permission answer. ChromeClient sets both
	 * fields together, and the permission result clears both together.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String                          pendingGeoOrigin   = null;


	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html122654_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html122654_activity_title);

		// The sync manager must exist before onResume and onPause call getInstance to start and
		// stop syncing, and before onPageFinished calls sync.
		CookieSyncManager.createInstance(this);

		this.webView = (WebView) findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new ChromeClient());

		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}

		this.webView.setWebViewClient(new PageWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie settings are API 21 calls, so older devices
		// skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(zoomEnabled);

		// The WebView never saves downloads itself. The URL goes to an app that views that MIME
		// type, so a PDF link opens in an installed PDF viewer.
		this.webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					// no application handles this file type; open the URL instead
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// Intents allow us to override default urls.
		String page = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
		}
		// A missing or empty extra falls through to restoring saved state, and then to the
		// configured default URL.
		if (page != null && !page.equals("")) {
			String assetsFile = "file:///android_asset/" + "Html122654" + page;
			this.webView.loadUrl(assetsFile);
		}
		else if (savedInstanceState != null)
		{
			// Used only when no page extra is given; it restores the back/forward list written by
			// onSaveInstanceState.
			this.webView.restoreState(savedInstanceState);
		} else {
			this.webView.loadUrl(getString(R.string.Html122654_webview_content));
		}

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.webView != null) {
			this.webView.saveState(outState);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 1 with a stored prompt is handled here. Any other code, or a result that
		// arrives with nothing pending, goes to the superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allowed = false;
			// Access is granted only if every result is granted, and an empty array counts as
			// denied. For example, fine granted and coarse denied gives false.
			if (grantResults.length > 0) {
				allowed = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
					}
				}
			}
			// The false last argument means the WebView does not remember the choice, so the next
			// prompt from this origin asks again.
			pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
			pendingGeoCallback = null;
			pendingGeoOrigin   = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Called from onPageStarted and onCreateOptionsMenu. The null check covers a page that starts
	 * loading before the menu exists.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}


	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// The back key steps back through WebView history first and leaves the screen only when
		// there is no history.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack())
		{
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onStart()
	{
		super.onStart();
	}


	@Override
	public void onStop()
	{
		super.onStop();
	}


	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem  = menu.findItem(R.id.refresh);
		// A load that began before the menu existed could not start the animation then, so it
		// starts here.
		if (this.pageLoading) {
			this.startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (item.getItemId() != R.id.refresh)
		{
			return super.onOptionsItemSelected(item);
		}
		if (this.webView != null)
		{
			// Refresh loads the last non-blank URL from onPageStarted. After an error has swapped
			// the page for about:blank, this reloads the address that failed.
			if (this.currentUrl != null) {
				this.webView.loadUrl(this.currentUrl);
			} else {
				this.webView.reload();
			}
		}
		return true;
	}


	@Override
	public void onPause()
	{
		super.onPause();
		// WebView.onPause is reached through invokeWebViewMethod, which does nothing if the method
		// is missing or throws.
		this.invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// The connection-error dialog checks resumed, so it only appears while the screen is in
		// the foreground.
		this.resumed = false;
	}


	@Override
	public void onDestroy()
	{
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}


	@Override
	public void onResume()
	{
		super.onResume();
		this.invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}


	// Calls a no-argument WebView method by reflection, ignoring failures.
	private void invokeWebViewMethod(final String name)
	{
		if (this.webView != null)
		{
			try
			{
				// getMethod finds a public no-argument method by name. Any failure to find or call
				// it is dropped, and the WebView stays as it was.
				final Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			}
			catch (final NoSuchMethodException e)
			{
			}
			catch (final InvocationTargetException ite)
			{
			}
			catch (final IllegalAccessException ie)
			{
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";

	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Answers requests that pages make through the browser layer: more storage quota and
	 * geolocation access.
	 */
	final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
											long currentQuota, long estimatedSize, long totalQuota,
											WebStorage.QuotaUpdater quotaUpdater) {

			// Every quota request is granted at twice the page's estimate; an estimate of 5 MB
			// sets a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (Html122654.this.geolocationEnabled) {
				// When both permissions are already granted, the origin is allowed at once and
				// nothing is stored.
				if (ContextCompat.checkSelfPermission(Html122654.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html122654.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored before any dialog or request, so the permission result or the dialog
					// buttons can answer this prompt later. A second prompt before then replaces
					// the first.
					pendingGeoCallback = callback;
					pendingGeoOrigin   = origin;
					// If the system asks for a rationale, the dialog comes first and its positive
					// button makes the real request. Otherwise the request is sent directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html122654.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html122654.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = Html122654.this.getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Html122654.this, locationPermissions, 1);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										// Declining answers the page with a denial without asking
										// the system.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									}
									default:
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog also counts as a denial.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Html122654.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					} else {
						ActivityCompat.requestPermissions(Html122654.this, locationPermissions, 1);
					}
				}
			} else {
				// With geolocation off, every origin is denied at once.
				callback.invoke(origin, false, false);
			}
		}

	}


	/**
	 * Tracks page loading for the refresh item, handles load errors, and decides for each URL
	 * whether the WebView loads it (false) or it is sent elsewhere (true).
	 */
	final class PageWebViewClient extends WebViewClient
	{
		/**
		 * The last URL this client handled or redirected. It is replayed when the WebView
		 * navigates to about:blank.
		 */
		String lastUrl = "";

		@Override
		public final boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail)
		{
			// Returning true reports the renderer crash as handled. The WebView can no longer be
			// used, so it is destroyed and cleared.
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void showConnectionError(final WebView view, final String url) {
			// Only an error on the current main page counts; a failing image has a different URL
			// and is ignored. The page is swapped for about:blank to hide the browser's error
			// page.
			if ((Html122654.this.currentUrl != null) && (Html122654.this.currentUrl.equals(url))) {
				view.loadUrl("about:blank");
				// The dialog is skipped while the screen is paused or finishing, but the blank
				// page stays either way.
				if ((Html122654.this.resumed) && (!Html122654.this.isFinishing())) {

					AlertDialog.Builder builder = new AlertDialog.Builder(Html122654.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							if (Html122654.this.currentUrl != null) {
								// Retry reloads currentUrl, which onPageStarted keeps from being
								// overwritten by about:blank.
								view.loadUrl(Html122654.this.currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							dialog.dismiss();
						}
					});
					final AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		}


		@Override
		public final void onPageStarted(final WebView view, final String url, Bitmap favicon)
		{
			// about:blank is not recorded, so the error swap keeps the address that Retry and
			// refresh need.
			if (!url.equals("about:blank")) {
				Html122654.this.currentUrl = url;
			}

			Html122654.this.pageLoading = true;
			Html122654.this.startRefreshAnimation();
		}

		@Override
		public final void onPageFinished(final WebView view, final String url)
		{
			Html122654.this.pageLoading = false;
			if (Html122654.this.refreshItem != null) {
				MenuItemCompat.collapseActionView(Html122654.this.refreshItem);
			}

			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Once the blank error page finishes, all back history is wiped, so the back key
				// then leaves the screen.
				view.clearHistory();
			}
		}

		@Override
		public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
		{
			// Both onReceivedError overloads pass the failing URL to showConnectionError.
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
			error.getErrorCode();
			// This overload also fires for sub-resources. showConnectionError filters those out by
			// comparing the URL with currentUrl.
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public final void onLoadResource(final WebView view, final String url) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url)
		{
			// Null or empty URLs are swallowed, and the WebView is told not to load them.
			if ((url == null) || (url.equals(""))) {
				this.lastUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrlLoading(view, uri);
		}


		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			return handleUrlLoading(view, request.getUrl());
		}

		/**
		 * Returns false on any launch failure and shows the message unless it is 0. Callers ignore
		 * the result and still claim the URL.
		 */
		private boolean launchIntent(final String action, Uri uri, int notAvailableMessage) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ran) {
				if (notAvailableMessage != 0) {
					Toast.makeText(Html122654.this.getApplicationContext(),
							notAvailableMessage,
							Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private boolean launchIntentForScheme(Uri uri, String scheme) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ran) {
				Toast.makeText(Html122654.this.getApplicationContext(),
						R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Checks run in order and the first match wins: web URLs, tel, sms, mailto, geo, market,
		 * vnd.youtube, the external-link branch, the webkit asset page, about:blank. Anything else
		 * loads in the WebView. Returning true stops the WebView from loading the URL itself.
		 */
		private boolean handleUrlLoading(final WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String url    = uri.toString();

			// Web URLs are never loaded in place. They go to IntentHelper.openAppLink, and a toast
			// names the URL if that fails.
			if (UrlChecker.isWebUrl(uri)) {
				if (!IntentHelper.openAppLink(Html122654.this, uri)) {
					Toast.makeText(Html122654.this.getApplicationContext(),
							Html122654.this.getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
				}
				this.lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL only opens the dialer with the number filled in; it does not place
				// the call.
				Uri telUri = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432);
				launchIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
				return true;
			} else if (!Html122654.this.externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = IntentFactory.prepareUri(uri, 5432);
				launchIntentForScheme(smsUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri mailUri = IntentFactory.prepareUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri mapsUri = IntentFactory.prepareUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, mapsUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri marketUri = IntentFactory.prepareUri(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri marketUri = IntentFactory.prepareUri(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (Html122654.this.externalLinks) {
				String externalUrl = null;
				Uri    fallbackUri = null;
				try {
					if (UrlChecker.isWebUrl(uri)) {
						this.lastUrl = url;
						return false;
					}
					fallbackUri = IntentFactory.toExternalUri(uri);
					externalUrl = fallbackUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(Html122654.this.getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}
					this.lastUrl = externalUrl;
					return true;
				} catch (Exception e) {
					if (UrlChecker.isWebUrl(uri)) {
						Toast.makeText(Html122654.this.getApplicationContext(),
								Html122654.this.getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))),
								Toast.LENGTH_SHORT).show();
						this.lastUrl = url;
					} else if (fallbackUri != null) {
						Toast.makeText(Html122654.this.getApplicationContext(),
								Html122654.this.getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(fallbackUri)),
								Toast.LENGTH_SHORT).show();
						this.lastUrl = externalUrl;
					} else {
						Toast.makeText(Html122654.this.getApplicationContext(),
								Html122654.this.getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)),
								Toast.LENGTH_SHORT).show();
						this.lastUrl = url;
					}
				}
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// Replay the last handled URL instead of showing about:blank.
				Uri lastUri = Uri.parse(this.lastUrl);
				// If lastUrl used one of the app-handled schemes, it is routed through
				// handleUrlLoading again so the outside app relaunches; lastUrl tel:123 opens the
				// dialer again. Otherwise lastUrl is loaded into the WebView.
				boolean shouldHandle = false;
				if (lastUri != null) {
					String lastUrlScheme = lastUri.getScheme();
					shouldHandle = (("mivorio".equals(lastUrlScheme)) ||
							("tel".equals(lastUrlScheme)) ||
							("mailto".equals(lastUrlScheme)) ||
							("geo".equals(lastUrlScheme)) ||
							("market".equals(lastUrlScheme)) ||
							("vnd.youtube".equals(lastUrlScheme)) ||
							("sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme)));
				}
				if (shouldHandle) {
					handleUrlLoading(view, lastUri);
				} else {
					view.loadUrl(this.lastUrl);
				}
				return true;
			}
			// Every other URL, such as a file URL or an unlisted scheme, is recorded and loaded by
			// the WebView.
			this.lastUrl = url;
			return false;
		}
	}
}
