/*
 * Shows an HTML page in a WebView and routes each link the user follows, by its scheme, either to
 * another app or back into the WebView. onCreate configures the WebView, installs ChromeClient
 * (storage quota and geolocation prompts) and PageClient (page events, load errors and URL
 * routing), then loads a bundled asset chosen by an intent extra, or the saved state, or a
 * configured start URL. The clients and the activity share fields. PageClient sets currentUrl and
 * pageLoading, which the refresh menu reads, and resumed decides whether the retry dialog may
 * appear. pendingGeoCallback and pendingGeoOrigin carry a geolocation request through the runtime
 * permission round trip to onRequestPermissionsResult.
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

public class Html122933 extends MivorioActivity {
    
    WebView webView;

    MenuItem refreshItem;
    /**
     * -1 marks the theme as not yet chosen; onCreate fills it only while it still holds -1.
     */
    int themeId = -1;
    private int defaultTheme = -1;

    /**
     * Never assigned in this class, so it stays false. With false, handleUrl keeps ordinary URLs
     * inside the WebView and sends sms/smsto links to openWithApp, and its last branch, which
     * opens an external browser, is never reached.
     */
    private boolean externalSchemeFallback = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu inflated mid-load can still show the
     * loading state.
     */
    private boolean pageLoading = false;
    /**
     * Last URL that started loading other than about:blank; used by refresh and retry, and as the
     * filter that decides which load errors show the retry dialog.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; showRetryDialog shows nothing while this is false.
     */
    private boolean resumed;
    /**
     * Left false here, so the WebView's geolocation setting is not turned on and every page prompt
     * is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for the five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Set only while a runtime permission request is outstanding; onRequestPermissionsResult
     * answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    private final static int LOCATION_REQUEST_CODE = 1;
    /**
     * Both permissions are requested together, and both must be granted for the page to get
     * location.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Html122933_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "HTML Archive"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * refreshItem is null until onCreateOptionsMenu runs, so an early call does nothing;
     * onCreateOptionsMenu repeats the call if a load is still in progress by then.
     */
    protected final void startLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeId == -1) themeId = StationNames.getThemeId(this);
        setToolbarTitle(R.string.Html122933_activity_title);
        // The CookieSyncManager instance must exist before onPageFinished, onPause and onResume
        // call getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);

        // Both clients are installed before any loadUrl call, so the first page's start, finish
        // and error events reach them.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Databases go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies are set only from Lollipop on, where these
        // APIs exist.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // When zoom is on, pinch zoom works, but setDisplayZoomControls(false) keeps the on-screen
        // zoom buttons hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The WebView does not save downloads itself; each one is handed to another app as a VIEW
        // intent carrying its URL and MIME type, and it falls back to the browser if no app
        // accepts it.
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

            }

        });

        String path = "";

        Intent dataIntent = getIntent();
        if (dataIntent != null) {
            path = dataIntent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        if (path != null  && !path.equals("")) {
            path = "file:///android_asset/Html122933" + path;

            webView.loadUrl(path);
        } else {
            // The WebView's saved history is restored only when no explicit page was requested, so
            // a requested page always replaces the old back stack.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html122933_webview_content));
            }
        }

        // Loads the content ad into the layout below the WebView; onDelayedAdLoad repeats this
        // same call.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    }

    @Override
    public void onSaveInstanceState(android.os.Bundle outState){
        super.onSaveInstanceState(outState);
        // Writes the WebView's back/forward history into the bundle, which onCreate later passes
        // to restoreState.
        if (webView != null) { webView.saveState(outState); }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the geolocation request with a callback still pending is answered here; any other
        // request code goes to the superclass.
        if (requestCode == LOCATION_REQUEST_CODE && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = true;
            // An empty result array, as when the request is interrupted, counts as a denial, and
            // one denied permission denies all. For example, [GRANTED, DENIED] gives false.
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
            // The last argument, false, tells the WebView not to remember the decision, so the
            // page's next location request prompts again.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Clearing the fields means a repeated or late result cannot invoke the same callback
            // twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each overflow grants twice the size the page estimated. For example, a 1 MB estimate
            // raises the quota to 2 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            // There are three outcomes: grant at once if both permissions are held, deny at once
            // if geolocation is off, otherwise ask the user and answer later.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html122933.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html122933.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {

                    // Stored before any request, so the dialog listeners and
                    // onRequestPermissionsResult can answer the page later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // When a rationale is due, a message with two buttons appears first. The
                    // positive button starts the permission request; the negative button or a
                    // cancel denies the page directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html122933.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html122933.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122933.this, locationPermissions, LOCATION_REQUEST_CODE);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html122933.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, buttonListener)
                                .setNegativeButton(android.R.string.cancel, buttonListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // No rationale is due, so the system permission request starts right away
                        // and its result arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html122933.this, locationPermissions, LOCATION_REQUEST_CODE);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }

    final class PageClient extends WebViewClient {

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead WebView is destroyed and the field set to null. Returning true reports the
            // crash as handled, so the app process keeps running. The refresh menu,
            // onSaveInstanceState and invokeWebViewMethod check for null before using the field.
            if (webView != null) {
                webView.destroy();
                webView = null;
                return true;
            }

            return true;
        }

        private void showRetryDialog(WebView view, String failedUrl) {
            if (currentUrl != null && currentUrl.equals(failedUrl)) {
                // Clear the view before offering a retry
                view.loadUrl("about:blank");

                // The blank page is loaded either way, but the dialog appears only while the
                // activity is in the foreground and not finishing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html122933.this);
                    dialogBuilder.setTitle("No Internet connection");
                    dialogBuilder.setMessage("Please check your connection and try again.");
                    dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // currentUrl still holds the failed URL at this point, because
                                // onPageStarted skips the about:blank placeholder.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
                    dialog.show();
                }

            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps the placeholder from overwriting the URL that retry and
            // refresh need.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            startLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are written to storage after every finished page.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Always reset the history so that the next URL visited isn't the about:blank placeholder
                view.clearHistory();
            }
        }

        @Override @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Both error callbacks send the failing URL to showRetryDialog, which compares it with
            // currentUrl.
            showRetryDialog(view, request.getUrl().toString());
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            showRetryDialog(view, failingUrl);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * The most recent URL that handleUrl routed or let through; a navigation to about:blank is
         * replaced by this URL.
         */
        String lastUrl = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed, so the WebView loads nothing.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        @Override @TargetApi(android.os.Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The newer callback passes the request's Uri straight to handleUrl, so both variants
            // share one routing path.
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        /**
         * Returns whether an activity started. An errorMessageId of 0 means failing without a
         * toast. Callers ignore the result and return true, so the WebView never loads these URLs
         * itself.
         */
        private boolean startActivityForAction(String action, Uri uri, int errorMessageId){
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;

        }

        /**
         * Works like startActivityForAction, but the intent is built from the URI and its scheme,
         * and a failure always shows the same toast.
         */
        private boolean openWithApp(Uri uri, String scheme) {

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
         * Returning true means the URL is consumed and the WebView won't load it; returning false
         * lets the WebView load it. Checks run in order: app URIs, tel, sms/smsto, mailto, geo,
         * market, vnd.youtube, and then one of the two fallback branches.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App URIs are always consumed; if none opens, a toast shows the URI's display form.
            if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122933.this, uri)) {
                    String displayUrl = UrlChecker.getDisplayUrl(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();

                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // The phone URI is normalised by UrlChecker.getPhoneNumber first. ACTION_DIAL opens
                // the dialer with the number filled in and does not place the call.
                startActivityForAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!externalSchemeFallback && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // sms/smsto links are routed here only while externalSchemeFallback is false;
                // otherwise they fall through to the external branch.
                openWithApp(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (!externalSchemeFallback) {
                if ("file:///android_asset/webkit/".equals(url)) {
                    // This is an internal WebView URL - make no attempt to route this
                    return false;
                }

                if ("about:blank".equalsIgnoreCase(url)) {
                    // Route the last handled URL again instead of the blank page
                    uri = Uri.parse(lastUrl);
                    if (uri != null) {
                        scheme = uri.getScheme();
                        // If the last routed URL used one of the externally handled schemes, it is
                        // dispatched again instead of being loaded into the WebView. This
                        // recursion ends, because those schemes return before the about:blank
                        // check. For example, lastUrl "tel:123" reopens the dialer.
                        if ("mivorio".equals(scheme) || "tel".equals(scheme)
                                || "mailto".equals(scheme)
                                || "geo".equals(scheme)
                                || "market".equals(scheme)
                                || "vnd.youtube".equals(scheme)
                                || "sms".equals(scheme)
                                || "smsto".equals(scheme)){
                            handleUrl(view, uri);
                            return true;
                        }
                    }
                    // Otherwise the blank navigation is swallowed and the last URL is loaded into
                    // the WebView instead.
                    view.loadUrl(lastUrl);
                    return true;
                }
                // Any other URL is recorded and left for the WebView to load.
                lastUrl = url;
                return false;

            }
            else {
                // These start as null so the catch below can tell how far the conversion got
                // before an exception.
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UrlChecker.isWebUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();

                    // This inner catch covers only a missing browser; any other exception reaches
                    // the outer catch.
                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                }
                catch (Exception e) {
                    // The toast names the URI the code reached last: the original if it is
                    // internal, the converted one if conversion succeeded, or else the original.
                    if (UrlChecker.isWebUrl(uri)) {
                        String displayUrl = UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri));
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    else if (externalUri != null) {
                        String displayUrl = UrlChecker.getDisplayUrl(externalUri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                    }
                    else {
                        String displayUrl = UrlChecker.getDisplayUrl(uri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }
            }
            // Reached only after the outer catch, so a failed external open is still consumed.
            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history first, and leaves the activity only when there
        // is nothing to go back to.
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
    public boolean onCreateOptionsMenu (Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the page-load callbacks can act on the refresh item.
        refreshItem = menu.findItem(R.id.refresh);

        // The menu can be created after a page has started loading, so the pending state is
        // applied here.
        if (pageLoading) {
            startLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is loaded rather than calling reload, because after an error the
                    // WebView holds the about:blank placeholder, and reload would only reload
                    // that.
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

    private void invokeWebViewMethod(String methodName) {
        // Calls the named no-argument WebView method while the WebView still exists
        if (webView != null) {
            try {
                // getMethod finds a public method by name with no parameters; a missing method or
                // a failed call is silently ignored.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e) {
                // Ignore
            }
            catch (IllegalAccessException e) {
                // Ignore
            }
            catch (InvocationTargetException e) {
                // Ignore
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing, and clears resumed so no retry dialog appears
        // while in the background.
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
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows the retry
        // dialog again.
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
        // Loads the ad into the same layout as in onCreate.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
}
