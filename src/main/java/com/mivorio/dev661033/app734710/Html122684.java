/*
 * Shows bundled HTML pages in a WebView: the page named by an intent extra, saved history after a
 * restart, or a default page from a string resource. PageClient decides for each navigation
 * whether the WebView loads it or an intent hands it to another app (tel, sms, mailto, geo, market
 * and similar schemes), and records the latest target in lastUrl. ChromeClient answers page
 * geolocation requests through the runtime location permission flow, parking the callback in
 * fields that onRequestPermissionsResult completes with request code 1. currentUrl and pageLoading
 * are shared by the clients, the refresh menu item and the connection-error dialog.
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

/**
 * Most small overrides below give fixed answers to hooks declared by MivorioActivity; the
 * behaviour of this screen lives in onCreate and the two inner clients.
 */
public class Html122684 extends MivorioActivity {

    /**
     * A single static helper is shared by every instance of this activity; here it only answers
     * the parent-reachability check.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the helper, passing this activity and the fixed key "material".
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
    	// The parent class names come from a string array resource, so changing the navigation
    	// parents is a resource edit, not a code edit.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "HTML Archive";
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html122684_activity_title);
	}

    @Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

    /**
     * Set to null by onRenderProcessGone after the render process dies, so most methods below
     * check it before use.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs; updateRefreshItem and onPageFinished skip it
     * while it is null.
     */
    MenuItem refreshItem;
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122684_activity_title);
        
        // Init web view   
        CookieSyncManager.createInstance(this);
        // The view comes from the webview_main layout that the setContentView override installs.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Field initialisers run before onCreate, so with geolocationEnabled initialised to false
        // this branch is skipped and ChromeClient denies every location prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Enable below to allow window.open to open new pages
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, e.g. package x gives /data/data/x/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and the third-party cookie setting exist only from Lollipop on, hence
        // the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // The plugin setting is applied only on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        //noinspection ConstantConditions,ConstantConditions
        webView.getSettings().setBuiltInZoomControls(zoomEnabled); // Enable to allow zooming controls (see WebSettings.setBuiltInZoomControls)
        //noinspection ConstantConditions,ConstantConditions
        webView.getSettings().setDisplayZoomControls(false); // Enable to hide controls (see WebSettings.setDisplayZoomControls)
        //noinspection ConstantConditions,ConstantConditions
        webView.getSettings().setSupportZoom(zoomEnabled);
        //noinspection ConstantConditions,ConstantConditions
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        //noinspection ConstantConditions,ConstantConditions
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is first offered to another app as a view of the URL with its MIME type; if
        // no app matches, the raw URL goes to IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				/* Tell the system to try and open the URL as an intent. */
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				intent.setDataAndType(uri, mimetype);
				try {
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException e) {
					// Only ActivityNotFoundException is caught here; any other exception from
					// startActivity propagates.
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

        // getStringExtra returns null when the extra is absent, which is why the check below tests
        // for null as well as for empty.
        String param = "";
        Intent intent = getIntent();
    	if (intent != null) {
    		param = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
    	}
    	if (param != null && !param.equals("")) {
    		param = "file:///android_asset/Html122684" + param;
    		webView.loadUrl(param);
    	}
    	else {
            // Without an extra, a recreated activity restores its WebView history instead of
            // reloading the default page; only a first launch loads the resource URL.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(getString(R.string.Html122684_webview_content));
            }
    	}

        // Load banner ad
        AdConfig.AdPlacement adSlot = AdConfig.AdPlacement.CONTENT;
        // Places the banner in contentAdLayout for the CONTENT slot, the same call that
        // onDelayedAdLoad repeats.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, adSlot);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's state goes into the bundle beside the base state, and it is read back by
        // restoreState in onCreate; the null guard covers a WebView already destroyed after
        // render process loss.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * Location permissions requested for WebView geolocation.
     */
    private static String[] locationPermissions;
    static {
        // Fine and coarse location are always requested together, and this same array is used on
        // both request paths with code 1.
        locationPermissions = new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
    }

    /**
     * Pending geolocation request, completed once the location permission request returns.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    /**
     * Set together with geoCallback when a prompt has to wait for a permission answer, and cleared
     * together after the callback is invoked.
     */
    private String geoOrigin = null;

    /**
     * Completes a pending geolocation request with the result of the location permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the requests made in ChromeClient; any other code, or a result with no
        // pending callback, goes to the base class.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allowed = false;
            // An empty result array leaves allowed false; otherwise every entry must be granted,
            // so [GRANTED, DENIED] gives false.
            if (grantResults.length > 0) {
                allowed = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }
            // The final false asks the WebView not to retain the decision, so the page is asked
            // again next time.
            geoCallback.invoke(geoOrigin, allowed, false);
            // Clearing both fields stops a later result with code 1 from reaching a stale
            // callback.
            geoCallback = null;
            geoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	/**
	 * Called when a load starts and when the menu is created during a load; it does nothing before
	 * the menu exists.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back first walks the WebView history and reaches the activity only when no history is
    	// left; onPageFinished clears that history after about:blank.
    	if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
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

    /* Menu Creation */
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be created after a page has already started loading, so the loading state
        // is applied to the new item here.
        if (pageLoading) {
        	updateRefreshItem();
        }
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
	        default:
	            return super.onOptionsItemSelected(item);
	        case R.id.refresh:
	        	if (webView != null) {
	        		// currentUrl is preferred over reload() because after a connection error the
	        		// WebView shows about:blank while currentUrl still holds the failed page.
	        		if (currentUrl != null) {
	        			webView.loadUrl(currentUrl);
	        		}
	        		else {
	        			// reload() is used only when no page has started loading yet.
	        			webView.reload();
	        		}
	        	}
	        	return true;
        }
    }

    int pendingIndex = -1;
    private int lastIndex = -1;
    
    /**
     * Switches between two link policies in handleUrl: false keeps ordinary links in the WebView
     * and sends sms links through buildAndStartIntent; true sends every link UrlChecker does not
     * keep in the WebView to an external app, sms links included.
     */
    private boolean useExternalHandler = false;

    /**
     * The last non-blank URL that started loading; refresh and the error dialog reload it, and
     * showConnectionError compares failures against it.
     */
    private String currentUrl;
    /**
     * True from onPageStarted until onPageFinished.
     */
    private boolean pageLoading = false;
    
	/**
	 * True only between onResume and onPause; the error dialog is shown only while it holds.
	 */
	private boolean resumed;

    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through reflection, then stops cookie syncing until onResume restarts
        // it.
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
        // Reverses onPause in the same order: WebView first, then cookie syncing.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    /**
     * Loads the content banner ad when ads are loaded after a delay.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdConfig.AdPlacement adSlot = AdConfig.AdPlacement.CONTENT;
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, adSlot);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; a missing method or a
     * failed call is swallowed, and a null webView is skipped.
     */
    private void invokeWebViewMethod(String name) {
    	if (webView != null) {
	    	try {
	    		Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
    	}
    }

    final class ChromeClient extends WebChromeClient{
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
        	    long currentQuota, long estimatedSize,
        	    long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Every quota request is granted twice the estimated size, e.g. an estimate of 5 MB
            // gives a 10 MB quota; the current quota and usage totals are ignored.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Check whether the location permissions have been granted
                if (ContextCompat.checkSelfPermission(Html122684.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(Html122684.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Location permissions have not been granted.

                    // Store callback and origin for use when handling permission request response
                    geoCallback = callback;
                    // Any earlier pending request is overwritten, so only the latest prompt is
                    // answered by the permission result.
                    geoOrigin = origin;

                    // Check to determine if permissions rationale is required to determine if displaying
                    // system permissions dialog
                    boolean showRationale =
                            ActivityCompat.shouldShowRequestPermissionRationale( Html122684.this, Manifest.permission.ACCESS_FINE_LOCATION ) ||
                                    ActivityCompat.shouldShowRequestPermissionRationale( Html122684.this, Manifest.permission.ACCESS_COARSE_LOCATION );

                    // Returning here leaves the callback pending until onRequestPermissionsResult;
                    // falling through would grant location before the user answers.
                    if (!showRationale) {
                        // No rationale needed, request the permissions directly.
                        // The result of the permissions request is handled by a callback in onRequestPermissionsResult
                        ActivityCompat.requestPermissions(Html122684.this, locationPermissions, 1);
                        return;
                    } else {
                        // Dialog suggesting user grant the location permissions is required.
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                // Buttons other than positive and negative do nothing.
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Permissions denied by user, let geolocation callback continue and exit.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permissions, the result of the permissions request is handled by a callback in onRequestPermissionsResult
                                        ActivityCompat.requestPermissions(Html122684.this, locationPermissions, 1);
                                        return;
                                }
                            }
                        };

                        // Show dialog to request permissions for location
                        String message = getString(R.string.location_permission_request);
                        new android.support.v7.app.AlertDialog.Builder(Html122684.this)
                                .setMessage( message )
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        // Permissions denied by user, let geolocation callback continue and exit.
                                        geoCallback.invoke(geoOrigin, false, false);
                                    }
                                })
                                .create()
                                .show();
                        // The callback stays pending until a dialog button, cancellation or the
                        // permission result answers it.
                        return;
                    }
                }
                // Location permissions have been granted, continue with callback.
                callback.invoke( origin, true, false );
            }
            else {
                // With geolocation disabled, every page request is denied and the denial is not
                // retained.
                callback.invoke(origin, false, false);
            }
        }
    }
    
    final class PageClient extends WebViewClient{

    	/**
    	 * The URL most recently handled or launched; it starts empty and is the target used when a
    	 * navigation to about:blank is intercepted.
    	 */
    	String lastUrl = "";

    	@TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The WebView cannot be used after its render process is gone, so it is destroyed and
            // cleared; returning true reports the loss as handled, so the app keeps running.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void showConnectionError(final WebView view, String failedUrl) {
            boolean showError = false;
            // Only a failure of the main page, the URL matching currentUrl, replaces the content
            // with about:blank; failures of other resources are ignored.
            if (currentUrl != null && currentUrl.equals(failedUrl)) {
                view.loadUrl("about:blank");
                showError = true;
            }
            if (showError) {
                // When the activity is paused or finishing, the page is left blank and no dialog
                // is shown.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122684.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    DialogInterface.OnClickListener reloadListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry works because onPageStarted never records about:blank, so
                            // currentUrl still holds the failed page.
                            if (Html122684.this.currentUrl != null) {
                                view.loadUrl( Html122684.this.currentUrl );
                            }
                        }
                    };
                    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    builder.setPositiveButton("Retry", reloadListener);
                    builder.setNegativeButton("Cancel", cancelListener);
                    builder.create().show();
                }
            }
        }

        /**
         * about:blank is skipped so that currentUrl keeps the real page during error handling.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }

        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
            	android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are flushed after every finished page.
            CookieSyncManager.getInstance().sync();
            // Clears the whole back stack once a blank page finishes, so the back key cannot
            // return to it or to the pages before it.
            if (url.equals("about:blank")) {
            	view.clearHistory();
            }
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older callback receives the failing URL directly.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This callback also fires for page resources, which showConnectionError filters by
            // comparing against currentUrl.
            showConnectionError(view, request.getUrl().toString());
        }


        @Override
        public void onLoadResource (WebView view, String url) {
        }

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
         * Processes URLs to handle specially by passing to appropriate Activity according
         * to rules.
         * @param uri Uri for the URL
         * @return True if URL handling request should be stopped
         */
		private boolean handleUrl(WebView view, Uri uri) {
            // Returns true when the WebView must not load the URI and false to let it load. Checks
            // run in order: internal links, then the special schemes, then the useExternalHandler
            // policy.
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // Internal links are always consumed, with a toast if IntentHelper cannot open them.
            if (UrlChecker.isAppLink(uri)) {
				if (! IntentHelper.openAppLink(Html122684.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)),
	        				Toast.LENGTH_SHORT).show();
				}
        		lastUrl = uri.toString();
        		return true;
        	}

            if ("tel".equals( scheme )) {
                Uri extractedUri = UrlChecker.toDialUri(uri);
                // Dial links are extracted by UrlChecker, passed through IntentFactory.prepareUri,
                // and opened with ACTION_DIAL rather than a direct call.
                Uri telUri = IntentFactory.prepareUri(extractedUri, 5432);
                launchIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            }
            else if (!useExternalHandler &&
                    ("sms".equals( scheme ) || "smsto".equals( scheme ) )) {
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                // The sms branch runs only while useExternalHandler is false; otherwise sms links
                // fall through to the external handler.
                buildAndStartIntent(smsUri, scheme);
            	return true;
            }
            else if ("mailto".equals( scheme )) {
                Uri mailtoUri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, mailtoUri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals( scheme )) {
                Uri geoUri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals( scheme )) {
                Uri marketUri = IntentFactory.prepareUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals( scheme )) {
                Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (useExternalHandler) {
        		String extHanderUrl = null;
        		Uri externalUri = null;
	        	try {
	        		// URLs that UrlChecker keeps in the WebView are recorded and loaded normally.
	        		if (UrlChecker.isWebUrl(uri)) {
	        			lastUrl = urlString;
	        			// Keep this URL in the WebView
	        			return false;
	        		}
        			externalUri = IntentFactory.toExternalUri(uri);
        			extHanderUrl = externalUri.toString();
	        		try {
        				IntentHelper.openUrl(view.getContext(), extHanderUrl);
	        		}
	        		catch (ActivityNotFoundException e) {
	        			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	        		}
	        		lastUrl = extHanderUrl;
	        		// If URL is launched by an external app, do not use WebView to open URL
	        		return true;
	        	}
	        	catch (Exception e) {
	        		if (UrlChecker.isWebUrl(uri)) {
	        			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))),
	        				Toast.LENGTH_SHORT).show();
	        			lastUrl = urlString;
	        		}
	        		else if (externalUri != null) {
	        			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(externalUri)),
		        				Toast.LENGTH_SHORT).show();
	        			lastUrl = extHanderUrl;
	        		}
	        		else {
	        			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)),
		        				Toast.LENGTH_SHORT).show();
	        			lastUrl = urlString;
	        		}
	        		return true;
	        	}
            }
            else {
            	// Only this exact asset URL is let through; other asset paths fall to the general
            	// branch below.
            	if ("file:///android_asset/webkit/".equals(urlString)) {
	                    	/** Let the WebView load this asset URL itself */
	                    	return false;
    	        }
            	else if ("about:blank".equalsIgnoreCase(urlString)) {
            		// Return to the last URL instead of showing the blank page.
            		boolean shouldHandle = false;
            		// A blank-page navigation is redirected using lastUrl: after a tel link, for
            		// example, lastUrl is the tel URI, so it is handled again instead of showing a
            		// blank page.
            		Uri lastUri = Uri.parse(lastUrl);
    	            if (lastUri != null) {
    	            	String lastScheme = lastUri.getScheme();
    	            	if ("mivorio".equals(lastScheme) ||
       	            			"tel".equals(lastScheme) ||
       	            			"mailto".equals(lastScheme) ||
       	            			"geo".equals(lastScheme) ||
       	            			"market".equals(lastScheme) ||
       	            			"vnd.youtube".equals(lastScheme) ||
       	            			"sms".equals(lastScheme) ||
       	            			"smsto".equals(lastScheme)) {
    	            		shouldHandle = true;
    	            	}
                	}
                	if (shouldHandle) {
                		// Scheme URLs are handled again instead of being loaded in the WebView
                		handleUrl(view, lastUri);
                	}
                	else {
                		// Any other previous URL is reloaded in the WebView, so the blank page
                		// never loads.
                		view.loadUrl(lastUrl);
                	}
                	return true;
                }
                else {
                	// Ordinary links are recorded and loaded by the WebView.
                	lastUrl = urlString;
                	return false;
                }
            }
        }

        /**
         * Records the URI in lastUrl before trying, so even a failed launch is remembered; a
         * resource id of 0 suppresses the toast. handleUrl ignores the boolean result.
         */
        private boolean launchIntent(String intentAction, Uri intentUri, int errorCaseResId) {
            boolean success = false;
            lastUrl = intentUri.toString();
            try {
                Intent intent = new Intent( intentAction, intentUri );
                startActivity( intent );
                success = true;
            }
            catch (Exception e) {
                if (errorCaseResId != 0) {
                    Toast.makeText(getApplicationContext(), errorCaseResId, Toast.LENGTH_SHORT).show();
                }
            }
            return success;
        }

        /**
         * Like launchIntent, but IntentHelper.createIntent builds the intent from the URI and
         * scheme, and a failure always shows the generic toast.
         */
        private boolean buildAndStartIntent(Uri uri, String scheme) {
            boolean success = false;
            lastUrl = uri.toString();
            try {
                    Intent intent = IntentHelper.createIntent(uri, scheme);
                    startActivity( intent );
                    success = true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return success;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are blocked, and lastUrl is set to that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer callback: the request already carries a parsed Uri, so it goes straight to
            // handleUrl without the empty check.
            return handleUrl(view, request.getUrl());
        }
    }
}
