/*
 * Hosts a WebView that shows HTML bundled in the app's asset folder. On creation it loads a page
 * named in the launching intent, or a saved history, or a default URL from resources. The chrome
 * client answers storage-quota and geolocation prompts; a geolocation prompt is held until the
 * runtime permission result arrives in onRequestPermissionsResult. The web view client records the
 * last started URL for the refresh item and the retry dialog, and sends special URL schemes to
 * other apps through intents. Lifecycle callbacks pause and resume the WebView by reflection and
 * start or stop cookie syncing, and a resumed flag keeps error dialogs to the foreground.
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

public class Html122650 extends MivorioActivity {
	WebView webView;
	MenuItem refreshItem;

	int savedIndex = -1;

	private int lastIndex = -1;
	/**
	 * Last non-blank URL a page started loading. The refresh item reloads it, and
	 * showOfflineDialog compares it with a failing URL to tell main-page errors from other errors.
	 */
	private String reloadUrl;
	/**
	 * Declared false and never reassigned in this class, so sms and smsto links take their own
	 * branch in handleUrlScheme and the external-handler branch is not reached.
	 */
	private boolean useExternalHandler = false;
	/**
	 * True from onPageStarted until onPageFinished, so a menu created during a load can show the
	 * refreshing state at once.
	 */
	private boolean pageLoading = false;
	/**
	 * Declared false and never reassigned in this class, so onCreate skips the geolocation setting
	 * and every page prompt for location is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds all four zoom and viewport settings in onCreate; the on-screen zoom buttons stay
	 * hidden whatever its value.
	 */
	private boolean zoomEnabled = true;

	/**
	 * The callback and origin of the geolocation prompt that is waiting for the runtime permission
	 * answer. The prompt handler sets them and onRequestPermissionsResult uses and clears them.
	 * Only one prompt is held at a time, because a new prompt overwrites both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Lets onRequestPermissionsResult recognise its own location request; results with any other
	 * code go to the superclass.
	 */
	private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
	private static String[] locationPermissions = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * True between onResume and onPause; showOfflineDialog checks it so that no dialog is built
	 * while the activity is in the background.
	 */
	private boolean resumed;

	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Html122650_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "HTML Archive"; }

	@Override
	protected void setContentView() { setContentView(R.layout.webview_main); }

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Html122650_activity_title);

		// Must come before the lifecycle and page-finish code calls CookieSyncManager.getInstance,
		// which fails if no instance has been created.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);

		// Set before any page loads so that quota and geolocation callbacks from the first page
		// already reach this client.
		webView.setWebChromeClient(new PermissionChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new MivorioWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);

		// allow script to open new Windows programmatically
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are stored under the app's private data directory, with the path built
		// from the package name.
		webView.getSettings().setDatabasePath("/data/data/"+ getPackageName() +"/databases/");

		// Web Storage API support
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookies can only be set through APIs added in
		// Lollipop, so older devices keep the WebView defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// adding zoom support
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom still works when zoom is enabled, but the on-screen plus and minus buttons
		// are never drawn.
		webView.getSettings().setDisplayZoomControls(false);
		
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// adding support for file downloads
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
										String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}});

		Intent intent = getIntent();
		String urlString = "";
		
		// urlString stays empty when there is no intent and becomes null when the extra is
		// missing; both cases count as no deep link below.
		if(intent != null) {
			urlString = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
		}

		boolean hasNavigationPage = urlString != null && !urlString.equals("");

		if (hasNavigationPage) {
			String url = "file:///android_asset/Html122650" + urlString;
			webView.loadUrl(url);
		} else {
			// No deep-link, so check savedInstanceState for a state to recreate
			if (savedInstanceState != null) {
				// A deep link takes priority, so saved history is restored only when the intent
				// names no page.
				webView.restoreState(savedInstanceState);
			} 
			else {
				// Used only on a fresh start with no deep link and no saved state.
				String url = getString(R.string.Html122650_webview_content);
				// Load page
				webView.loadUrl(url);
			}
		}
		
		// onDelayedAdLoad repeats this same banner load into the same container.
		LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdContainer, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	//save the instance state of the webview
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// webView is null after the render process has gone, so saving is skipped then.
		if(webView != null) {
			webView.saveState(savedInstanceState);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only a location request that still has a held prompt is handled here; anything else,
		// including a result that arrives after the held prompt was cleared, goes to the
		// superclass.
		if (requestCode != LOCATION_PERMISSION_REQUEST_CODE || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// Starts true only if there is at least one result, so an empty array from an interrupted
		// request counts as a denial; for example, [GRANTED, DENIED] gives false.
		boolean allGranted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				allGranted = false;
				break;
			}
		}
		// The final false means the WebView does not remember the answer, so the page's next
		// location request will prompt again.
		pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored refreshItem; that method then catches up
	 * by checking pageLoading.
	 */
	protected final void showRefreshing()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView's own history, and only when no earlier page is left does
		// the key reach the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
		{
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
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);

		if (pageLoading) {
			showRefreshing();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Uses the last started URL rather than the current history entry. After an error
				// has replaced the page with about:blank, refresh therefore brings back the page
				// that failed.
				if (reloadUrl != null) {
					webView.loadUrl(reloadUrl);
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

		// Pauses the WebView by name through reflection, in step with the cookie sync being
		// stopped.
		callWebViewMethod("onPause");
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

		callWebViewMethod("onResume");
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

		LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdContainer, AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Looks the method up on WebView at run time, so a name that does not exist is skipped. Only
	 * the three reflective checked exceptions are caught, so a runtime exception from the method
	 * still propagates.
	 */
	private void callWebViewMethod(String name) {
		// Invokes a no-argument WebView method by name; failures are ignored.
		if (webView != null) {
			try {
				java.lang.reflect.Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// Fail quietly
			} catch (IllegalAccessException e) {
				// Fail quietly
			} catch (InvocationTargetException e) {
				// Fail quietly
			}
		}
	}
	
	/**
	 * Handles the storage-quota and geolocation prompts that pages raise, and shares the held
	 * geolocation fields with the activity.
	 */
	final class PermissionChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
											long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grant twice the estimated size
			long newQuota = estimatedSize * 2;
			// Sets the quota from the estimate alone, ignoring currentQuota and totalUsedQuota;
			// for example, an estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(newQuota);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// Both fine and coarse location must already be granted to allow the prompt at once;
			// if either is missing, the code goes on to request both.
			if (ContextCompat.checkSelfPermission(Html122650.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Html122650.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// Stored before any request or dialog so that the permission result or the dialog
			// buttons can answer this prompt later.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// When the system needs no rationale for either permission, the request is made at
			// once. Otherwise a dialog explains the request first, and its positive button makes
			// the same request.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Html122650.this, Manifest.permission.ACCESS_FINE_LOCATION)
					&& !ActivityCompat.shouldShowRequestPermissionRationale(Html122650.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				ActivityCompat.requestPermissions(Html122650.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
				return;
			}

			String message = getString(R.string.location_permission_request);
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Html122650.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
							break;
						// The negative button and cancelling both deny the held prompt without
						// asking the system.
						case DialogInterface.BUTTON_NEGATIVE:
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							break;
					}
				}
			};
			DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
				}
			};
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122650.this);
			builder.setMessage(message)
					.setPositiveButton(android.R.string.ok, dialogClickListener)
					.setNegativeButton(android.R.string.cancel, dialogClickListener)
					.setOnCancelListener(dialogCancelListener)
					.create()
					.show();
		}
	}

	/**
	 * Tracks page loads for the refresh state, turns main-page load errors into a retry dialog,
	 * and decides which URLs stay in the WebView and which go to other apps.
	 */
	final class MivorioWebViewClient extends WebViewClient {
		/**
		 * The last URL sent through scheme handling or passed to another app; when about:blank is
		 * requested, this URL is replayed or loaded. It starts empty.
		 */
		String lastRequestedUrl = "";
	
		@Override
		public void onLoadResource(WebView webView, String loadUrl) {
		}
		
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// Destroys the activity's WebView field, not the parameter, and sets it to null so
			// later null checks skip it. Returning true tells the system the app has handled the
			// crash, so the app process is not killed.
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}

			return true;
		}

		@Override
		public void onPageStarted(WebView webView, String url, Bitmap favicon) {
			//Save the last url that loaded
			if(!url.equals("about:blank"))
			{
				reloadUrl = url;  
			}
			// Set on every start, including about:blank, and cleared again in onPageFinished.
			pageLoading = true;

			Html122650.this.showRefreshing();
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			} 
			
			// Writes cookies to storage after each page so that they survive a restart.
			CookieSyncManager.getInstance().sync();

			if(url.equals("about:blank"))
			{
				//don't keep this in history
				webView.clearHistory();  
			}
		}
		
		/**
		 * Report an error to the host application. These errors are unrecoverable
		 * (i.e. the main resource is unavailable). The errorCode parameter
		 * corresponds to one of the ERROR_* constants.
		 *
		 * @param view        The WebView that is initiating the callback.
		 * @param errorCode   The error code corresponding to an ERROR_* value.
		 * @param description A String describing the error.
		 * @param failingUrl  The url that failed to load.
		 */
		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
			// Both error overloads pass the failing URL to showOfflineDialog, which decides
			// whether the error matters.
			showOfflineDialog(view, failingUrl);
		}

		/**
		 * Report an error to the host application. These errors are unrecoverable
		 * (i.e. the main resource is unavailable). The errorCode parameter
		 * corresponds to one of the ERROR_* constants.
		 *
		 * @param view     The WebView that is initiating the callback.
		 * @param request  The request that failed
		 * @param error    Information about the error.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			// Only the URL is passed on; the error code does not change the outcome.
			showOfflineDialog(view, request.getUrl().toString());
		}

		/**
		 * Shows a dialog to re-try to load the web site
		 *
		 * @param view        The WebView that is initiating the callback.
		 * @param failingUrl  The url that failed to load.
		 */
		private void showOfflineDialog(final WebView view, String failingUrl) {
			// Don't show dialog if failing to load something else
			if (reloadUrl == null || !reloadUrl.equals(failingUrl)) {
				return;
			}

			// Hides the WebView's error page. onPageStarted ignores about:blank, so reloadUrl
			// keeps the failed URL for Retry, and onPageFinished clears the history so Back does
			// not land on the blank page.
			view.loadUrl("about:blank");
			// A dialog is built only while the activity is in the foreground and not finishing.
			if (resumed && !isFinishing()) {
				android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html122650.this);
				// set title
				alertDialogBuilder.setTitle("No Internet connection");
				// set dialog message
				alertDialogBuilder.setMessage("Please check your connection and try again.");
				alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Reads reloadUrl when the button is clicked, not when the dialog
								// is built.
								if (reloadUrl != null) {
									view.loadUrl(reloadUrl);
								}
							}
						});
				alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

				// create alert dialog
				android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
				// show it
				alertDialog.show();
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {	
		 
			// Parsed into a Uri so that both overloads share handleUrlScheme.
			if(url != null && !url.equals(""))
			{   
				Uri uri = Uri.parse(url);
				return handleUrlScheme(view, uri);
			} 
			
			// An empty url is swallowed without loading anything
			lastRequestedUrl = url;
			return true;
		}
	
		/**
		 * Provides to the host application the opportunity to handle a URL
		 * before handled by the WebView. Here we check if we should handle the url
		 * in the app, or if it can be opened in a different intent
		 *
		 * @param view            The WebView that is initiating the callback.
		 * @param webResourceRequest The url to be loaded.
		 * @return True if the webview should abort loading the url. False if the
		 * host application should load the url with the WebView.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {
			Uri url = webResourceRequest.getUrl();
			return handleUrlScheme(view, url);
		}

		/**
		 * Records the URI before launching so that about:blank handling can replay it. On any
		 * failure it shows the given message, unless the id is 0, and returns false; the callers
		 * ignore the result and report the URL as handled anyway.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMsgId) {
			lastRequestedUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				Html122650.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				if (fallbackMsgId != 0) {
					Toast.makeText(Html122650.this.getApplicationContext(), fallbackMsgId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Same pattern as above, but the intent comes from the helper for the given scheme, and a
		 * failure always shows the no-app message.
		 */
		private boolean launchSchemeIntent(Uri uri, String scheme) {
			lastRequestedUrl = uri.toString();
			try {
				Intent schemeIntent = IntentHelper.createIntent(uri, scheme);
				Html122650.this.startActivity(schemeIntent);
				return true;
			} catch (Exception e) {
				Toast.makeText(Html122650.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the URL is dealt with here, by passing it to another app or replaying
		 * it, and false to let the WebView load it. The checks run in order, and the first match
		 * wins: custom scheme, tel, sms, mailto, geo, market, vnd.youtube, external handler, the
		 * webkit asset path, about:blank, and then any other URL loads in place.
		 */
		private boolean handleUrlScheme(WebView webView, Uri url) {
			String scheme = url.getScheme();
			String rawUrl = url.toString();

			if (UrlChecker.isAppLink(url)) {
				// A custom-scheme link counts as handled even when no app takes it; the toast
				// shows the link's display text.
				if (!IntentHelper.openAppLink(Html122650.this, url)) {
					Toast.makeText(Html122650.this.getApplicationContext(), Html122650.this.getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
				}
				lastRequestedUrl = url.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				String telNumber = UrlChecker.getPhoneNumber(url);
				Uri dialUri = IntentFactory.prepareUri(telNumber, 5432);
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				launchIntentWithFallback(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
				return true;
			} else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri normalInterceptUrl = IntentFactory.prepareUri(url, 5432);
				launchSchemeIntent(normalInterceptUrl, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri mailInterceptUrl = IntentFactory.prepareUri(url, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, mailInterceptUrl, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri interceptUrl = IntentFactory.prepareUri(url, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, interceptUrl, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri interceptUrl = IntentFactory.prepareUri(url, 5432);
				launchIntentWithFallback(Intent.ACTION_VIEW, interceptUrl, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri interceptUrl = IntentFactory.prepareUri(url, 5383);
				launchIntentWithFallback(Intent.ACTION_VIEW, interceptUrl, R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalHandler) {
				String intentUrl = null;
				Uri fallbackUrl = null;
				boolean resolved = false;
				try {
					if (UrlChecker.isWebUrl(url)) {
						lastRequestedUrl = rawUrl;
						return false;
					}

					fallbackUrl = IntentFactory.toExternalUri(url);
					intentUrl = fallbackUrl.toString();
					// Set only after the conversion succeeds, so an exception leaves fallbackUrl
					// null and the raw-URL message below is used.
					resolved = true;
				} catch (Exception e) {
					// fall through to the error messages below
				}
				if (resolved) {
					// An ActivityNotFoundException from opening shows a toast but still counts as
					// handled; any other exception drops through to the messages below.
					try {
						try {
							IntentHelper.openUrl(webView.getContext(), intentUrl);
						} catch (ActivityNotFoundException e1) {
							Toast.makeText(Html122650.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastRequestedUrl = intentUrl;
						return true;
					} catch (Exception e) {
						// fall through to the error messages below
					}
				}
				if (UrlChecker.isWebUrl(url)) {
					Toast.makeText(Html122650.this.getApplicationContext(), Html122650.this.getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
					lastRequestedUrl = rawUrl;
				} else if (fallbackUrl != null) {
					Toast.makeText(Html122650.this.getApplicationContext(), Html122650.this.getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(fallbackUrl)), Toast.LENGTH_SHORT).show();
					lastRequestedUrl = intentUrl;
				} else {
					Toast.makeText(Html122650.this.getApplicationContext(), Html122650.this.getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
					lastRequestedUrl = rawUrl;
				}
				return true;
			} else if ("file:///android_asset/webkit/".equals(rawUrl)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(rawUrl)) {
				Uri previousUrl = Uri.parse(lastRequestedUrl);
				boolean wasIntentScheme = false;
				if (previousUrl != null) {
					String previousScheme = previousUrl.getScheme();
					wasIntentScheme = "mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme);
				}
				if (wasIntentScheme) {
					handleUrlScheme(webView, previousUrl);
				} else {
					webView.loadUrl(lastRequestedUrl);
				}
				return true;
			}

			// Any URL not matched above is recorded and left for the WebView to load.
			lastRequestedUrl = rawUrl;
			return false;
		}
	}
}
