/*
 * Shows an HTML page in a WebView and decides, link by link, whether a URL loads in the view or
 * goes to another app. onCreate sets up the view with ChromeClient for storage quota and location
 * prompts, PageClient for page events, load errors and link routing, and a download listener. It
 * then loads a page chosen from an intent extra, from saved state or from a default string
 * resource. PageClient writes currentUrl and pageLoading, which the refresh item and the error
 * dialog read, while onResume and onPause keep resumed current. A location prompt parks its
 * callback in pendingGeoCallback until onRequestPermissionsResult answers it under request code 1.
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

public class Html122681 extends MivorioActivity
{
	/**
	 * Last page URL that started loading, never about:blank; the refresh item and handleLoadError
	 * both read it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the connection-error dialog is shown only while it holds.
	 */
	private boolean resumed;
	private int errorCode = -1;

	WebView webView;
	/**
	 * When true, handleUrlScheme first tries to hand ordinary links to an outside app, and
	 * sms/smsto links skip their own branch and take that path too.
	 */
	private boolean openExternalFirst = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu built mid-load can restore the
	 * refresh item's loading look.
	 */
	private boolean pageLoading = false;
	/**
	 * With the value false as written, onCreate never turns on WebView geolocation and
	 * ChromeClient denies every location prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for five zoom and viewport settings applied together in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	MenuItem refreshMenuItem;

	/**
	 * Holds the WebView's location callback and origin while a permission dialog is open, so the
	 * answer can be given later.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	int requestCode = -1;

	private static ActivityHelper helper = new ActivityHelper();

	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html122681_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size whatever the current or total quota is, e.g. an
			// estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// Let's check we have the permission to use location. If not, ask.
				if (ContextCompat.checkSelfPermission(Html122681.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html122681.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					// Both fine and coarse permission must already be held; the last argument
					// false means the choice is not remembered, so the page is asked again next
					// time.
					callback.invoke(origin, true, false);
				}
				else
				{
					// Kept so the rationale dialog or onRequestPermissionsResult can answer this
					// request later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// Check if a rationale should be shown first.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html122681.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html122681.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int which)
							{
								// One listener serves both buttons and tells them apart by which;
								// any other value does nothing.
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 is the value onRequestPermissionsResult
										// matches to deliver the result to the pending callback.
										ActivityCompat.requestPermissions(Html122681.this, LOCATION_PERMISSIONS, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};

						// Dismissing the dialog without pressing a button also denies, so the page
						// still gets an answer.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(final DialogInterface dialog)
							{
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122681.this);

						builder
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener);

						builder.create().show();
					}
					else
					{
						// No rationale is needed, so the system dialog is raised directly and its
						// answer arrives in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Html122681.this, LOCATION_PERMISSIONS, 1);
					}
				}
			}
			else
			{
				// Location is turned off for this screen, so every origin is refused.
				callback.invoke(origin, false, false);
			}
		}
	}

	final class PageClient extends WebViewClient
	{
		/**
		 * Last URL routed by shouldOverrideUrlLoading or sent to an outside app; an about:blank
		 * navigation reuses it.
		 */
		String lastUrl = "";

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// Returning true tells WebView the renderer crash was handled, so the app keeps
			// running without its view; other methods test webView for null for this reason.
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}

			return true;
		}

		@SuppressWarnings("deprecation")
		private void handleLoadError(final WebView view, final String url)
		{
			if (currentUrl != null && currentUrl.equals(url))
			{
				// Loading blank hides the built-in error page; onPageStarted skips about:blank so
				// currentUrl still holds the failed URL for Retry, and onPageFinished clears the
				// history left behind.
				view.loadUrl("about:blank");

				// No dialog is raised for an activity that is paused or closing.
				if (resumed && !isFinishing())
				{
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122681.this);

					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (currentUrl != null)
							{
								// Retries whatever currentUrl is when the button is pressed, not
								// when the dialog was built.
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});

					builder.create().show();
				}
			}
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Both onReceivedError overloads reduce to the failing URL and share handleLoadError.
			handleLoadError(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();

			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is skipped so that after an error currentUrl keeps pointing at the page
			// that failed.
			if (!url.equals("about:blank"))
			{
				currentUrl = url;
			}

			pageLoading = true;
			updateRefreshMenu();
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			pageLoading = false;

			if (refreshMenuItem != null)
			{
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}

			// Writes cookies to storage after every finished page; createInstance in onCreate must
			// have run first.
			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank"))
			{
				// Clear the history left by the error page
				view.clearHistory();
			}
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Null or empty URLs are consumed here, so the view loads nothing.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true; // Ignore
			}

			Uri uri = Uri.parse(url);

			// Both overloads reduce to a Uri; true keeps the WebView from loading it, false lets
			// it load.
			return handleUrlScheme(view, uri);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			Uri uri = request.getUrl();

			return handleUrlScheme(view, uri);
		}

		private boolean launchExternalIntent(String action, Uri newUri, int errorMsg)
		{
			// lastUrl is set before launching, so it changes even when no app takes the intent.
			lastUrl = newUri.toString();

			try
			{
				Intent intent = new Intent(action, newUri);
				startActivity(intent);
				return true; // Ignore
			}
			catch (Exception e)
			{
				// An errorMsg of 0 means fail quietly; callers in handleUrlScheme ignore the false
				// result and still return true.
				if (errorMsg != 0)
				{
					Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		private boolean launchSchemeIntent(final Uri uri, final String scheme)
		{
			// Any exception while building or starting the intent is turned into a toast and a
			// false result.
			lastUrl = uri.toString();

			try
			{
				Intent schemeIntent = IntentHelper.createIntent(uri, scheme);
				startActivity(schemeIntent);

				return true;
			}
			catch (Exception iEx)
			{
				// Trap error in case the app does not launch.
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		@SuppressWarnings("deprecation")
		private boolean handleUrlScheme(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			// Checks run in order: app-specific URIs first, then tel, sms, mailto, geo, market and
			// vnd.youtube, each sent outside and always returning true so the view never loads
			// them.
			if (UrlChecker.isAppLink(uri))
			{
				if (!IntentHelper.openAppLink(Html122681.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true; // Ignore
			}
			else if ("tel".equals(scheme))
			{
				// tel: scheme
				launchExternalIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!openExternalFirst && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				// sms: scheme
				// smsto: scheme
				launchSchemeIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				// mailto: scheme
				launchExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				// geo: scheme
				launchExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				// market: scheme
				launchExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				// vnd.youtube: scheme
				launchExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (openExternalFirst)
			{
				String finalUri = null;
				Uri newUri = null;

				try
				{
					// Wrapped URIs are loaded in the view even in external-first mode.
					if (UrlChecker.isWebUrl(uri))
					{
						lastUrl = urlString;
						return false; // Load page
					}

					// See if this uri can open an external activity
					newUri = IntentFactory.toExternalUri(uri);
					finalUri = newUri.toString(); // Will throw error if uri can't be converted

					// Try to open external activity. This is not the in-app browser.
					try
					{
						// A missing handler only shows a toast; the link is still consumed, so the
						// view stays on its page.
						IntentHelper.openUrl(view.getContext(), finalUri);
					}
					catch (ActivityNotFoundException e)
					{
						// This can happen if the activity for the intent is not registered.
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = finalUri;
					return true; // Ignore
				}
				catch (Exception e)
				{
				}

				// If we get here then the target activity could not be launched
				if (UrlChecker.isWebUrl(uri))
				{
					// Re-load error page with wrapped url
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
				}
				else if (newUri != null)
				{
					// Load page with wrapped url
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
					lastUrl = finalUri;
				}
				else
				{
					// Re-load error page with unchanged url
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
				}

				return true; // Ignore
			}
			else
			{
				// This internal asset path loads as is and leaves lastUrl unchanged.
				if ("file:///android_asset/webkit/".equals(urlString))
				{
					return false; // Load page
				}
				else if ("about:blank".equalsIgnoreCase(urlString))
				{
					// An unwrapped "about:blank" url: re-handle or reload the last url
					Uri oldUri = Uri.parse(lastUrl);
					boolean shouldHandle = false;

					if (oldUri != null)
					{
						String lastScheme = oldUri.getScheme();
						shouldHandle = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) || "smsto".equals(lastScheme);
					}

					if (shouldHandle)
					{
						// If the last url loaded was a special url handled outside the browser, just re-handle that url
						handleUrlScheme(view, oldUri);
					}
					else
					{
						// Load the last url that was visited
						view.loadUrl(lastUrl);
					}

					return true; // Ignore
				}
				else
				{
					// Ordinary links are remembered and loaded inside the view.
					lastUrl = urlString;
					return false; // Load page
				}
			}
		}
	}

	final class MyDownloadListener implements DownloadListener
	{
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
		{
			// A download is offered to any app that can view its URL and MIME type; if none can,
			// the URL is passed to IntentHelper.openUrl.
			Intent i = new Intent(Intent.ACTION_VIEW);

			i.setDataAndType(Uri.parse(url), mimetype);

			try
			{
				startActivity(i);
			}
			catch (android.content.ActivityNotFoundException e)
			{
				IntentHelper.openUrl(webView.getContext(), url);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html122681_activity_title);

		// Must run before any CookieSyncManager.getInstance call in onPageFinished, onPause or
		// onResume.
		CookieSyncManager.createInstance(this);

		// WebView
		webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}

		// Clients and settings are applied before any loadUrl below, so the first page already
		// uses them.
		webView.setWebViewClient(new PageClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name, e.g. package p gives
		// "/data/data/p/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookies exist only from Lollipop on, so older devices
		// skip both.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// With zoomEnabled true the page gets pinch zoom without on-screen buttons and starts
		// fitted to the screen width.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new MyDownloadListener());

		// Get html page to load from intent
		String page = "";
		Intent intent = getIntent();

		if (intent != null)
		{
			// A missing extra gives null, which the check below treats like an empty string.
			page = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
		}

		if (page != null && !page.equals(""))
		{
			// Load the page from assets
			String pageUrl = "file:///android_asset/Html122681" + page;
			webView.loadUrl(pageUrl);
		}
		else
		{
			// Load the existing url if this is not the first load
			if (savedInstanceState != null)
			{
				// Saved history is restored only when no page extra is present, so an explicit
				// page always wins.
				webView.restoreState(savedInstanceState);
			}
			else
			{
				// Otherwise, load the default url
				String url = getString(R.string.Html122681_webview_content);
				webView.loadUrl(url);
			}
		}

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// webView can be null once the renderer is gone, so nothing is saved then.
		if (webView != null)
		{
			webView.saveState(savedInstanceState);
		}
	}

	/**
	 * Fine and coarse are requested together; onRequestPermissionsResult grants only if every
	 * returned result is granted.
	 */
	private static String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		boolean granted = false;

		// Other request codes, or a result with no pending prompt, go to the superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
		{
			// An empty result array, as when the request is interrupted, counts as denied; e.g.
			// fine denied with coarse granted also gives false.
			if (grantResults.length > 0)
			{
				granted = true;

				for (int r : grantResults)
				{
					if (r != PackageManager.PERMISSION_GRANTED)
					{
						granted = false;
						break;
					}
				}
			}

			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			// Cleared so the same callback is not answered twice.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	protected final void updateRefreshMenu()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history first and leaves the activity only when there is nothing
		// to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
		{
			webView.goBack();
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// The item is looked up after inflation; if a load began before the menu existed, its
		// loading look is applied now.
		refreshMenuItem = menu.findItem(R.id.refresh);

		if (pageLoading)
		{
			updateRefreshMenu();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.refresh:
			if (webView != null)
			{
				// currentUrl is loaded instead of reload() because after an error the view shows
				// about:blank, and reloading would only reload the blank page.
				if (currentUrl != null)
				{
					webView.loadUrl(currentUrl);
				}
				else
				{
					webView.reload();
				}
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Called by name through reflection; invokeWebViewMethod ignores devices that lack the
		// method.
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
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

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Loads the ad into the same layout and placement used in onCreate.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				// getMethod finds a public method with no parameters; each failure is caught so
				// pause and resume carry on unaffected.
				Method method = WebView.class.getMethod(methodName);

				method.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
				// We get here if we're running on an old version of android where this method wasn't available
			}
			catch (IllegalAccessException e)
			{
				// Should never get here
			}
			catch (InvocationTargetException e)
			{
				// Method that is called well and truly failed. Ignore it.
			}
		}
	}
}
