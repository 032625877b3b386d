/*
 * Hosts a WebView that shows bundled HTML from the app's assets or a configured start URL, with a
 * toolbar refresh item and a content ad below it. onCreate configures the view and installs two
 * clients. The chrome client answers geolocation and storage-quota prompts. The page client tracks
 * the current URL, drives the refresh item's loading state, shows a retry dialog on load errors
 * and sends special link schemes to other apps. The currentUrl, loading and resumed fields are
 * shared between the activity's lifecycle methods and these inner clients. A geolocation prompt
 * that needs a runtime permission parks its callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it.
 */
package com.mivorio.dev661033.app734710;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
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
import android.support.v7.app.AlertDialog;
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

public class Html122940 extends MivorioActivity
{
	/**
	 * Assigned in onCreate and set back to null by onRenderProcessGone after the view is
	 * destroyed, so code that runs later checks it for null.
	 */
	WebView webView;
	int lastIndex = -1;
    private int lastCode = -1;
	/**
	 * True between onResume and onPause; showErrorDialog reads it so no dialog is shown while the
	 * activity is not in the foreground.
	 */
	private boolean resumed;
	/**
	 * When true, handleUrl opens ordinary web links in outside apps instead of loading them here,
	 * and sms links fall through to that same path.
	 */
	private boolean openExternally = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because the
	 * menu can be built after a load has already begun.
	 */
	private boolean loading = false;
	/**
	 * Last URL that began loading, excluding about:blank; refresh, Retry and the error filter in
	 * showErrorDialog all rely on it.
	 */
	private String currentUrl;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Pending geolocation answer; it is set together with geoOrigin and cleared together with it
	 * once the permission result is delivered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	private static final int REQUEST_ID_LOCATION = 1;
	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	
	/**
	 * One helper is shared by all instances; isParentReachable passes it this activity and the
	 * "material" key.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new ActivityHelper();

	@Override
	protected boolean isParentReachable()
	{
        return parentChecker.isReachable(this, "material");
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html122940_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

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

		setToolbarTitle(R.string.Html122940_activity_title);

		// The sync manager must exist before onPause, onResume and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);		
	    webView.setWebChromeClient(new ArchiveChromeClient());
		// The WebView geolocation setting is only switched on when the flag is set; otherwise the
		// chrome client denies every location prompt.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are stored under the app's own data folder, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie control only exist from API 21; compatibility
		// mode lets an HTTPS page load some HTTP content.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
        // Set plugin state
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // All four zoom-related settings follow zoomEnabled; the on-screen zoom buttons are always
        // hidden, so zooming is by pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Downloads are handed to another app as ACTION_VIEW with the URL and MIME type; if no
        // activity matches, the bare URL is opened externally instead.
        webView.setDownloadListener(new DownloadListener() {
		    @Override
		    public void onDownloadStart(String url, String userAgent, 
		                                    String contentDisposition, String mimetype, long contentLength) {
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.parse(url), mimetype);
		        try {
		        	startActivity(intent);
		        } catch(ActivityNotFoundException ex) {
		        	IntentHelper.openUrl(webView.getContext(), url);
		        }
		    }
		});

		String resource = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			resource = intent
					.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
		}			
		
		// getStringExtra gives null when the extra is absent, so both null and empty fall through
		// to the restore-or-start branch.
		if (resource != null && !resource.equals(""))
		{
			String fullName = "file:///android_asset/Html122940" + resource;
			webView.loadUrl(fullName);
		}			
		else
		{
            // Without a navigation extra, a recreated activity restores its back/forward history
            // from the bundle instead of reloading the start page.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html122940_webview_content));
            }
		}

		// Load the content ad
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (webView != null)
        {
            // Stores the WebView's history in the bundle; onCreate restores it only when no
            // navigation extra is present.
            webView.saveState(outState);
        }
    }

    @Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Make sure it's our original location request code
		if (requestCode != REQUEST_ID_LOCATION ||
			geoCallback == null ||
			geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Access counts as granted only if at least one result came back and every result is
		// granted; an empty array, as from an interrupted request, counts as denied.
		boolean granted = false;
		// See if the user granted both permissions
		if (grantResults.length > 0) {
			granted = true;
			for (int result : grantResults) {				
				if (result != PackageManager.PERMISSION_GRANTED)
				{
					granted = false;
					break;
				}
			}
		}

		// Call the handler
		geoCallback.invoke(geoOrigin, granted, false);
		// Clearing both fields means a later result cannot invoke the same callback a second time.
		geoCallback = null;
		geoOrigin = null;
	}

    protected final void showRefreshLoading() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
   	public boolean onKeyDown(int keyCode, KeyEvent event)
       {
		// The back key first walks the WebView's own history; only when there is nothing to go
		// back to does the activity handle it.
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

	MenuItem refreshItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		// The item is kept so the page client can change its loading state; if a load started
		// before the menu existed, the loading flag applies that state now.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			showRefreshLoading();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) {
		case R.id.refresh:
		    if (webView != null) {
		        // After an error the view shows about:blank while currentUrl still holds the
		        // failed page, so loading currentUrl retries that page where reload would only
		        // reload the blank one.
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
	public void onPause()
	{
		super.onPause();

		// WebView's own pause and resume are called by name through invokeWebViewMethod, so a
		// missing method or a destroyed view does not stop the activity's lifecycle.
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
   
    final class ArchiveChromeClient extends  WebChromeClient
	{

		@Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
            long currentQuota, long estimatedSize, long totalUsedQuota, 
            WebStorage.QuotaUpdater quotaUpdater) {
                // The new quota is twice the estimate, for example a 5 MB estimate allows 10 MB.
                quotaUpdater.updateQuota(estimatedSize * 2);
        }
 
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				final GeolocationPermissions.Callback callback) {
			// The third argument of every invoke here is false, so no answer is remembered and the
			// page is asked again on its next request.
			if (geolocationEnabled) {
				// Do we already have the location permissions?
				if (ContextCompat.checkSelfPermission(Html122940.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html122940.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Both location permissions are already held, so the page is answered at once
					// without any dialog.
					callback.invoke(origin, true, false);
				} else {
					// Store the callback so we can respond once the user approves the permissions
					geoCallback = callback;
					geoOrigin = origin;
					
					// We do not have the permission, see if we should show a message to the user
					if (!ActivityCompat.shouldShowRequestPermissionRationale(
							Html122940.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
						!ActivityCompat.shouldShowRequestPermissionRationale(
								Html122940.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Request for permission
				        ActivityCompat.requestPermissions(Html122940.this,
				        		locationPermissions, REQUEST_ID_LOCATION);
					} else {
						// Explain the request in a dialog first
						String permissionRequest = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The positive button's answer arrives later in
								// onRequestPermissionsResult with REQUEST_ID_LOCATION; the
								// negative button answers the page with no access straight away.
								switch(which) {
								case DialogInterface.BUTTON_NEGATIVE:
									// Declined, respond with no access
									geoCallback.invoke(geoOrigin, false, false);
									break;
									
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html122940.this,
											locationPermissions, REQUEST_ID_LOCATION);									
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dialog was cancelled.  Decline for now and wait for the next time
								// to ask again
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						AlertDialog permissionDialog = new AlertDialog.Builder(Html122940.this)
							.setMessage(permissionRequest)
							.setNegativeButton(android.R.string.no, clickListener)
							.setPositiveButton(android.R.string.yes, clickListener)
							.setOnCancelListener(cancelListener)
							.create();
						permissionDialog.show();
					}
				}
			} else {
				// Deny location access
		    	callback.invoke(origin, false, false);
			}
		}
	}
    
    /**
     * Looks up a public no-argument WebView method by name and calls it on the current view; it
     * does nothing when the view is null and swallows any reflection failure.
     */
    private void invokeWebViewMethod(String methodName)  {
    	if (webView == null) {
    		return;
    	}
    	Class<WebView> webViewClass = WebView.class;
    	
		try {
			Method method = webViewClass.getMethod(methodName);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
			// Ignore failures
		} catch (IllegalAccessException e) {
			// Ignore failures
		} catch (InvocationTargetException e) {
			return;
		}
    }

