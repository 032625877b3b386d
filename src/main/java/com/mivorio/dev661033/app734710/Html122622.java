/*
 * Shows bundled HTML pages, or a start page taken from a string resource, in a WebView under a
 * toolbar, and sends links whose scheme belongs to another app out of the WebView. onCreate sets
 * up the WebView and picks the first page from an intent extra, the saved state or a resource.
 * UrlHandlingWebViewClient keeps currentUrl and lastUrl up to date as pages start and links are
 * tapped, while GeolocationChromeClient grants location access or asks for it. A location prompt
 * spans two calls: the prompt stores geoCallback and geoOrigin, and onRequestPermissionsResult
 * answers them and clears them.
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
import java.lang.reflect.Method;

public class Html122622 extends MivorioActivity {
	/**
	 * Assigned in onCreate and set back to null by onRenderProcessGone, which is why most users
	 * check it for null first.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, so the loading-indicator code skips it while it is
	 * null.
	 */
	MenuItem refreshItem;
	int pendingValue = -1;
	private int pendingCode = -1;
    /**
     * True from onResume until onPause, and handleError shows its dialog only while this is true.
     */
    private boolean resumed;

    /**
     * When false, sms and smsto links go through a chooser and about:blank navigations get
     * replayed. When true, links the WebView cannot handle are converted and opened outside it.
     */
    private boolean useAlternateOpen = false;

	/**
	 * Set by onPageStarted and onPageFinished, so a menu created in the middle of a load can still
	 * show the indicator.
	 */
	private boolean pageLoading = false;
	
	/**
	 * Controls both the WebView geolocation setting in onCreate and the answer given to each
	 * location prompt.
	 */
	private boolean locationEnabled = false;
	/**
	 * One flag drives all five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * The last page that started loading, other than about:blank. Refresh, Retry and the matching
	 * in handleError all read it.
	 */
	private String currentUrl;

    /**
     * Always requested together under request code 1, the code that onRequestPermissionsResult
     * looks for.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * A location prompt still waiting for the runtime permission result. It is set together with
     * geoOrigin and cleared once it has been answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        // Passes the reachability check to the shared static helper, along with this activity and
        // a fixed key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html122622_activity_title);
	}

    @Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return false; }

    @Override
	protected String getActivityTypeForAnalytics() {
			return "HTML Archive";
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

		setToolbarTitle(R.string.Html122622_activity_title);

        // The sync manager must exist before the getInstance calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new GeolocationChromeClient());

		// The geolocation setting is turned on only when location is enabled. Even then, each page
		// still goes through the prompt logic in GeolocationChromeClient.
		if (locationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlHandlingWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Puts the web databases under the app's private data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

		// On API 21 and later, mixed content runs in compatibility mode and third-party cookies
		// are accepted for this WebView only.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

        if(Build.VERSION.SDK_INT > 7)
		{
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Zoom gestures stay on without drawing the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// A download is offered to any app that can view its MIME type. If no app can, the
				// raw URL goes to IntentHelper.openUrl instead.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String firstPageHref = "";

		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			// getStringExtra returns null when the extra is missing, which is why the check below
			// tests for both null and empty.
			firstPageHref = startingIntent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
		}

		if( firstPageHref != null && !firstPageHref.equals("") ){
			String activityRelativeUrl = "file:///android_asset/Html122622";
			String content = activityRelativeUrl+firstPageHref;
			webView.loadUrl(content);
		} else if (savedInstanceState != null) {
			// If we have the savedInstanceState and the intent didn't specify a page then restore that the previous state
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html122622_webview_content));
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView can be null after its render process was lost, so state is saved only while
		// it exists.
		if (null != webView ) {
			webView.saveState(outState);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Code 1 is the code used by the location prompt. Any other code goes to the superclass.
		switch (requestCode) {
			case 1: {
				// With no pending location prompt, the result is not ours, so it is passed up.
				if (geoCallback != null && geoOrigin != null) {
					boolean permissionResult = true;
					// Access is granted only if every entry was granted. An empty result array
					// counts as a denial.
					if (grantResults.length > 0) {
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								permissionResult = false;
								break;
							}
						}
					} else {
						permissionResult = false;
					}
					// The third argument false tells the WebView not to remember the decision. The
					// pending pair is cleared so a later code-1 result without a prompt goes to
					// the superclass.
					geoCallback.invoke(geoOrigin, permissionResult, false);
					geoCallback = null;
					geoOrigin = null;
				}
				else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	final class GeolocationChromeClient extends WebChromeClient {

		@Override public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size. For example, an estimate of 5 MB raises the quota
			// to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With location disabled, every origin is denied at once without any permission
            // request.
            if (locationEnabled) {
				// Location is allowed right away only when both fine and coarse permissions are
				// already granted.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html122622.this,
						Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED
						&&
						android.support.v4.content.ContextCompat.checkSelfPermission(Html122622.this,
								Manifest.permission.ACCESS_COARSE_LOCATION)
								== PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
				} else {
					// Stored so onRequestPermissionsResult or the listeners below can answer this
					// prompt later.
					geoCallback = callback;
					geoOrigin = origin;

					// If neither permission needs a rationale, the system request is made at once.
					// Otherwise an explanation appears first: the positive button makes the
					// request, and the negative button or a cancel denies the origin.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html122622.this,
							Manifest.permission.ACCESS_FINE_LOCATION)
							&&
							!ActivityCompat.shouldShowRequestPermissionRationale(Html122622.this,
									Manifest.permission.ACCESS_COARSE_LOCATION)
							) {
						ActivityCompat.requestPermissions(Html122622.this, locationPermissions, 1);
					} else {
						String alertMessage = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html122622.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html122622.this)
								.setMessage(alertMessage)
								.setPositiveButton(android.R.string.ok, dialogListener)
								.setNegativeButton(android.R.string.cancel, dialogListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
				}
            } else {
				callback.invoke(origin, false, false);
            }
        }
    }

    protected final void showLoadingIndicator() {
		// Called both from onPageStarted and from onCreateOptionsMenu when a load is already
		// running, so it must allow for a menu that does not exist yet.
		if (null != refreshItem)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    final class UrlHandlingWebViewClient extends WebViewClient {
		/**
		 * The last URL passed through handleUrl or one of its openers. An about:blank navigation
		 * replays it.
		 */
		String lastUrl = "";

		@TargetApi(Build.VERSION_CODES.O)
		@Override public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Override crash, destroy the webview and carry on
			if (null != webView) {
				// Destroying and dropping the WebView lets the activity keep running. Returning
				// true tells the system the loss was handled.
				webView.destroy();
				webView = null;
			}
			return true;
		}
		private void handleError(final WebView view, String failingUrl) {
			// Only errors for the page in currentUrl are handled, so a failing subresource with a
			// different URL is ignored.
			if (null != currentUrl && currentUrl.equals(failingUrl))
			{
				// The blank page does not overwrite currentUrl, because onPageStarted skips
				// about:blank. Retry and Refresh therefore still target the failed page.
				view.loadUrl("about:blank");

				// The dialog is shown only when the activity is in front and not finishing.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122622.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (null != currentUrl) {
								view.loadUrl(currentUrl);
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
		}
		
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			if (!url.equals("about:blank")) {
				// Skipping about:blank keeps the error placeholder from replacing the page the
				// user actually asked for.
				currentUrl = url;
			}
			pageLoading = true;
			showLoadingIndicator();
		}
		
		@Override
        public final void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            if (null != refreshItem)
            {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

			// Cookies are flushed after every finished page.
			CookieSyncManager.getInstance().sync();

			// Once the placeholder has loaded, the back history is cleared, so Back cannot return
			// to it or to the page that failed.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
        }
        
        @SuppressWarnings("deprecation")
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Used on older API levels, and handled the same way as the request-based overload
			// below.
			handleError(view, failingUrl);
        }

		@TargetApi(Build.VERSION_CODES.N)
			@Override public final void onReceivedError(
							WebView view,
							WebResourceRequest request,
							WebResourceError error)
					{
						int errorCode = error.getErrorCode();

						final String failingUrl = request.getUrl().toString();
						handleError(view, failingUrl);
					}

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final void onLoadResource(WebView view, final String url) {
		}


		@SuppressWarnings("deprecation")
		@Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is recorded in lastUrl and consumed by returning true, so the
			// WebView does not load it.
			if ( null != url && !url.equals("")) {
				final Uri uri = Uri.parse( url );
				return handleUrl(view, uri);
			} else {
				lastUrl = url;
			}
			return true;
		}

		@TargetApi(Build.VERSION_CODES.N)
			@Override public final boolean shouldOverrideUrlLoading(
					WebView view,
					WebResourceRequest request)
			{
				final Uri uri = request.getUrl();
				// The request-based overload used from API N passes the same URI routing through
				// handleUrl.
				return handleUrl(view, uri);
			}

		private boolean openIntent( String intentAction, Uri intentTarget, int messageResource ) {
			// lastUrl is recorded before the attempt, so it changes even when no app can open the
			// target.
			lastUrl = intentTarget.toString();

			try {
				final Intent intent = new Intent(intentAction, intentTarget);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// A message resource of 0 means a failure is silent, and false is returned either
				// way.
				if (messageResource != 0) {
					Toast.makeText(getApplicationContext(), messageResource, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		private boolean openWithScheme( Uri intentTarget, String scheme ) {
			// The intent comes from IntentHelper.createIntent with the scheme. Any failure shows
			// the "no app found" message.
			lastUrl = intentTarget.toString();

			try
			{
				final Intent intent = IntentHelper.createIntent(intentTarget, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText( getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returns true when the URL was consumed (opened elsewhere, replayed or reported) and
		 * false to let the WebView load it. App URIs are checked first, then the fixed schemes,
		 * then the branch chosen by useAlternateOpen.
		 */
		private boolean handleUrl(WebView view, final Uri uri)
		{
			final String scheme = uri.getScheme();
			final String urlValue = uri.toString();

			if ( UrlChecker.isAppLink(uri) )
			{
				if (!IntentHelper.openAppLink(Html122622.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString( R.string.failed_to_open_url,
									UrlChecker.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}

			if( "tel".equals(scheme) )
			{
				// A tel link is converted with UrlChecker.getPhoneNumber and opened in the dialer,
				// which only fills in the number.
				openIntent( Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri),5432), R.string.dialer_not_available );
				return true;
			}
			// With alternate opening on, sms and smsto skip this branch and go through the
			// alternate path below.
			if( (!useAlternateOpen) && ( "sms".equals(scheme) || "smsto".equals(scheme) ) )
			{
				openWithScheme( IntentFactory.prepareUri(uri,5432), scheme );
				return true;
			}
			if( "mailto".equals(scheme) )
			{
				openIntent( Intent.ACTION_VIEW, IntentFactory.prepareUri(uri,5418), R.string.no_email_clients_configured );
				return true;
			}
			if( "geo".equals(scheme) )
			{
				openIntent( Intent.ACTION_VIEW, IntentFactory.prepareUri(uri,5418), R.string.no_app_found_to_open_map_location );
				return true;
			}
			if( "market".equals(scheme) )
			{
				openIntent( Intent.ACTION_VIEW, IntentFactory.prepareUri(uri,5432), R.string.no_app_found_to_open_market_link );
				return true;
			}
			if( "vnd.youtube".equals(scheme) )
			{
				openIntent( Intent.ACTION_VIEW, IntentFactory.prepareUri(uri,5383), R.string.no_app_found_to_open_url );
				return true;
			}
			// URIs the WebView can handle load in place. Others are converted with
			// IntentFactory.toExternalUri and opened outside the app. A missing activity only
			// shows a message and still counts as forwarded.
			if( useAlternateOpen ) {
				Uri alternative = null;
				try {
					if (UrlChecker.isWebUrl(uri))
					{
						lastUrl = urlValue;

						return false;
					}

					alternative = IntentFactory.toExternalUri(uri);
					final String alternativeString = alternative.toString();

					try
					{
						IntentHelper.openUrl( view.getContext(), alternativeString );
					} catch( final ActivityNotFoundException anf ){
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					// If we get here then the open request has been forwarded
					lastUrl = alternativeString;

					return true;
				} catch (Exception ex) {
					// Any other failure reports the most specific form available: the original URI
					// if the WebView handles it, otherwise the converted URI if one was made,
					// otherwise the original.
					if (UrlChecker.isWebUrl(uri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = urlValue;
					}
					// Report the alternative url if one was created
					else if (null != alternative) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(alternative)), Toast.LENGTH_SHORT).show();
						lastUrl = alternative.toString();
					}
					// Otherwise report the original url
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlValue;
					}

					return true;
				}
			}
			else
			{
				// This exact asset URL is always left for the WebView to load.
				if( "file:///android_asset/webkit/".equals(urlValue) )
				{
					return false;
				}
				else if( "about:blank".equalsIgnoreCase(urlValue) )
				{
					// An about:blank navigation replays lastUrl. If its scheme is one of the
					// external ones listed, it goes back through handleUrl (for example, a tapped
					// mailto: link reopens the mail app). Anything else is loaded into the WebView
					// again.
					final Uri lastUri = Uri.parse(lastUrl);
					boolean external = false;
					if( null != lastUri )
					{
						final String lastScheme = lastUri.getScheme();
						if( ( "mivorio".equals(lastScheme) ) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) 
							|| ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme)) )
						{
							external = true;
						}
					}
					if( external )
					{
						handleUrl( view, lastUri );
					}
					else
					{
						view.loadUrl(lastUrl);
					}
					return true;
				}
			}

			// Always update the current url, even if we didn't try and open it
			lastUrl = urlValue;

			return false;
		}
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history, and the activity handles it only when there is
		// nothing left to go back to.
		if( ( keyCode == KeyEvent.KEYCODE_BACK ) && null != webView && webView.canGoBack() )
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

        // Kept so page callbacks can change the item. If a page is already loading when the menu
        // appears, the indicator is shown at once.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading)
        {
        	showLoadingIndicator();
        }
        
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int id = item.getItemId();
    	if (id == R.id.refresh)
    	{
    		if( null != webView ) {
        		// Refresh loads currentUrl rather than calling reload, so after the error
        		// placeholder it retries the failed page. reload is used only when no page has
        		// started yet.
        		if( null != currentUrl ) {
        			webView.loadUrl(currentUrl);
        		}
        		else {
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

		// Passes the pause to the WebView through invokeWebViewMethod.
		invokeWebViewMethod("onPause");

        // Cookie syncing stops while the activity is paused.
        CookieSyncManager.getInstance().stopSync();
		resumed = false;
    }

	@Override
	public void onDestroy()
    {
        if (null != webView) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
	
	@Override
    public void onResume()
    {
		super.onResume();

		// Resumes the WebView and cookie syncing, and sets resumed so error dialogs can appear
		// again.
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
		// Loads the content ad again into the same layout used in onCreate.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

	/**
	 * Looks up a public no-argument WebView method by name and calls it on the current WebView. A
	 * null WebView, a missing method, an access failure or an exception thrown by the method is
	 * ignored.
	 */
	private void invokeWebViewMethod(final String method) {
		if (null != webView) {
			try {
				final Method m = WebView.class.getMethod(method);
				m.invoke(webView);
			} catch (NoSuchMethodException ex) {
				/* ignore */
			} catch (IllegalAccessException ex) {
				/* ignore */
			} catch (InvocationTargetException ex) {
				/* ignore */
			}
		}
	}
}
