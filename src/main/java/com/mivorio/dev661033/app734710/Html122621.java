/*
 * Shows bundled HTML or a configured page in a WebView screen and decides, link by link, whether
 * the WebView loads a URL or another app opens it. onCreate configures the WebView and installs
 * two inner clients: PermissionChromeClient answers storage-quota and geolocation prompts, and
 * NavigationWebViewClient tracks page loads, offers a retry dialog on load errors and routes
 * special schemes to intents. The activity and both clients share currentUrl, isPageLoading,
 * refreshItem and the pending geolocation callback and origin. A geolocation prompt that needs a
 * runtime permission is therefore finished later, in onRequestPermissionsResult. Lifecycle
 * callbacks pause and resume the WebView and cookie syncing together.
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

public class Html122621 extends MivorioActivity {
    //region Fields
    WebView webView;
    /**
     * True from onPageStarted until onPageFinished, so a menu created in the middle of a load can
     * still call startRefreshAnimation.
     */
    private boolean isPageLoading = false;
    int defaultIndex = -1;
    private int lastIndex = -1;
    /**
     * Both permissions are requested together, and a prompt is allowed only when every entry in
     * the result is granted.
     */
    private static String[] locationPermissions = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Lets onRequestPermissionsResult tell a location request made here apart from requests that
     * go to the superclass.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * When false, sms and smsto links go to launchSchemeIntent and other ordinary URLs load in the
     * WebView. When true, sms falls through to the general branch and non-WebView URLs open in a
     * browser.
     */
    private boolean externalHandlingEnabled = false;
    /**
     * When false, WebView geolocation is not switched on and every geolocation prompt is denied at
     * once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport, so they always
     * change together.
     */
    private boolean zoomEnabled = true;
    /**
     * Last URL that started loading, never about:blank. Refresh reloads it, and load-error
     * handling compares the failing URL against it.
     */
    private String currentUrl;
    /**
     * Set only while a geolocation prompt waits on a permission request or rationale dialog, and
     * cleared once the permission result has answered it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    private static MivorioActivity.ActivityHelper reachabilityChecker = new MivorioActivity.ActivityHelper();
    MenuItem refreshItem;
    /**
     * True between onResume and onPause, so the error dialog is never shown to a screen that is
     * not in the foreground.
     */
    private boolean isResumed;
    //endregion

    //region Methods
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122621_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122621_activity_title);

        // The instance must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PermissionChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new NavigationWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, giving "/data/data/<package>/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        //Allow mixed content on 21+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only on API 21 and up: allow mixed HTTP/HTTPS content in compatibility mode and
            // accept third-party cookies for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        //Global settings for WebView
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Plugin state is set only on versions newer than ECLAIR_MR1.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons, while pinch zoom still follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are handed to any app that views this URL and MIME type. If none
                // exists, the URL goes to the browser instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    //No app found to open attachment, hand the URL to the browser instead.
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Load order: a page path from the intent wins, then the saved WebView state, then the
        // default content string.
        String uri = "";
        Intent intent = getIntent();
        if (intent != null) {
            uri = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        if (uri != null && !uri.equals("")) {
            uri = "file:///android_asset/Html122621" + uri;

            webView.loadUrl(uri);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Html122621_webview_content));
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad into the layout below the WebView. onDelayedAdLoad repeats the same
        // call.
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    private void invokeWebViewMethod(String name) {
        //WebView lifecycle methods are invoked by reflection.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e) {}
            catch (IllegalAccessException e) {}
            catch (InvocationTargetException e) {}
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (webView != null) {
            // Saves history only while the WebView exists. onCreate restores it when no page path
            // arrives with the intent.
            webView.saveState(savedState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        // Handles only a location request raised by a pending geolocation prompt. Any other result
        // goes to the superclass.
        if (requestCode == PERMISSION_REQUEST_CODE && pendingGeoCallback != null && pendingGeoOrigin != null) {
            //This request was triggered by location services
            boolean allPermissionsAllowed = true;
            // An empty result counts as denied, and one non-granted entry denies the prompt. For
            // example, [GRANTED, DENIED] gives false.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsAllowed = false;
                        break;
                    }
                }
            }
            else {
                allPermissionsAllowed = false;
            }
            // The last argument is false, so the decision is not retained. Clearing the pending
            // pair afterwards sends later results to the superclass.
            pendingGeoCallback.invoke(pendingGeoOrigin, allPermissionsAllowed, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permission, grantResults);
        }
    }

    protected final void startRefreshAnimation() {
        // Does nothing until the menu exists, which is why onCreateOptionsMenu calls this again if
        // a page is still loading.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history. With no history left, the default behaviour
        // applies.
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can reach the refresh item. It stays null until the menu is
        // inflated.
        refreshItem = menu.findItem(R.id.refresh);
        if (isPageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Prefers loadUrl on the last started URL. This also recovers from the
                    // about:blank page shown after a load error, which reload alone would keep.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                    else {
                        webView.reload();
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the WebView and stopping cookie sync mirror onResume, which restarts both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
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
        isResumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    final class PermissionChromeClient extends WebChromeClient {
        /**
         * The new quota is twice the estimate, so an estimatedSize of 5 MB gives 10 MB.
         * currentQuota and totalUsedQuota are not considered.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grant twice the estimated size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, the origin is denied at once and nothing is stored.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // If both location permissions are already held, the origin is allowed immediately and
            // the decision is not retained.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html122621.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html122621.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            //Request location permission
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // If either permission calls for a rationale, an explanatory dialog comes first.
            // Otherwise the permissions are requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html122621.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                     ActivityCompat.shouldShowRequestPermissionRationale(Html122621.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                //Permission was requested and denied without checking the 'Never ask again' checkbox
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    // The negative button denies the prompt. The positive button requests both
                    // permissions, and the answer then arrives in onRequestPermissionsResult.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html122621.this, locationPermissions, PERMISSION_REQUEST_CODE);
                            break;
                        }
                    }
                };
                // buttonHandler is passed in twice, so its switch on which alone decides the
                // outcome. Cancelling the dialog denies the prompt, just as the negative button
                // does.
                new android.support.v7.app.AlertDialog.Builder(Html122621.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, buttonHandler)
                        .setNegativeButton(android.R.string.cancel, buttonHandler)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        })
                        .create()
                        .show();
            }
            else {
                ActivityCompat.requestPermissions(Html122621.this, locationPermissions, PERMISSION_REQUEST_CODE);
            }
        }
    }

    final class NavigationWebViewClient extends WebViewClient {
        /**
         * Last URL that the override logic dealt with. When about:blank is requested,
         * handleUrlScheme reopens this URL.
         */
        String lastOverriddenUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The crashed WebView is destroyed and dropped. Returning true reports the crash as
            // handled, and later code checks webView for null before using it.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void handleLoadError(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Replaces the error page. Because onPageStarted skips about:blank, currentUrl
                // still holds the failed URL for Retry.
                view.loadUrl("about:blank");

                // The dialog is built only while the activity is in the foreground and not
                // finishing.
                if (isResumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122621.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        // Retry loads currentUrl again. If it fails again, this handler runs once
                        // more.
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
                    builder.create().show();
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is never recorded, so refresh and Retry still target the real page.
            if (!url.equals("about:blank")) {
                //Skip about:blank
                currentUrl = url;
            }
            isPageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            isPageLoading = false;
            // The refresh item is null-checked because a page can finish before the menu is
            // created.
            if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            // Cookies are flushed after every finished page, including about:blank.
            CookieSyncManager.getInstance().sync();

            // Clearing history after the blank page empties the back list, so the back key then
            // falls through to the activity's default handling.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The old and new error callbacks both funnel into handleLoadError, which filters by
            // URL.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and reported as handled, so the WebView loads
            // nothing.
            if (url == null || url.equals("")) {
                //Enforce that there is a URI specified.
                lastOverriddenUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrlScheme(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24 variant passes the request URI straight through, without the empty check.
            return handleUrlScheme(view, request.getUrl());
        }

        /**
         * Records the URI and tries to start the action. Any exception shows the given message
         * unless its resource id is 0. Callers ignore the returned flag and treat the link as
         * handled either way.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageResource) {
            lastOverriddenUrl = uri.toString();
            boolean handled = false;
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                handled = true;
            }
            catch (Exception e) {
                if (errorMessageResource != 0) {
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(getApplicationContext(), errorMessageResource, duration);
                    toast.show();
                }
            }
            return handled;
        }

        /**
         * Like launchIntentWithFallback, but the intent comes from IntentHelper.createIntent and a
         * failure always shows the "no app found" message.
         */
        private boolean launchSchemeIntent(Uri uri, String scheme) {
            lastOverriddenUrl = uri.toString();
            boolean handled = false;
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                handled = true;
            }
            catch (Exception e) {
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, duration);
                toast.show();
            }
            return handled;
        }

        /**
         * Returns true when the WebView must not load the URI itself. The checks run in a fixed
         * order: app links, tel, sms/smsto (only with external handling off), mailto, geo, market,
         * vnd.youtube, then the general case.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            boolean handled;

            if (UrlChecker.isAppLink(uri)) {
                // App links count as handled even when opening fails. In that case the user sees a
                // toast with the link's display string.
                if (!IntentHelper.openAppLink(Html122621.this, uri)) {
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), duration);
                    toast.show();
                }
                lastOverriddenUrl = uri.toString();
                handled = true;
            }
            //For tel: scheme, open the dialer
            else if ("tel".equals(scheme)) {
                // tel links are converted with getPhoneNumber and prepareUri, then opened with
                // ACTION_DIAL rather than a direct call.
                Uri dialUri = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432);
                launchIntentWithFallback(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                handled = true;
            }
            //For sms links, launch user's default SMS handler
            else if (!externalHandlingEnabled && ("sms".equals(scheme)
                    || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                launchSchemeIntent(smsUri, scheme);
                handled = true;
            }
            //For mailto: scheme, launch default email app of user's choice
            else if ("mailto".equals(scheme)) {
                Uri mailUri = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                handled = true;
            }
            //Handle the geo: scheme
            else if ("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                handled = true;
            }
            //Handle the market: scheme (i.e., Google Play)
            else if ("market".equals(scheme)) {
                Uri marketUri = IntentFactory.prepareUri(uri, 5432);
                launchIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                handled = true;
            }
            //Handle the YouTube scheme
            else if ("vnd.youtube".equals(scheme)) {
                Uri youTubeUri = IntentFactory.prepareUri(uri, 5383);
                launchIntentWithFallback(Intent.ACTION_VIEW, youTubeUri, R.string.no_app_found_to_open_url);
                handled = true;
            }
            else {
                // With external handling on, URLs the WebView can show stay in it. Anything else
                // is converted with toExternalUri and sent to the browser.
                if (externalHandlingEnabled) {
                    Uri externalUri = null;
                    String externalUrl = null;

                    try {
                        if (UrlChecker.isWebUrl(uri)) {
                            //Let the WebView load it
                            lastOverriddenUrl = url;
                            handled = false;
                        }
                        else {
                            externalUri = IntentFactory.toExternalUri(uri);
                            externalUrl = externalUri.toString();

                            //Open it outside the WebView
                            try {
                                IntentHelper.openUrl(view.getContext(), externalUrl);
                            }
                            catch (ActivityNotFoundException ex) {
                                int duration = Toast.LENGTH_SHORT;
                                Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, duration);
                                toast.show();
                            }
                            lastOverriddenUrl = externalUrl;
                            handled = true;
                        }
                    }
                    catch (Exception e) {
                        //Opening failed, tell the user which URL could not be opened
                        if (UrlChecker.isWebUrl(uri)) {
                            int duration = Toast.LENGTH_SHORT;
                            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), duration);
                            toast.show();
                            lastOverriddenUrl = url;
                        }
                        else if (externalUri != null) {
                            int duration = Toast.LENGTH_SHORT;
                            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(externalUri)), duration);
                            toast.show();
                            lastOverriddenUrl = externalUrl;
                        }
                        else {
                            int duration = Toast.LENGTH_SHORT;
                            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), duration);
                            toast.show();
                            lastOverriddenUrl = url;
                        }
                        handled = true;
                    }
                }
                else {
                    //Return false and allow the WebView to open the URL normally
                    if ("file:///android_asset/webkit/".equals(url)) {
                        handled = false;
                    }
                    else if ("about:blank".equalsIgnoreCase(url)) {
                        //The URI is about:blank; try to open the last overridden URL again.
                        Uri lastOverriddenUri = Uri.parse(lastOverriddenUrl);
                        boolean handleWithURIHandler = false;
                        String lastScheme;
                        // The scheme is read only when parsing produced a Uri. Otherwise the URL
                        // is loaded into the WebView as it is.
                        if (lastOverriddenUri != null) {
                            lastScheme = lastOverriddenUri.getScheme();
                            if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme)
                                    || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                                    || "vnd.youtube".equals(lastScheme) || "market".equals(lastScheme)
                                    || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                                handleWithURIHandler = true;
                            }
                        }
                        if (handleWithURIHandler) {
                            handleUrlScheme(view, lastOverriddenUri);
                        } else {
                            view.loadUrl(lastOverriddenUrl);
                        }
                        handled = true;
                    }
                    else
                    {
                        //Let the WebView load the URL
                        lastOverriddenUrl = url;
                        handled = false;
                    }
                }
            }
            return handled;
        }
    }
    //endregion
}