	final class ArchiveWebViewClient extends WebViewClient 
	{
		/**
		 * Last link handleUrl dealt with, including ones handed to other apps; a later about:blank
		 * request replays or reloads it.
		 */
		String lastUrl = "";

        /**
         * The crashed view is destroyed and the field cleared; returning true tells the system the
         * app has handled the lost renderer, so the app process keeps running.
         */
        @Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
	    {
            if (webView != null)
		    {
			    // Release the crashed WebView
			    webView.destroy();
			    webView = null;
		    }
		    return true;
	    }

		/**
		 * Only reacts when the failing URL is the page being loaded, so a failing image or script
		 * does not raise the dialog.
		 */
		private void showErrorDialog(final WebView view, final String url) {
	    	// See if it was triggered by this occurence
	    	if (currentUrl == null || !currentUrl.equals(url)) {
	    		return;
	    	}
	    	// Blank the current page so we don't reload
            view.loadUrl("about:blank");
            
            // Showing a dialog on a paused or finishing activity can fail, so in those states the
            // page is blanked but no dialog is shown.
            if (!resumed || isFinishing()) {
            	return;
            }

	    	final Activity activity = Html122940.this;
	    	
    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    		builder.setTitle("No Internet connection");
    		builder.setMessage("Please check your connection and try again.");
    		
    		builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (currentUrl != null) {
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

    		
    		AlertDialog dialog = builder.create();
    		dialog.show();
		}
	    
		@Override
		public void onPageStarted(WebView view, String url,
				Bitmap favicon) {
			// Pages that ends with about:blank can be ignored since it's an internal page
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			// onPageFinished undoes this on the same refresh item once loading ends.
			showRefreshLoading();
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
	         CookieSyncManager.getInstance().sync();
			 // Once the blank error page has loaded, the history is cleared so back does not
			 // return to the blank or failed page.
			 if (url.equals("about:blank")) {
				 view.clearHistory();
			 }
		}
		
	    @Override
	     public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	     {
	    	showErrorDialog(view, failingUrl);
	     }

        @TargetApi(Build.VERSION_CODES.N)
	    @Override
	    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
	    	// This overload also fires for sub-resources; showErrorDialog's URL check filters
	    	// those out.
	    	int errorCode = error.getErrorCode();
	    	String url = request.getUrl().toString();
	    	showErrorDialog(view, url);
	    }
	    
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

