/*
 * Shows a web page in a WebView inside an activity and decides, link by link, whether a page stays
 * in the view or goes to another app. onCreate sets up the view and picks the start page from an
 * intent extra, saved state or a string resource. PageViewClient tracks the current URL and
 * loading state, sends each navigation through handleUrl, and replaces a failed main page with
 * about:blank plus a retry dialog. ChromeViewClient answers location prompts, keeping the WebView
 * callback in fields until onRequestPermissionsResult delivers the user's answer. The lifecycle
 * methods pause and resume the view and cookie syncing, and keep the resumed flag that decides
 * whether the error dialog may appear.
 */
package com.mivorio.dev661033.app734710;

import android.Manifest;
import android.annotation.TargetApi;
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

/**
 * Html122613 Activity, used to
 * display HTML pages from a URL (use file:///android_asset/ to display pages in the /assets folder)
 */

public class Html122613 extends MivorioActivity {
    /**
     * Both location permissions are always requested together, with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * -1 means not yet resolved; onCreate fills it only while it still holds -1.
     */
    int sessionId = -1;
    /**
     * Last page URL that started loading other than about:blank. Refresh and the retry dialog
     * reload it, because after a failure the view itself shows the blank page.
     */
    private String currentUrl;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem;
    /**
     * onRenderProcessGone sets this to null after destroying the view.
     */
    WebView webView;
    private int requestCode = -1;
    private boolean externalAppLinks = false;
    /**
     * True from onPageStarted until onPageFinished. It lets a menu that is created mid-load show
     * the refresh indicator at once.
     */
    private boolean pageLoading = false;
    /**
     * When false, ChromeViewClient denies every location prompt and the WebView setting is left
     * unchanged.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Set in onResume and cleared in onPause. handleLoadFailure shows its dialog only while it is
     * true.
     */
    private boolean resumed;
    /**
     * Holds a pending location request while the system permission dialog is open. It is cleared
     * once the result has been passed back.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String [] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean isToolbarEnabled(){ return true; }

    @Override
    protected boolean isDetailActivity(){ return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Html122613_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once; a value already resolved is kept.
        if(sessionId==-1)
            sessionId = StationNames.getThemeId(this);

        setToolbarTitle(R.string.Html122613_activity_title);
        // The cookie sync manager must exist before onPause, onResume and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeViewClient());
        if(geolocationEnabled){
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, e.g. package "p" gives /data/data/p/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookies are set only on API 21 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        }
        if(Build.VERSION.SDK_INT>7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom works when enabled, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to whatever app handles the URL and MIME type. If none can, the URL
        // opens in a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeTypes, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setDataAndType(uri, mimeTypes);
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(),url);
                }
            }
        });

        // Start page order: a page named in the intent extra first, then saved history, then the
        // default URL from resources.
        String pageName = "";
        Intent settingsIntent = getIntent();
        if (settingsIntent != null) {
            pageName = settingsIntent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        if(pageName!=null && !pageName.equals("")){
            pageName = "file:///android_asset/Html122613" + pageName;
            webView.loadUrl(pageName);
        }else if (savedInstanceState != null){
                // Restores the WebView's back/forward list and page only when no explicit page was
                // requested.
                webView.restoreState(savedInstanceState);
        }else{
            webView.loadUrl(getString(R.string.Html122613_webview_content));
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only the request code used by the geolocation prompt, and only while a prompt is
        // pending; any other result goes to the superclass.
        if(requestCode == 1 && locationCallback !=null && locationOrigin!=null){
            // An empty result counts as not granted
            boolean allAllowed = grantResults.length > 0;
            if(grantResults.length>0){
                for(int r : grantResults){
                    if(r!= PackageManager.PERMISSION_GRANTED){
                        allAllowed = false;
                        break;
                    }
                }

            }

            locationCallback.invoke(locationOrigin,allAllowed,false);

            // Cleared so a later, unrelated result with code 1 cannot invoke a callback that has
            // already been answered.
            locationCallback = null;
            locationOrigin = null;
        }
        else{
            super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }

    /**
     * Answers storage-quota and location requests from page scripts.
     */
    final class ChromeViewClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url,
                                            String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 4 MB gives an 8 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if(geolocationEnabled) {

                    // If both permissions are already held, the origin is granted at once without
                    // asking the user.
                    if (ActivityCompat.checkSelfPermission(Html122613.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(Html122613.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        callback.invoke(origin, true, false);

                    } else {
                        // Kept in fields because the answer arrives later, in
                        // onRequestPermissionsResult or in the dialog listeners below.
                        locationCallback = callback;
                        locationOrigin = origin;
                        // When the system says a rationale should be shown, a dialog with the
                        // location message comes first. Its positive choice asks the system, and
                        // its negative choice or cancel refuses the origin.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(Html122613.this,
                                Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html122613.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            String message = getString(R.string.location_permission_request);
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch(which){
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Html122613.this,
                                                    locationPermissions,
                                                    1);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            locationCallback.invoke(locationOrigin, false, false);
                                            break;
                                    }

                                }
                            };
                            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    locationCallback.invoke(locationOrigin,false,false);
                                }};
                            new android.support.v7.app.AlertDialog.Builder(Html122613.this)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok, listener)
                                    .setNegativeButton(android.R.string.cancel, listener)
                                    .setOnCancelListener(cancelListener)
                                    .create()
                                    .show();
                        } else {
                            // No explanation needed, we can request the permission.
                            ActivityCompat.requestPermissions(Html122613.this,
                                    locationPermissions,
                                    1);
                        }
                    }

            }else {
                // With geolocation turned off, every origin is refused.
                callback.invoke(origin, false, false);
            }
        }

    }

    /**
     * Tracks page loading, handles load errors and decides where each navigated URL goes.
     */
    final class PageViewClient extends WebViewClient {
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Prevent the app from crashing and remove the broken webview.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
        private void handleLoadFailure(final WebView view, String url) {
            // Acts only when the failing URL is the main page. Errors for other resources on the
            // page are ignored.
            if (currentUrl!=null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                // A dialog is shown only while the activity is in the foreground and not
                // finishing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(
                            Html122613.this);
                    alertDialogBuilder.setTitle("No Internet connection");
                    alertDialogBuilder.setMessage("Please check your connection and try again.");
                    alertDialogBuilder.setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (currentUrl != null) {
                                        // Retry reloads the remembered page, not the blank page
                                        // now showing.
                                        view.loadUrl(currentUrl);
                                    }
                                }
                            });
                    alertDialogBuilder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialogBuilder.create().show();
                }
            }
        }
        /**
         * URL last routed by handleUrl or the external launchers. A navigation to about:blank uses
         * it to return to, or re-dispatch, the previous target.
         */
        String lastUrl = "";

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // Keeps about:blank out of currentUrl, so refresh and retry still point at the real
            // page after a failure.
            if(!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            showRefreshIndicator();
        }

        @Override
        public void onLoadResource(WebView view, String url){
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            pageLoading = false;
            if(refreshItem!=null){
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Pushes cookies to storage after each page load.
            CookieSyncManager.getInstance().sync();
            if(url.equals("about:blank")) {
                // Clears the whole back/forward list once the blank placeholder has loaded, so
                // Back does not step through the failed page.
                view.clearHistory();
            }
        }
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Older callback; both error callbacks share one handler.
            handleLoadFailure(view,failingUrl);
        }
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            Uri uri = request.getUrl();
            handleLoadFailure(view,uri.toString());
        }
        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
            return super.shouldInterceptRequest(view,url);
        }
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // A null or empty URL is swallowed: true means the WebView does not load it.
            if(url==null || url.equals("")){
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return this.handleUrl(view, uri);
        }
        /**
         * Newer callback taking a request; it routes the request URL through the same handleUrl.
         */
        @Override
        @TargetApi(android.os.Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view,
                                                WebResourceRequest request) {
            Uri uri = request.getUrl();
            return this.handleUrl(view, uri);

        }
        /**
         * Records the URI in lastUrl, then starts an activity for the given action. A failure
         * shows the given message, unless errorMsgId is 0, and returns false.
         */
        private boolean launchIntent(String intentString, Uri uri, int errorMsgId){
            lastUrl = uri.toString();
            try {

                Intent intent = new Intent(intentString, uri);
                Html122613.this.startActivity(intent);
                return true;

            }catch(Exception ex){
                if(errorMsgId!=0) {
                    Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                }

            }
            return false;
        }
        /**
         * Like launchIntent, but the intent is built by IntentHelper and every failure shows the
         * same generic message.
         */
        private boolean buildIntentAndLaunch(Uri uri, String scheme){
            lastUrl = uri.toString();
                try {
                    Intent intent = IntentHelper.createIntent(uri,scheme);
                    Html122613.this.startActivity(intent);
                }catch(Exception ex){
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    return false;
                }
            return true;

        }
        /**
         * Returns true when this code takes over the URL, and false to let the WebView load it.
         * Special schemes are checked in order before the about:blank fallback.
         */
        private boolean handleUrl(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            Uri showUri;

            // URLs the checker marks as external are always handed off; a toast shows the display
            // URL if nothing opened them.
            if(UrlChecker.isAppLink(uri)){
                if(!IntentHelper.openAppLink(Html122613.this,uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }else if("tel".equals(scheme)) {

                // Phone links open the dialer with the extracted number, not the full URL.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri),5432), R.string.dialer_not_available);
                return true;

            }else if(!externalAppLinks && ("sms".equals(scheme) || "smsto".equals(scheme))){
                buildIntentAndLaunch(IntentFactory.prepareUri(uri, 5432),scheme);
                return true;
            }else if("mailto".equals(scheme)){
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }else if("geo".equals(scheme)){
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }else if("market".equals(scheme)){
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }else if("vnd.youtube".equals(scheme)){
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }else if(externalAppLinks) {
                String fallback = null;
                Uri fallTo = null;
                try{
                    if(UrlChecker.isWebUrl(uri)){
                        lastUrl = url;
                        return false;
                    }
                    fallTo = IntentFactory.toExternalUri(uri);
                    fallback = fallTo.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(),fallback);
                    }catch(android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fallback;
                    return true;
                }catch(Exception ex) {
                    if(UrlChecker.isWebUrl(uri)){
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }else if(fallTo!=null){
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,UrlChecker.getDisplayUrl(fallTo)), Toast.LENGTH_SHORT).show();
                        lastUrl = fallback;
                    }else{
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }

                    return true;
                }
            }

                // This asset URL always loads in the WebView, and lastUrl is left unchanged.
                if("file:///android_asset/webkit/".equals(url)){
                return false;
            }
            // A blank-page navigation replays the previous target. Special schemes go back through
            // handleUrl, and anything else reloads lastUrl in the view.
            if("about:blank".equalsIgnoreCase(url)){
                showUri = Uri.parse(lastUrl);
                boolean shouldHandle = false;
                if(showUri!=null) {
                    String lastScheme = showUri.getScheme();
                    if ("mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme)) {
                        shouldHandle = true;
                    }
                }
                if(shouldHandle) {
                    this.handleUrl(view, showUri);
                }else{
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Ordinary URLs load in the WebView and become the replay target.
            lastUrl = url;
            return false;
        }
    }

    /**
     * Invokes a no-argument WebView method by name via reflection.
     */
    private void invokeWebViewMethod(String name) {
        // Any reflection failure is ignored, so a missing method makes this call do nothing.
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    protected final void showRefreshIndicator(){
        if(refreshItem!=null){
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history first and leaves the activity only when there is none.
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
    public boolean onCreateOptionsMenu(Menu menu){
        super.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // Covers a menu created after a load has already started.
        if(pageLoading) showRefreshIndicator();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == R.id.refresh) {
            if (webView != null) {
                // Loads currentUrl rather than reloading, since after a failure the view holds
                // about:blank.
                if(currentUrl!=null){
                    webView.loadUrl(currentUrl);
                }else {
                    webView.reload();
                }
            }
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing, then clears resumed so load failures stop showing
        // dialogs.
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

        // Mirrors onPause: resumes the WebView and cookie syncing, and sets resumed so error
        // dialogs may appear again.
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
        // Loads the content ad again into the same layout that onCreate used.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

}
