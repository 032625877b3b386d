/*
 * Shows web content in a WebView: a bundled asset page named by an intent extra, a saved state
 * after recreation, or a default URL from resources, and sends special links to other apps or the
 * browser. onCreate sets up the WebView first, and then two inner clients share the activity's
 * fields. NavigationClient sets currentUrl and loading as pages start and finish, and the refresh
 * menu item and the error dialog read both. ChromeClient keeps a pending geolocation answer in
 * geoCallback and geoOrigin until onRequestPermissionsResult settles it. The lifecycle hooks pause
 * and resume the WebView and cookie syncing, and the resumed flag decides whether the connection
 * error dialog may appear.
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

/**
 * Generic HTML view.
 */
public class Html122687 extends MivorioActivity
{
    /**
     * Both permissions are requested together under request code 1, and the page gets location
     * only when every entry comes back granted.
     */
    private static final String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION, 
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * One instance is shared by all instances of the activity; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static final MivorioActivity.ActivityHelper parentGate = new MivorioActivity.ActivityHelper();
    
    /**
     * Set only when the options menu is inflated and null before that, so every use checks it
     * first.
     */
    MenuItem refreshItem;
    /**
     * Several methods check this for null because onRenderProcessGone destroys the view and clears
     * the field.
     */
    WebView webView;
    
    /**
     * -1 means the session id has not been fetched yet; onCreate fills it in from StationNames.
     */
    int sessionId=-1;
    private int mode = -1;
    /**
     * True between onResume and onPause; the connection error dialog is only shown while it is
     * true.
     */
    private boolean resumed;
    /**
     * When true, links that UrlChecker does not treat as internal open in the external browser,
     * and sms links skip the scheme handler. It starts false and nothing in this class changes it.
     */
    private boolean openExternally = false;
    /**
     * Lets onCreateOptionsMenu show the refreshing state when the menu is built after a load has
     * already started.
     */
    private boolean loading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and ChromeClient denies every location
     * prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives four settings together: built-in zoom, zoom support, overview mode and wide
     * viewport.
     */
    private boolean zoomEnabled = true;
    /**
     * The last URL a page started loading, leaving out about:blank. Refresh uses it, and the error
     * dialog only reacts to failures of this exact URL.
     */
    private String currentUrl;
    /**
     * Holds the WebView's pending location answer while the system permission dialog is open;
     * onRequestPermissionsResult invokes it and clears it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected boolean isParentReachable() {
        return parentGate.isReachable(this, "material");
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
        return getString(R.string.Html122687_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Clients and settings are all applied before any loadUrl or restoreState, so the first page
     * already runs under them. The ad is loaded last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A new instance always starts at -1, so the id is fetched once per instance.
        if (sessionId == -1)
        {
            sessionId = StationNames.getThemeId(this);
        }

        setToolbarTitle(R.string.Html122687_activity_title);

        // The sync manager has to exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        //Inject the web chrome client
        webView.setWebChromeClient(new ChromeClient());
        // Turning this on only lets the page ask for location; ChromeClient still decides each
        // prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        //Inject the dialog navigation web browsing logic
        webView.setWebViewClient(new NavigationClient());

        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts may open new windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        
        //Enable HTML5 DB sql.
        webView.getSettings().setDatabaseEnabled(true);
        // HTML5 database files are kept under the app's private databases directory, built from
        // the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Both calls exist only from API 21. Compatibility mode lets some insecure content load
        // inside secure pages, and the WebView also accepts third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        //Only do this with Froyo
        if (Build.VERSION.SDK_INT > 7)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        
        //Enable zoom if set
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        //Let’s see if the viewed website requests a file download.
        webView.setDownloadListener(new DownloadListener() {
        @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                // The WebView does not save downloads itself. The URL and MIME type go to any app
                // that can view them, and the browser is the fallback when no app matches.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                //set the data and type. Get all the information from the DownloadManager.
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is missing, so a null value and an empty one
        // both fall through to the other branches.
        String navPage = "";
        // An extra page wins over saved state, and saved state wins over the default URL. So a
        // recreated activity that was started with the extra reloads that page instead of
        // restoring its history.
        Intent intent = getIntent();
        if (intent != null) {
            navPage = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }

        //If the user is looking to open a local asset page, it will be here.
        if (navPage != null && !navPage.equals("")) {
            String filePath = "file:///android_asset/Html122687";
            String url = filePath + navPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            //Rotation state or other state is returning.
            webView.restoreState(savedInstanceState);
        } else {
            //Just load the root url.
            webView.loadUrl(getString(R.string.Html122687_webview_content));
        }

        //ad config, placed at the end after everything else.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same call on the same layout.
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }
    
    /**
     * The WebView's history and state go into the bundle with the activity's own state, and
     * onCreate restores them when no navigation page extra is present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches both requestPermissions calls in ChromeClient. A result is only used here
        // while a callback and origin are pending; otherwise it goes to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allow = false;
            // An empty result array counts as a denial. Otherwise every entry must be granted, so
            // a granted fine permission with a denied coarse one gives allow false.
            if (grantResults.length > 0) {
                boolean granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                allow = granted;
            }
            // The last argument false tells the WebView not to keep the decision, so the next
            // prompt asks again.
            geoCallback.invoke(geoOrigin, allow, false);
            // Clearing both lets a later result with code 1 fall through to the superclass.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the refresh item.
     */
    protected final void showRefreshing()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Back moves through the WebView history first, and the activity handles the key only when
     * there is no earlier page.
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        // Handle the back button
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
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
        // The item is stored here, and a load already in progress is shown at once, since
        // onPageStarted may have run before the item existed.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
        {
            showRefreshing();
        }
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                {
                    // The page is reloaded from currentUrl rather than with reload(). After an
                    // error the WebView shows about:blank, and reload() would only reload that
                    // blank page.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                //Return after click.
                return true;
        }
            