	     @Override
	     public void onLoadResource(WebView view, String url)
	     {
	     }

	     @Override
	    @SuppressWarnings("deprecation")
	     public boolean shouldOverrideUrlLoading(WebView view, String url)
	     {
	    	 // A null or empty URL is consumed without loading anything.
	    	 if (url == null || url.equals("")) {
	    	     lastUrl = url;
	    		 return true;
	    	 }
	    	 
	    	 Uri uri = Uri.parse(url);
	    	 return handleUrl(view, uri);
	     }

         @TargetApi(Build.VERSION_CODES.N)
	     @Override
	    @SuppressWarnings("null")
	     public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
	     {
	          // Newer overload; both routes end in handleUrl, so link rules live in one place.
	          Uri uri = request.getUrl();
	          return handleUrl(view, uri);
	     }
	     
	     private boolean launchIntent(String action, Uri uri, int toastId) {
	    	 // lastUrl is recorded before launching, so an about:blank request later replays this
	    	 // link even if the launch failed.
	    	 lastUrl = uri.toString();
	    	 try
	    	 {
	    		 Intent intent = new Intent(action, uri);
	    		 startActivity(intent);
	    		 return true;
	    	 }
	    	 catch (Exception e)
	    	 {
	    		 // A toastId of 0 means fail silently; handleUrl ignores the returned false and
	    		 // still reports the link as consumed.
	    		 if (toastId != 0) {
	    			 Toast.makeText(getApplicationContext(), toastId, Toast.LENGTH_SHORT).show();
	    		 }
	    	 }
	    	 return false;
	     }
	     
	     /**
	      * Same as launchIntent but the intent comes from IntentHelper.createIntent and a failure
	      * always shows the no-app toast.
	      */
	     private boolean launchSchemeIntent(Uri uri, String scheme) {
	    	 lastUrl = uri.toString();
	    	 try
	    	 {
	    		 Intent intent = IntentHelper.createIntent(uri, scheme);
	    		 startActivity(intent);
	    		 return true;
	    	 }
	    	 catch (Exception e)
	    	 {
	    		 // No app was found to open the link
	    		 int toastId = R.string.no_app_found_to_open_url;
	    		 Toast.makeText(getApplicationContext(), toastId, Toast.LENGTH_SHORT).show();
	    	 }
	    	 return false;
	     }
	     
