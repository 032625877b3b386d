/*
 * Hosts one WebView that shows a bundled asset page named by an intent extra, a restored session,
 * or a configured start address. onCreate configures the view and attaches two inner clients: one
 * answers storage quota and location prompts, the other sends every navigation through
 * handleUrlScheme, which hands non-web schemes to other apps and records the last address in
 * lastUrl. The fields currentUrl, pageLoading, resumed and refreshMenuItem link those clients to
 * the menu and lifecycle. Page events toggle the refresh indicator, load errors show a retry
 * dialog only while resumed, and a pending geolocation callback waits in fields until
 * onRequestPermissionsResult answers it.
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
import java.lang.reflect.Method;

public class Html122643 extends MivorioActivity
{	
	// Start Setup Flags Section
	private static String[] locationPermissions={
			Manifest.permission.ACCESS_FINE_LOCATION, 
		        Manifest.permission.ACCESS_COARSE_LOCATION
			};
	
	/**
	 * onRequestPermissionsResult consumes only results carrying this code; any other code is
	 * passed to the superclass.
	 */
	private static final int REQUEST_LOCATION_PERMISSIONS=1;
	
    WebView webView;
	MenuItem refreshMenuItem;
	/**
	 * -1 means not yet resolved, so onCreate looks the id up only once per instance.
	 */
	int navigationId= -1;
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static MivorioActivity.ActivityHelper reachabilityChecker = new MivorioActivity.ActivityHelper();
    private int unusedId = -1;
    /**
     * Last page address that started loading, never about:blank. Refresh reloads it, and
     * showConnectionError reacts only to failures of this exact address.
     */
    private String currentUrl;
    /**
     * While false, sms and smsto links go to launchSchemeIntent and the generic external-link
     * branch of handleUrlScheme is skipped.
     */
    private boolean externalUrlHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can restart
     * the loading indicator.
     */
    private boolean pageLoading = false;
    /**
     * While false, every page request for location is denied and no runtime permission is asked
     * for.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * True between onResume and onPause; the connection-error dialog is only built while it is
     * true.
     */
    private boolean resumed;
    /**
     * Pending WebView location request, stored while the runtime permission dialog is open and
     * cleared after a result is delivered.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}
	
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
		return getString(R.string.Html122643_activity_title);
	}
	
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
	
	/* Start Overridden Activity */

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The guard keeps a previously resolved id from being looked up again.
		if (navigationId == -1)
			navigationId = StationNames.getThemeId(this);

		setToolbarTitle(R.string.Html122643_activity_title);

		// Creates the singleton that onPageFinished, onPause and onResume later fetch with
		// getInstance().
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Builds the storage path from the package name, so each app package keeps its own web
		// databases.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies exist only from API 21, so older devices keep
		// WebView defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if(Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are not saved here. The URL and MIME type go to another app through
		// ACTION_VIEW, and if no activity matches, IntentHelper.openUrl is tried with the URL
		// alone.
		webView.setDownloadListener(new DownloadListener() {
		     public void onDownloadStart(String url, String userAgent,
		             String contentDisposition, String mimetype,
		             long contentLength) {
		         Intent i = new Intent(Intent.ACTION_VIEW);
		         i.setDataAndType(Uri.parse(url), mimetype);
		         try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
		    }});
		
		// getStringExtra returns null when the extra is absent, so the check below tests both null
		// and empty.
		String assetName = "";
		Intent intent = this.getIntent();
		if (intent != null)
			assetName = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
		
		if (assetName != null && !assetName.equals("")) {
			String uri = "file:///android_asset/Html122643" + assetName;
			webView.loadUrl(uri);			
		} else {
			// Saved state is only restored when no asset extra is present; with an extra the asset
			// page is always loaded again, even after rotation.
			if (savedInstanceState != null) 
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Html122643_webview_content));
		}

		AdManager.loadAd(this, (LinearLayout)findViewById(com.mivorio.dev661033.app734710.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the state of the WebView
		if (webView != null)
	        webView.saveState(outState);
    }
		
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Stays false when grantResults is empty, so an interrupted request is reported to the
        // page as a denial.
        boolean permissionGranted = false;
        
		// A result for another request code, or one arriving with no stored callback, is not
		// handled here.
		if (requestCode != REQUEST_LOCATION_PERMISSIONS 
				|| geolocationCallback == null
				|| geolocationOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		
		// Every entry must be granted: {GRANTED, DENIED} yields false.
		if (grantResults.length > 0)
		{
			permissionGranted = true;
	        for (int result : grantResults) {
	            if (result != PackageManager.PERMISSION_GRANTED) {
	            	permissionGranted = false;
	            	break;
	            }
	        }
		}
        // The third argument false keeps WebView from remembering the decision, so the page is
        // asked again next time.
        geolocationCallback.invoke(geolocationOrigin, permissionGranted, false);
		// Cleared so a later permission result without a pending prompt falls through to the
		// superclass.
		geolocationCallback = null;
		geolocationOrigin = null;
		
		return;
    }


	final class PageChromeClient extends WebChromeClient {
		@Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota
            // regardless of the current quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With location disabled every origin is refused at once.
			if (geolocationEnabled) {
				int fineLocationResult = ContextCompat.checkSelfPermission(Html122643.this, Manifest.permission.ACCESS_FINE_LOCATION);
		        int coarseLocationResult = ContextCompat.checkSelfPermission(Html122643.this, Manifest.permission.ACCESS_COARSE_LOCATION);
		        
				// Both fine and coarse location must already be granted for the page to be allowed
				// without asking.
				if(fineLocationResult == PackageManager.PERMISSION_GRANTED && coarseLocationResult == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored before any request so onRequestPermissionsResult, or the dialog
					// listeners below, can answer the page later.
					geolocationCallback = callback;
					geolocationOrigin = origin;
					// If neither permission needs a rationale the system request is made directly;
					// otherwise the string message is shown first and the request only follows
					// BUTTON_POSITIVE.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html122643.this, Manifest.permission.ACCESS_FINE_LOCATION) 
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Html122643.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Html122643.this, locationPermissions, REQUEST_LOCATION_PERMISSIONS);
					} else {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html122643.this, locationPermissions, REQUEST_LOCATION_PERMISSIONS);
									break;
								// BUTTON_NEGATIVE and cancelling the dialog both deny the page
								// without retaining the decision.
								case DialogInterface.BUTTON_NEGATIVE:
									geolocationCallback.invoke(geolocationOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								geolocationCallback.invoke(geolocationOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html122643.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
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
	
	final class PageWebViewClient extends WebViewClient {
		/**
		 * Updated by every branch of handleUrlScheme and by both launch helpers; an about:blank
		 * navigation replays it.
		 */
		String lastUrl = "";
		
        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view,
                                           RenderProcessGoneDetail detail) {
            // Destroy the current webview (in order to free all the associated resources)
            if (webView != null) {
            	// After this, webView is null; refresh, state saving and the reflective lifecycle
            	// calls check for null before using it.
            	webView.destroy();
            	webView = null;
            }
            
            // Return true, asserting that we have handled the renderer gone event
            return true;
        } 
		
		@SuppressWarnings("deprecation")
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		private void showConnectionError(final WebView view, String failingUrl) {
			// Only failures of the main page count; a failed subresource with a different URL is
			// ignored.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				// Replaces the error page with a blank one. onPageStarted does not copy
				// about:blank into currentUrl, so Retry still reloads the failed address.
				view.loadUrl("about:blank");
				// The dialog is only built for a resumed activity that is not finishing.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html122643.this);
		    		dialogBuilder.setTitle("No Internet connection");
		    		dialogBuilder.setMessage("Please check your connection and try again.");
		    		dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int id) {
		    				if (currentUrl != null)
		    					view.loadUrl(currentUrl);
		    			}
		    		});
		    		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int id) {
		    				dialog.dismiss();
		    			}
		    		});
		    		android.support.v7.app.AlertDialog alert = dialogBuilder.create();
		    		alert.show();
	            }
			}
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
	    }
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
	    public void onReceivedError(WebView view, WebResourceRequest request,
	    		WebResourceError error) {
			int errorCode = error.getErrorCode();
			// Both error overloads pass the failing URL to the same check, so old and new API
			// levels behave alike.
			String failingUrl = request.getUrl().toString();
			showConnectionError(view, failingUrl);
		}
		    
		/**
		 * lastUrl is recorded before the attempt, so a failed launch is still remembered. Any
		 * exception shows the toast unless failTextId is 0. Callers ignore the returned flag and
		 * consume the URL anyway.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int failTextId) {
			boolean result = false;
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				result = true;
			} catch (Exception e) {
				if (failTextId != 0)
					Toast.makeText(getApplicationContext(), failTextId, Toast.LENGTH_SHORT).show();
			}
			return result;
		}
		
		/**
		 * Same pattern as launchIntentWithFallback, but IntentHelper builds the intent and the
		 * failure message is fixed.
		 */
		private boolean launchSchemeIntent(Uri uri, String scheme) {
			boolean result = false;
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				result = true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return result;
		}
		
		/**
		 * Returns the shouldOverrideUrlLoading answer: true means the app took the URL, false lets
		 * WebView load it. Branch order matters: internal URIs first, then specific schemes, then
		 * external handling, then the asset, blank and default cases.
		 */
		private boolean handleUrlScheme(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			// Internal URIs are always consumed, even when opening fails and only a toast is
			// shown.
			if (UrlChecker.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html122643.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true;
			} else if("tel".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
			} else if(!externalUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchSchemeIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;                      
			} else if ("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalUrlHandling) {
				Uri externalUri = null;
				String externalUrl = null;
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
					if (UrlChecker.isWebUrl(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
					else {
						if (externalUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
							lastUrl = externalUrl;
						}
						else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = url;
						}
					}
					return true;
				}
			}
			
			// This exact asset address always loads in the WebView and leaves lastUrl unchanged.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean executeLastUrl = false;
				if (lastUri != null) {
					String lastUriScheme = lastUri.getScheme();
					if ("mivorio".equals(lastUriScheme)
	    					|| "tel".equals(lastUriScheme) 
	    					|| "mailto".equals(lastUriScheme) 
	    					|| "geo".equals(lastUriScheme) 
	    					|| "market".equals(lastUriScheme) 
	    					|| "vnd.youtube".equals(lastUriScheme) 
	    					|| "sms".equals(lastUriScheme) 
	    					|| "smsto".equals(lastUriScheme))
						executeLastUrl = true;
				}
				if (executeLastUrl) {
					handleUrlScheme(view, lastUri);
				}
				else {
	            	view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Any other address is recorded and left for WebView to load.
				lastUrl = url;
				return false;
			}
		}
		
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        	// API 24+ entry point, which receives a parsed URI and shares all routing with the
        	// older overload.
        	return handleUrlScheme(view, request.getUrl());
        }
        
        @SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
       		// A null or empty URL is consumed and stored as lastUrl without reaching
       		// handleUrlScheme.
       		if (null == url || url.equals("")) {
       			lastUrl = url;
       			return true;
    		}
       		return handleUrlScheme(view, Uri.parse(url));
        }

		@SuppressWarnings("deprecation")
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Blank pages never replace currentUrl, which keeps the retry and refresh target on
			// the last real page.
			if (!url.equals("about:blank"))
				currentUrl = url;
			pageLoading = true;
			Html122643.this.showLoadingIndicator();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			// Flushes cookies after every finished page.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Clears the back/forward list after a blank page, so Back cannot step onto it or
				// past it.
				view.clearHistory();
			}
		}


	}
	/* End Overridden Activity */


	/* Start Decoupled Menu Code */
    protected final void showLoadingIndicator() {
        // Does nothing until the menu exists; onCreateOptionsMenu calls it again if a load started
        // earlier.
        if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and leaves the activity only when there is no
        // earlier page.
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
		getMenuInflater().inflate(com.mivorio.dev661033.app734710.R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(com.mivorio.dev661033.app734710.R.id.refresh);
	    // Restores the indicator for a load that began before the menu was created.
	    if (pageLoading)
	        showLoadingIndicator();
			
		return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        	case com.mivorio.dev661033.app734710.R.id.refresh:
        		if (webView != null)
        		{
        			// Loading currentUrl instead of calling reload() means that after an error
        			// page was replaced by about:blank, refresh returns to the failed page.
        			if (currentUrl != null)
        				webView.loadUrl(currentUrl);
        			else
        				webView.reload();
        		}
        		return true;
        	default:
                return super.onOptionsItemSelected(item);
        }
    }
	/* End Decoupled Menu Code */

	/* Start Decoupled Lifecycle Code */
	@Override
	public void onPause() {
		super.onPause();
		// Called by reflection; if WebView lacks the method, nothing happens.
		invokeWebViewMethod("onPause");
		// Cookie syncing pauses with the activity and resumes in onResume.
		CookieSyncManager.getInstance().stopSync();
		resumed=false;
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
		resumed=true;
	}
	/* End Decoupled Lifecycle Code */

	/* Start Decoupled Navigation Code */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/* End Decoupled Navigation Code */
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(com.mivorio.dev661033.app734710.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	// Calls a no-argument WebView method by reflection; failures are ignored
	private void invokeWebViewMethod(String name) {
        if(webView != null) {
        	try {
        	    // getMethod finds only public no-argument methods; a missing method or a failed
        	    // call is ignored, so pause and resume may silently do nothing.
        	    Method method  = WebView.class.getMethod(name);
        	    method.invoke(webView);
        	} catch (NoSuchMethodException e) {
        	} catch (IllegalAccessException e) {
        	} catch (InvocationTargetException e) {
        	}
        }
	}

}
