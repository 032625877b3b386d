/*
 * Hosts one WebView screen that shows a bundled asset page or a configured start page. onCreate
 * sets up the WebView once, with JavaScript, storage, cookies, zoom and a download handler. Every
 * navigation request passes through HtmlWebViewClient.handleUrlScheme, which hands links accepted
 * by UrlChecker.isWebUrl and the tel, sms, mailto, geo, market and vnd.youtube schemes to other
 * apps through intents, and lets only the remaining URLs load in place. HtmlChromeClient turns the
 * page's geolocation prompts into runtime permission requests, parking the callback in geoCallback
 * and geoOrigin until onRequestPermissionsResult answers with request code 1. The client
 * callbacks, the refresh menu item and the error dialog share currentUrl, pageLoading and resumed.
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
 * A simple WebView screen controller.
 * 
 * HTTP URLs are opened with the system application which would normally
 * handle this type of URLs. Other URL schemes are forwarded to the system
 * as native intents.
 */
public class Html122689 extends MivorioActivity {

    /**
     * Last URL whose load started, never about:blank. Refresh, error detection and the Retry
     * button all reload this value.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause. The no-connection dialog is only shown while it is true.
     */
    private boolean resumed;
    
    /**
     * Set in onCreate and set to null by onRenderProcessGone, which is why several callers check
     * it for null.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so every loading-indicator update checks it first.
     */
    MenuItem refreshItem;
    int pendingRequestCode = -1;
    
    private int errorCode = -1;
    /**
     * Fixed at false here, so sms and smsto links go through launchIntentForUri, and the catch-all
     * externalLinks branch in handleUrlScheme is never taken.
     */
    private boolean externalLinks = false;
    /**
     * True from onPageStarted until onPageFinished. If the menu is built mid-load, this lets it
     * show the indicator straight away.
     */
    private boolean pageLoading = false;
    /**
     * While false, WebView geolocation is never switched on and every geolocation prompt is
     * answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all the zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    
    /**
     * Holds a pending geolocation prompt between the permission request and its result.
     * onRequestPermissionsResult only handles code 1 when both this and geoOrigin are non-null.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Fine and coarse location are always requested together, and both must be granted for the
     * page to receive location.
     */
    private static String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Static, so one helper is shared by every instance of this screen.
     */
    private static ActivityHelper sharedHelper = new ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