	     /**
	      * Returns true when the link is consumed, either handed off or refused, and false to let
	      * the WebView load it itself. The order is internal links, then fixed special schemes,
	      * then external mode, then the about:blank replay, then normal loading.
	      */
	     private boolean handleUrl(WebView view, Uri uri) {
	    	 boolean handled = false;
	    	 String urlScheme = uri.getScheme();
	    	 String url = uri.toString();
	    	 
	    	 if (UrlChecker.isAppLink(uri)) {
	    		 // Internal links never load in this view; a failure to open one only shows a
	    		 // toast.
	    		 if (!IntentHelper.openAppLink(Html122940.this, uri)) {
	    			 Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
	    		 }
	    	     lastUrl = uri.toString();
	    		 return true;
	    	 }

	    	 if ("tel".equals(urlScheme)) {
	    		 // Only the number is taken from the link, and ACTION_DIAL opens the dialer with
	    		 // it, so the user still places the call.
	    		 uri = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432);
	    		 launchIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
	    		 return true;
	    	 }
	    	 
	    	 // sms and smsto are handled here only when openExternally is false; otherwise they
	    	 // fall through to the external branch below.
	    	 if (!openExternally && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
	    		 uri = IntentFactory.prepareUri(uri, 5432);
				 launchSchemeIntent(uri, urlScheme);
	    		 return true;
	    	 }
	    		 
	    	 if ("mailto".equals(urlScheme)) {
	    		 uri = IntentFactory.prepareUri(uri, 5418);
	    		 launchIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
	    		 return true;
	    	 }
	    		 
	    	 if ("geo".equals(urlScheme)) {
	    		 uri = IntentFactory.prepareUri(uri, 5418);
	    		 launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
	    		 return true;
	    	 }
	    		 
	    	 if ("market".equals(urlScheme)) {
	    		 uri = IntentFactory.prepareUri(uri, 5432);
	    		 launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
	    		 return true;
	    	 }
	    		 
	    	 if ("vnd.youtube".equals(urlScheme)) {
	    		 uri = IntentFactory.prepareUri(uri, 5383);
	    		 launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
	    		 return true;
	    	 }
	    	 
	     	// In external mode, links UrlChecker marks as internal still load in this view and the
	     	// rest are converted and opened elsewhere.
	     	if (openExternally)
	     	{
	     	   Uri newUri = null;
	     	   String newUrl = null;
	     	   try
	     	   {
	     		   if (UrlChecker.isWebUrl(uri)) {
	     			   lastUrl = url;
	     			   return false;
	     		   }
	     		   
	     		   newUri = IntentFactory.toExternalUri(uri);
	     		   newUrl = newUri.toString();
	     		   
	     		   try {
	     			   IntentHelper.openUrl(view.getContext(), newUrl);
	     		   } catch(ActivityNotFoundException ex) {
	     			  Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	     		   }
	     		   
	     		   lastUrl = newUrl;
	     		   return true;
	     	   }
	     	   catch (Exception e)
	     	   {
	                // The toast shows the best address available: the original for links meant to
	                // stay internal, the converted one if conversion succeeded, otherwise the
	                // original.
	                if (UrlChecker.isWebUrl(uri)) {
	                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
	     			   lastUrl = url;
	     		   } else if (newUri != null) {
		     		   Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
	     			   lastUrl = newUrl;
	     		   } else {
		     		   Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
	     			   lastUrl = url;
	     		   }
		     	   return true;
	     	   }
	     	}
	     	
	     	// This exact asset URL is always left for the WebView to load.
	     	if ("file:///android_asset/webkit/".equals(url))
	     	{
	     		return false;
	     	}
	     	
	         // An about:blank request replays the last link: for example lastUrl "tel:123" has
	         // scheme tel, so handleUrl runs on it again, while a plain web lastUrl is loaded into
	         // the view.
	         if ("about:blank".equalsIgnoreCase(url))
	         {
	             // Re-handle the last link if it was one of the special schemes
	             Uri lastLoaded = Uri.parse(lastUrl);
	             if (lastLoaded != null)
	             {
			        String scheme = lastLoaded.getScheme();
			        handled = ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme));
	             }
	             if (handled)
	             {
	        	     handleUrl(view, lastLoaded);
	             }
	             else
	             {
	            	 view.loadUrl(lastUrl);
	             }
	             return true;
	         }
	     
	         // Ordinary links are recorded and returning false lets the WebView load them itself.
	         lastUrl = url;
	     
	     	return false;
	     }
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	public void onDelayedAdLoad()
	{
		// The delayed ad goes into the same layout and placement as the ad requested in onCreate.
		super.onDelayedAdLoad();

		// Re-load the ad to try and get it now
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
}