        return super.onOptionsItemSelected(item);
    }

    /**
     * The WebView is paused by calling its method by name, cookie syncing stops, and resumed turns
     * false so no error dialog opens in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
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
    
	/**
	 * Mirrors onPause: the WebView resumes, cookie syncing restarts and error dialogs may be shown
	 * again.
	 */
	@Override
    public void onResume() {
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

    /**
     * Loads the content ad again into the same layout onCreate used, after the superclass's own
     * handling.
     */
    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// redraw ad
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}
    
    /**
     * Looks up a public no-argument WebView method by name and calls it. A null webView is
     * skipped, and a lookup, access or invocation failure is ignored.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                java.lang.reflect.Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException noMethod) {
            } catch (InvocationTargetException wrongMethod) {
            } catch (IllegalAccessException wrongMethod) {
            }
        }
    }
    
    /**
     * Answers the page's storage quota requests and geolocation prompts for the activity.
     */
    final class ChromeClient extends WebChromeClient {
        
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdator) {
            // Each time a page runs past its quota, the new quota is twice the estimate, so an
            // estimate of 5 MB grants 10 MB.
            quotaUpdator.updateQuota(estimatedSize * 2);
        }
        
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // There are three outcomes: the feature is off and the page is denied, both
            // permissions are already held and it is allowed, or the permissions are requested and
            // the answer waits.
            if (geolocationEnabled) {
                
                int accessFine = ContextCompat.checkSelfPermission(Html122687.this, Manifest.permission.ACCESS_FINE_LOCATION);
                int accessCoarse = ContextCompat.checkSelfPermission(Html122687.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                // Both permissions must be held. Holding only coarse location still goes through
                // the request path.
                if (accessFine == PackageManager.PERMISSION_GRANTED 
                        && accessCoarse == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                
                //Keep the callback until the permission request is answered.
                geoCallback = callback;
                geoOrigin = origin;

                // When neither permission needs an explanation, the system request is made right
                // away. Otherwise a message from location_permission_request is shown first; its
                // positive button makes the same request with code 1, while the negative button or
                // cancelling denies the page.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html122687.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(Html122687.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    
                    //No rationale needed, so just ask here
                    
                    ActivityCompat.requestPermissions(Html122687.this, 
                            locationPermissions, 1);
                
                } else {
                
                	String locationMessage = getString(R.string.location_permission_request);
                
                    //Show the rationale before asking again.
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html122687.this, 
                                            locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    
                    // One listener serves both buttons, and onClick tells them apart by which.
                    new android.support.v7.app.AlertDialog.Builder(Html122687.this)
                        .setMessage(locationMessage)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Records load state for the activity and decides for each link whether it loads in the
     * WebView or goes to another app.
     */
    final class NavigationClient extends WebViewClient {
        
        /**
         * The last URL handed to another app or allowed to load, used to retry after the WebView
         * lands on about:blank. It starts empty.
         */
        String lastUrl = "";

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the WebView the app has handled the lost renderer, so the app
            // process is not ended. The field becomes null, so later lifecycle and menu calls skip
            // the view.
            if (webView != null) {
                //Release the WebView whose render process is gone, without crashing the app.
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void showErrorDialog(final WebView view, String failingUrl) {
            // Only a failure of the page in currentUrl counts, so failed images or scripts at
            // other URLs are ignored. The page is swapped for about:blank, which onPageStarted
            // does not record, so currentUrl still holds the failed page for Retry.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // When paused or finishing, no dialog is shown, but the blank page is still
                // loaded, and the refresh item can later reload currentUrl.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder adBuilder = 
                        new android.support.v7.app.AlertDialog.Builder(Html122687.this);
                    adBuilder.setTitle("No Internet connection");
                    adBuilder.setMessage("Please check your connection and try again.");
                    adBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    adBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    adBuilder.create().show();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Leaving about:blank out keeps the error placeholder from replacing currentUrl.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            showRefreshing();
        }
        
        /** {@inheritDoc} */
        @Override
        public void onPageFinished(WebView  view, String url) {
            loading = false;
            if (refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flush changes to persistent storage
            CookieSyncManager.getInstance().sync();

            // All back history is cleared once the blank page finishes, so Back does not return to
            // the failed page or the blank one but leaves the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }
        
        /** {@inheritDoc} */
        @Override
        public void onLoadResource(WebView view, String url) {
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Pre-API-23 error callback; both overloads pass the failing URL to showErrorDialog.
            showErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        	int errorCode = error.getErrorCode();
            showErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /** {@inheritDoc} */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL cancels the load and is recorded in lastUrl.
            if (url != null && !url.equals(""))
            {
                return handleUrl(view, Uri.parse(url));
            }
            else
            {
                lastUrl = url;
                return true;
            }
        }
        
        /**
         * From API 24 this overload is called instead. In both, true means the WebView must not
         * load the URL itself.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * lastUrl is set before the attempt so an about:blank retry can send the link out again.
         * Any exception counts as failure and shows the given message, unless the id is 0.
         */
        private boolean openActivity(String action, Uri uri, int errorStringResId)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (errorStringResId != 0)
                {
                    Toast.makeText(getApplicationContext(), errorStringResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * The same pattern as openActivity, but the intent comes from IntentHelper for the given
         * scheme, and the generic no-app message is always shown on failure.
         */
        private boolean openWithScheme(Uri uri, String scheme)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e1)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Checks run in a fixed order: app links, tel, sms and smsto when not opening externally,
         * mailto, geo, market and vnd.youtube. Each goes to an app and is consumed with true, even
         * when no app was found. All other URLs reach the external or internal branch below.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String originalUriStr = uri.toString();

            if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122687.this, uri)) {
                    Toast.makeText(getApplicationContext(), 
                            getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), 
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The tel URI becomes a dial URI and opens with ACTION_DIAL, which fills in the
                // dialer without placing the call.
                openActivity(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            if (!openExternally &&
                    ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openWithScheme(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                openActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                openActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                openActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                openActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Internal URLs load in the WebView and everything else opens in the browser while the
            // WebView stays where it is. Any exception thrown while checking or converting still
            // consumes the load and shows a failure message.
            if (openExternally) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UrlChecker.isWebUrl(uri)) {
                        lastUrl = originalUriStr;
                        return false;
                    }

                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                        //Successfully handled.
                    } catch (ActivityNotFoundException e1) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    //Handled
                    return true;
                } catch (Exception e) {
                    // The message names the best URL available: the formatted original if it is
                    // internal, the converted URL if conversion succeeded, and otherwise the
                    // original.
                    if (UrlChecker.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(), 
                                getString(R.string.failed_to_open_url,
                                        UrlChecker.formatForDisplay(
                                                UrlChecker.getDisplayUrl(uri))), 
                                Toast.LENGTH_SHORT).show();
                        lastUrl = originalUriStr;
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), 
                                getString(R.string.failed_to_open_url, 
                                        UrlChecker.getDisplayUrl(externalUri)), 
                                Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), 
                                getString(R.string.failed_to_open_url, 
                                        UrlChecker.getDisplayUrl(uri)), 
                                Toast.LENGTH_SHORT).show();
                        lastUrl = originalUriStr;
                    }
                    return true;
                }
            }
            else
            {
                // This exact asset URL is passed to the WebView without updating lastUrl.
                if ("file:///android_asset/webkit/".equals(originalUriStr)) {
                    //Android seems to load an empty page from this
                    //file path on occasion
                    return false;
                }
                if ("about:blank".equalsIgnoreCase(originalUriStr)) {
                    //We seem to get this URL under some error conditions
                    //A missing resource seems to trigger this. Try
                    //to load the last URL again
                    Uri parsed = Uri.parse(lastUrl);
                    // If lastUrl holds one of the listed special schemes, for example a market
                    // link just handed to the store app, handleUrl sends it out again instead of
                    // loading it into the page. Any other lastUrl, such as an ordinary web page,
                    // is loaded again.
                    boolean usedParsed = false;
                    if (parsed != null) {
                        String parsedScheme = parsed.getScheme();
                        if ("mivorio".equals(parsedScheme) ||
                                "tel".equals(parsedScheme) ||
                                "mailto".equals(parsedScheme) ||
                                "geo".equals(parsedScheme) ||
                                "market".equals(parsedScheme) ||
                                "vnd.youtube".equals(parsedScheme) ||
                                "sms".equals(parsedScheme) ||
                                "smsto".equals(parsedScheme)) {
                            usedParsed = true;
                        }
                    }
                    if (usedParsed) {
                        //Handle the special case anyway
                        handleUrl(view, parsed);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
                //Not handled
                lastUrl = originalUriStr;
                // An ordinary link is recorded and the WebView loads it itself.
                return false;
            }
        }

    }
}
