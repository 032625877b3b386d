/*
 * Shows HTML content in a WebView inside an activity, loading a bundled asset page chosen by the
 * launching intent, saved WebView state, or a default URL from resources. PageClient watches every
 * navigation: handleUri hands phone, SMS, mail, map, store, video and external links to other apps
 * through intents and lets ordinary pages load in place. Load errors for the main page swap in a
 * blank page and offer a retry. ChromeClient answers geolocation prompts, asking for runtime
 * location permission when needed, and onRequestPermissionsResult finishes the WebView's callback.
 * The lifecycle methods pause and resume the WebView and cookie syncing, and keep the resumed flag
 * that gates error dialogs.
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
import android.support.v4.view.MenuItemCompat;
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

public class Html122950 extends MivorioActivity {
    /**
     * Set in onCreate and nulled by onRenderProcessGone after being destroyed, which is why
     * onSaveInstanceState, onOptionsItemSelected and invokeWebViewMethod check it for null.
     */
    WebView webView;
    /**
     * Found in onCreateOptionsMenu and null until the menu exists, which startRefreshing and
     * onPageFinished allow for.
     */
    MenuItem refreshItem;
    int selectedIndex = -1;
    private int previousIndex = -1;
    /**
     * URL of the last non-blank page that started loading; refresh and the error dialog's Retry
     * reload it, and handleLoadError compares failing URLs against it.
     */
    private String currentUrl;
    /**
     * Chooses between the two routing modes in handleUri: when true, non-web links are converted
     * and sent to a browser, and SMS links take that path too; when false, SMS links go through
     * openWithScheme.
     */
    private boolean externalHandling = false;
    /**
     * True between onPageStarted and onPageFinished, so a menu created mid-load can restore the
     * refresh state.
     */
    private boolean loading = false;
    /**
     * While false, every geolocation prompt is refused at once and location permission is never
     * requested.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all four zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
     */
    private boolean resumed;
    /**
     * Geolocation request waiting on the runtime permission result; set together with
     * pendingGeoOrigin and cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Both location permissions are requested together with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Handles WebView browser-level callbacks: database storage quota and geolocation prompts.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, so an estimated 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // Denies without retaining the answer, so the WebView asks again on the next
                // request.
                callback.invoke(origin, false, false);
                return;
            }

            // Both permissions must already be granted for the origin to be allowed immediately.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html122950.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html122950.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Saved so onRequestPermissionsResult or the dialog listeners can answer the
                // WebView later.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;

                // When neither permission needs a rationale the request goes out straight away;
                // otherwise the explanation text is shown first, and the request is made only if
                // the positive button is chosen.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html122950.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Html122950.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Html122950.this, locationPermissions, 1);
                } else {
                    String message = Html122950.this.getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html122950.this, locationPermissions, 1);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining must still invoke the callback, otherwise the page's
                                // location request is never answered.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                        }
                    };

                    DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing without choosing a button counts as a refusal.
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    // The same onClick listener is passed twice, and its switch on which separates
                    // the positive case from the negative one.
                    new android.support.v7.app.AlertDialog.Builder(Html122950.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, onClick)
                            .setNegativeButton(android.R.string.cancel, onClick)
                            .setOnCancelListener(onCancel)
                            .create().show();
                }
            }
        }
    }

    /**
     * Routes WebView navigation and reports page load progress and errors back to the activity.
     */
    final class PageClient extends WebViewClient {
        /**
         * Last URL routed through handleUri or the intent helpers; when about:blank is requested,
         * handleUri uses it to redo the previous navigation.
         */
        String lastUrl = "";


        @Override
        public boolean onRenderProcessGone(WebView view,
                                           RenderProcessGoneDetail detail)
        {
            // The crashed WebView cannot be reused, so it is destroyed and the field nulled;
            // returning true tells the system the app handled the loss.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }


        private void handleLoadError(final WebView view, String url) {
            // Only failures of the main page matter: an image that fails on a page has a different
            // URL from currentUrl and is ignored.
            if (currentUrl == null || !currentUrl.equals(url))
                return;

            // The error page is replaced with a blank one; onPageStarted skips about:blank, so
            // currentUrl still names the failed page for Retry.
            view.loadUrl("about:blank");

            // No dialog is built when the activity is paused or finishing.
            if (!resumed || isFinishing())
                return;

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122950.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (currentUrl != null) {
                        // Retry reloads the failed page recorded in currentUrl.
                        view.loadUrl(currentUrl);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;

            // Applies MenuItemCompat.collapseActionView to the refresh item, pairing with the
            // MenuItemCompat.expandActionView call in startRefreshing; skipped until the menu exists.
            if (refreshItem != null)
                MenuItemCompat.collapseActionView(refreshItem);

            // Persists cookies after each page; CookieSyncManager was created in onCreate before
            // any load.
            CookieSyncManager.getInstance().sync();

            // Once the blank error page has loaded, history is cleared so Back does not step onto
            // the blank page or the failed one.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl on the real page across the error swap.
            if (!url.equals("about:blank"))
                currentUrl = url;

            loading = true;
            startRefreshing();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            error.getErrorCode();
            // Same handling as the older callback, using the request's URL.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed; returning true stops the WebView from loading
            // anything.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }
            else
                return handleUri(view, Uri.parse(url));
        }


        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return handleUri(view, request.getUrl());
        }

        /**
         * Records the URI in lastUrl before starting the activity, so a following about:blank can
         * repeat it. On failure it shows a toast unless resourceId is 0, and returns false.
         */
        private boolean launchIntent(String action, Uri uri, int resourceId){
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch(Exception ex) {
                if (resourceId != 0)
                    Toast.makeText(getApplicationContext(), resourceId, Toast.LENGTH_SHORT).show();

                return false;
            }
        }

        /**
         * Like launchIntent, but builds the intent with IntentHelper.createIntent from the URI and
         * its scheme, and always shows a toast on failure.
         */
        private boolean openWithScheme(Uri uri, String scheme){
            lastUrl = uri.toString();

            try{
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);

                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the navigation was handled here and the WebView must not load it,
         * false to let the WebView load it. Checks run in a fixed order: external links, tel, SMS
         * when externalHandling is off, mailto, geo, market and vnd.youtube, then the
         * externalHandling branch, then special WebView URLs, and finally ordinary loading.
         */
        private boolean handleUri(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // External links never load in the WebView, even when no app can open them; the toast
            // reports that failure.
            if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122950.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UrlChecker.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            if("tel".equals(scheme)){
                // Phone links always go to the dialer whatever externalHandling is, and the number
                // is taken from the URI before conversion.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }

            if(!externalHandling){
                if("sms".equals(scheme) || "smsto".equals(scheme)){
                    openWithScheme(IntentFactory.prepareUri(uri, 5432), scheme);
                    return true;
                }
            }

            if("mailto".equals(scheme)){
                launchIntent(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }

            if("geo".equals(scheme)){
                launchIntent(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            if("market".equals(scheme)){
                launchIntent(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            if("vnd.youtube".equals(scheme)){
                launchIntent(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // In this mode web URLs load in place, and anything else is converted with
            // IntentFactory.toExternalUri and sent to the browser.
            if (externalHandling) {
                // Choose an action based on the URI
                if (UrlChecker.isWebUrl(uri)) {
                    lastUrl = uriString;
                    return false;
                }

                Uri intentUri = null;
                String intentUrl = null;
                try {
                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();
                    try {
                        // A missing browser gives only a toast, and the link still counts as
                        // handled.
                        IntentHelper.openUrl(view.getContext(), intentUrl);
                    } catch (android.content.ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = intentUrl;
                    return true;
                } catch (Exception e) {
                    if (UrlChecker.isWebUrl(uri)) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT).show();

                        lastUrl = uriString;
                    } else if (intentUri != null) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UrlChecker.getDisplayUrl(intentUri)),
                                Toast.LENGTH_SHORT).show();

                        lastUrl = intentUrl;
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UrlChecker.getDisplayUrl(uri)),
                                Toast.LENGTH_SHORT).show();

                        lastUrl = uriString;
                    }
                }

                return true;
            }

            // Lets the WebView load this asset directory URL itself.
            if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            }

            // A blank navigation replays lastUrl. Schemes that were sent to other apps go back
            // through handleUri, and anything else is loaded directly. For example, after a mailto
            // link lastUrl holds that mailto URI, so the email intent is launched again instead of
            // the WebView loading it.
            if ("about:blank".equalsIgnoreCase(uriString)) {
                Uri lastUri = Uri.parse(lastUrl);
                String lastScheme = lastUri == null ? null : lastUri.getScheme();
                boolean retry = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||
                        "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
                        "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                        "sms".equals(lastScheme) || "smsto".equals(lastScheme);

                if (retry)
                    handleUri(view, lastUri);
                else
                    view.loadUrl(lastUrl);

                return true;
            }

            // Everything else is an ordinary page: it is remembered and the WebView loads it.
            lastUrl = uriString;
            return false;
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static activityHelper.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122950_activity_title);
    }

    @Override
    protected void setContentView(){
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html122950_activity_title);

        // Must exist before onPageFinished, onPause or onResume call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // Clients are attached before any load, so the very first navigation is already routed
        // through PageClient.
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageClient());

        Intent intent = getIntent();
        String pagePath = "";
        if (intent != null) {
            // Relative asset path of the page to show; null if the extra is absent.
            pagePath = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database path under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES
                .LOLLIPOP) {
            // Mixed content in compatibility mode and third-party cookies are set only on Lollipop
            // and later, where these settings exist.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom works without on-screen buttons; overview mode and wide viewport follow the
        // same flag, so pages fit the screen when zoom is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url,
                                        String userAgent, final String contentDisposition, final String mimetype, long
                                                contentLenght) {
                // Downloads go to an app that can view the URL with its MIME type; if none is
                // installed, the URL opens in a browser.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Load source in priority order: a page path from the intent, then saved WebView state,
        // then the default URL resource. For example, a path of /index.html is appended to the
        // asset prefix, giving Html122950/index.html under the asset root.
        String urlString = pagePath != null && !pagePath.equals("") ?
                "file:///android_asset/Html122950" + pagePath
                        : null;

        if (urlString != null) {
            webView.loadUrl(urlString);
        } else if (savedInstanceState != null){
            webView.restoreState(savedInstanceState);
        } else{
            webView.loadUrl(getString(R.string.Html122950_webview_content));
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (webView != null) {
            // Saves the back and forward history, so onCreate can restore it when no page path is
            // given.
            webView.saveState(bundle);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other requests, or arriving with no pending geolocation prompt, go to the
        // superclass.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Allowed only if results exist and every one is granted: {GRANTED, DENIED} gives false,
        // and so does an empty array, as when the request is interrupted.
        boolean allowed = true;
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }
        } else {
            allowed = false;
        }

        pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
        // Cleared so the same callback is never answered twice.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    /**
     * Called from onPageStarted and onCreateOptionsMenu; applies MenuItemCompat.expandActionView to
     * the refresh item once the menu exists.
     */
    final protected void startRefreshing()
    {
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's history first, and leaves the activity only when there is
        // nothing to go back to.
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
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // The menu may appear after a page started loading, so the current loading state is
        // applied right away.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading)
            startRefreshing();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId != R.id.refresh)
            return super.onOptionsItemSelected(item);

        // Loads currentUrl instead of calling reload(), because after an error the WebView holds
        // the blank page and reload would only repeat that.
        if (webView != null) {
            if (currentUrl != null) {
                webView.loadUrl(currentUrl);
            } else {
                webView.reload();
            }
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing; resumed turns false so load errors no longer open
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
        // Mirrors onPause: the WebView and cookie syncing restart, and error dialogs are allowed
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
        // Loads the content ad into the same layout used in onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Calls a public no-argument WebView method by name through reflection, which is how onPause
     * and onResume reach the WebView. Lookup and call failures are ignored, so the activity
     * lifecycle carries on.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // ignore
            } catch (NoSuchMethodException e) {
                // ignore
            }
        }
    }

    /**
     * Shared by every instance of this activity; isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
}