         @Override
         protected String getActivityTypeForAnalytics() {
     return "HTML Archive";
}

     
     protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122689_activity_title);
     }
         
     @Override
     protected boolean isToolbarEnabled() {
       return true;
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
     * The layout must contain webView1 and contentAdLayout, which onCreate looks up.
     */
    protected void setContentView() {
                    setContentView(R.layout.webview_main);
    }
     
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122689_activity_title);

        // Must run before CookieSyncManager.getInstance is called, which happens in onResume,
        // onPause and onPageFinished.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for example, package x.y gives
        // /data/data/x.y/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // On API 21 and later, mixed content is allowed in compatibility mode and third-party
        // cookies are accepted for this WebView only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // With zoomEnabled true, pinch zoom works while the on-screen buttons stay hidden, and
        // pages wider than the screen start fully zoomed out.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);        
        
       /* Use the DownloadListener interface to implement file download.
        * Add download listener with anonymous class.
        */
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {

                // The WebView never downloads files itself. The URL is offered to any app that
                // views this MIME type, and IntentHelper.openUrl is the fallback when none exists.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }

            }
        });

        // Figure out where to navigate ..
        String pageName = "";

        Intent i = getIntent();
        if (i != null) {
            pageName = i.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }

        // A null extra and an empty extra both mean that no page was requested.
        if (pageName != null && !pageName.equals("")) {
            String url = "file:///android_asset/Html122689".concat(pageName);
            webView.loadUrl(url);
        } else {
            // Restoring the saved back/forward state takes the place of loading the start page
            // from the string resource.
            if (savedInstanceState != null) {
                // Restore WebView state
                webView.restoreState(savedInstanceState);
            } else {
                // Build URL for the initial page                
                webView.loadUrl(getString(R.string.Html122689_webview_content));
            }
        }
        
       // The same ad attachment is repeated in onDelayedAdLoad.
       AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Writes the WebView history into the bundle that onCreate restores when no page extra is
     * present.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save WebView state
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the code HtmlChromeClient uses. Other codes, or results with no pending
        // prompt, go to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // Check if the 'Access Location' permission has been granted.
            boolean granted = true;
            // An empty result array, as when the request is interrupted, counts as denied. A
            // single denial among the two permissions also denies.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }

            // The false argument stops the WebView from remembering the decision. Clearing the
            // pending pair makes later results fall through to the superclass.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Called from onPageStarted, and from onCreateOptionsMenu when a load is already under way.
     */
    protected final void showLoadingIndicator() {        
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
    
    /**
     * Answers the page's storage-quota and geolocation requests on behalf of the screen.
     */
    final class HtmlChromeClient extends WebChromeClient {
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated need; for example, an estimate of 5 MB gives a quota of
            // 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
        
        /**
         * Denies when geolocation is off and grants at once when both permissions are held.
         * Otherwise it requests the permissions, showing a rationale dialog first when the system
         * asks for one.
         */
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Check if the 'Access Location' permission has been granted or refused
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html122689.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html122689.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                } 

                // Stored before the request because the answer arrives later, asynchronously, in
                // onRequestPermissionsResult.
                geoCallback = callback;
                geoOrigin = origin;
    
                // Request the permission directly unless a rationale should be shown first.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html122689.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html122689.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {                
                    // Uses request code 1, which onRequestPermissionsResult matches.
                    ActivityCompat.requestPermissions(Html122689.this, LOCATION_PERMISSIONS, 1);
                } else {
                    // Prompt the user why the permission is required.
                    String message = getString(R.string.location_permission_request);
                    // The positive button starts the permission request, and the negative button
                    // denies the page without asking the system.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int button) {
                                    switch (button) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Html122689.this, LOCATION_PERMISSIONS, 1);
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            geoCallback.invoke(geoOrigin, false, false);
                                            break;
                                    }
                                }
                        };

                        // Dismissing the dialog without a button, for example with Back, denies
                        // the prompt.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    geoCallback.invoke(geoOrigin, false, false);
                                }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122689.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener);
                        android.support.v7.app.AlertDialog alert = builder.create();
 
                        //Show the dialog
                        alert.show();
                }
            } else {
                // Denies without remembering, so the page may prompt again.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Routes every navigation through handleUrlScheme and tracks load progress, errors and the
     * last URL it handled.
     */
    final class HtmlWebViewClient extends WebViewClient {
        
        /**
         * Last URL that handleUrlScheme handled or launched. The about:blank branch uses it to
         * resume. It starts out empty.
         */
        String lastUrl = "";
         
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the system this screen handled the renderer loss, so the app is
            // not killed. The destroyed WebView is dropped from the field.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }            
            return true;
        }
        
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Only a failure of the main page, meaning the URL equal to currentUrl, triggers this.
         * Failures of subresources at other URLs are ignored.
         */
        private void handleLoadError(final WebView view, final String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                // Clear the WebView content to make sure there's no old content.
                view.loadUrl("about:blank");     

                // The dialog is skipped when the screen is paused or finishing, because it cannot
                // be shown properly then.
                if (resumed && !isFinishing()) {
                    // If the app is still being used, we prompt the user to reload the page manually.
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122689.this);

                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                // currentUrl still holds the failed URL, because onPageStarted
                                // ignores the about:blank load that just cleared the page.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    android.support.v7.app.AlertDialog alert = builder.create();
                    alert.show();
                }  
            }
		}
        
        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both the older and the newer error callbacks send the failing URL to
            // handleLoadError.
            handleLoadError(view, failingUrl);                
        }
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {    
            int errorCode = error.getErrorCode();            
            
            // Deal with the error as usual
            handleLoadError(view, request.getUrl().toString());
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed and never loaded.
            if (url == null || url.equals("")) {
                // An empty URL is ignored.
                lastUrl = url;
                return true;
            }
            
            // If returning 'true', the current WebView instance will not load the
            // url. Returning 'false' results in the url being loaded by the 
            // WebView.

            return handleUrlScheme(view, Uri.parse(url));
        }
        
        @Override
        public void onLoadResource(WebView view, String url) {}
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload uses the same routing as the string one.
            return handleUrlScheme(view, request.getUrl());
        }
        
        /**
         * Records the URI as lastUrl before trying the launch. Any exception shows the given
         * message unless the id is 0. Callers ignore the returned flag.
         */
        private boolean launchExternalIntent(String action, Uri uri, int errorMsgResId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMsgResId != 0) {
                    Toast.makeText(getApplicationContext(), errorMsgResId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
        
        /**
         * The intent is built by IntentHelper.createIntent from the URI and its scheme. A failure
         * always shows the generic no-app message.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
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
         * Returns true when the WebView must not load the URL because it was launched elsewhere,
         * swallowed or re-dispatched, and false to load it in place. The checks run in order, and
         * the first match wins.
         */
        private boolean handleUrlScheme(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // These URLs never load inside the WebView. The navigation is consumed even when no
            // app opens it, and only a message is shown.
            if (UrlChecker.isWebUrl(uri)) {
                // Try to start the native 'Browser' / 'Intent Resolver'.
                if (!IntentHelper.openAppLink(Html122689.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();            
                }
                
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Create and start an implicit intent that handles the URL scheme.
                // Specifically, allow "tel" links to be dialed.
                launchExternalIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Only for internal links i.e. when "externalLinks == false".
                launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinks) {
                Uri newUri = null;
                String newUrl = null;
                try {
                    if (UrlChecker.isWebUrl(uri)) {                        
                        lastUrl = url;
                        return false;
                    }

                    newUri = IntentFactory.toExternalUri(uri);
                    newUrl = newUri.toString();
                
                    try {
                        IntentHelper.openUrl(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = newUrl;
                    return true;
                 } catch (Exception e) {                     
                     // The failure message describes the intent URI after sanitizing it, or the
                     // converted URI if conversion succeeded, or else the original.
                     if (UrlChecker.isWebUrl(uri)) {                         
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT).show();

                        lastUrl = url;
                     } else if (newUri != null) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(newUri)),
                                Toast.LENGTH_SHORT).show();
                    
                        lastUrl = newUrl;
                     } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)),
                                Toast.LENGTH_SHORT).show();
                    
                        lastUrl = url;
                     }
                 }
                return true;
            }

            // This exact asset URL is always loaded in place.
            if ("file:///android_asset/webkit/".equals(url)) {
            	return false;
        	}
        	
            // The blank page comes from handleLoadError or from returning after an app launch. It
            // is replaced by re-handling lastUrl: a listed scheme is relaunched through
            // handleUrlScheme, so a lastUrl of tel:123 reopens the dialer, and any other URL is
            // reloaded in the WebView.
            if ("about:blank".equalsIgnoreCase(url)) {
                // Check to see the last time we saved a scheme, in case we've come back from loading an app-specific WebView.
                Uri lastUri = Uri.parse(lastUrl);
                boolean isAppScheme = false;
                
                if (lastUri != null) {
                    String lastAppScheme = lastUri.getScheme();

                    if ("mivorio".equals(lastAppScheme) || "tel".equals(lastAppScheme) || "mailto".equals(lastAppScheme) || "geo".equals(lastAppScheme) || "market".equals(lastAppScheme) || "vnd.youtube".equals(lastAppScheme) || "sms".equals(lastAppScheme) || "smsto".equals(lastAppScheme)) {
                        isAppScheme = true;
                    }
                }

                if (isAppScheme) {
                    handleUrlScheme(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                // Every unmatched URL loads in the WebView and becomes the new lastUrl.
                lastUrl = url;
                return false;
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that refresh and Retry keep targeting the real page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            showLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Cookies are flushed to storage after every finished page.
            CookieSyncManager.getInstance().sync();
            
            // Clearing the history once the blank page finishes means onKeyDown's goBack cannot
            // return to the blank page or to pages before it.
            if (url.equals("about:blank")) {
            	view.clearHistory();
        	}
        }
    }

    /**
     * Back walks the WebView history first. The activity only handles Back when no earlier page
     * exists.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Special handling of the Back key to maintain WebView back
        // navigation rather than back function of the App.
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
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the page callbacks can update it. A load already under way shows its
        // indicator immediately.
        refreshItem = menu.findItem(R.id.refresh);
        
        if (pageLoading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Loading currentUrl instead of calling reload() retries the failed page after an error
        // blanked the view. reload() is only used before any page has started.
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
            
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Inform the WebView that we have been paused.
        invokeWebViewMethod("onPause");
        
        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
        // Cleared after pausing so that handleLoadError shows no dialog while the screen is
        // hidden.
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
        
        // Inform the WebView that we have been resumed.
        invokeWebViewMethod("onResume");
        
        CookieSyncManager.getInstance().startSync();
        // Set last, once the WebView and cookie syncing are running again.
        resumed = true;
    }

     @Override
     public void onBackPressed() {
        super.onBackPressed();
     }

     @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        // Repeats the ad attachment from onCreate on the same layout.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method or a
     * failed call is silently ignored, and nothing happens when webView is null.
     */
    private void invokeWebViewMethod(final String methodName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);

                if (m != null) {
                    m.invoke(webView);
                }
            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            }
        }
    }
}
