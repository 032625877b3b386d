/*
 * Hosts one WebView screen that loads one of three things: a bundled asset page named by an intent
 * extra, a saved WebView state, or a configured start URL. PermissionChromeClient answers storage
 * quota and geolocation prompts. When a runtime location request is needed, it parks the WebView
 * callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it.
 * PageWebViewClient tracks currentUrl and loading to drive the refresh item, and replaces a failed
 * main page with a blank page and a retry prompt. It also routes navigation through
 * handleUrlOverride, which hands special schemes to other apps and records lastUrl so a later
 * blank-page navigation can replay it. Lifecycle callbacks pause and resume the WebView and cookie
 * syncing.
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

public class Html122646 extends MivorioActivity {

    int errorCode = -1;
    private int statusCode = -1;
    WebView webView;
    private String currentUrl;
    /**
     * When true, sms and smsto links skip their own branch, and any link not matched earlier is
     * opened externally, or left to the WebView when it is a web URL.
     */
    private boolean useFallbackHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show the
     * indicator when the menu is built while a page is still loading.
     */
    private boolean loading = false;
    MenuItem refreshItem;
    /**
     * True only between onResume and onPause, so the load error dialog is never shown while the
     * activity is paused.
     */
    private boolean resumed;
    /**
     * Gates both the WebView geolocation setting and the prompt handling; when false, every origin
     * asking for location is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomControlsEnabled = true;
    /**
     * Set together with pendingGeoOrigin when a page asks for location before the runtime
     * permission is granted, and cleared after the permission result invokes it; a newer prompt
     * overwrites an older pending one.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Lets onRequestPermissionsResult tell the location request apart from other requests, which
     * go to the superclass.
     */
    private static final int LOCATION_REQUEST_CODE = 1;
    /**
     * Both permissions are requested together, and a page is granted location only when every
     * entry is granted.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static MivorioActivity.ActivityHelper parentResolver = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122646_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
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
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is being created.
        setToolbarTitle(R.string.Html122646_activity_title);

        // The sync manager must exist before getInstance is used in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new PermissionChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases live under the app's private data folder, built from the package name.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookie acceptance only exist from API 21, so older
        // devices keep the defaults.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomControlsEnabled);

        webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
        webView.getSettings().setUseWideViewPort(zoomControlsEnabled);

        // A download is offered to any app that views the given MIME type; if none exists, the
        // bare URL is opened through IntentHelper instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals(""))
            webView.loadUrl("file:///android_asset/Html122646".concat(navigationPage));
        else {
            // restore the webview state in case it has been destroyed by the system before
            if (savedInstanceState != null)
                webView.restoreState(savedInstanceState);
            else
                webView.loadUrl(getString(R.string.Html122646_webview_content));
        }

        // The same ad placement is loaded again in onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // save the current webview state
        if (webView != null) {
            // The WebView history and state go into the bundle too; onCreate restores them when
            // no navigation page is passed.
            webView.saveState(savedInstanceState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers a location request that is still pending; once the pending fields are
        // cleared, a later result with the same code falls through to the superclass.
        if (requestCode == LOCATION_REQUEST_CODE && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0) {
                boolean granted = true;
                // Every entry must be granted. For example, fine granted and coarse denied gives
                // granted = false for the origin.
                for (int result : grantResults)
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                // The final false asks the WebView not to keep the decision, so the origin is
                // asked again on its next request.
                pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            } else {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
            }
            // Cleared so that the same callback is never invoked twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    final class PermissionChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the size the page asked for. For example, an estimated 5 MB request
            // gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Handle geolocation requests
            if (geolocationEnabled) {
                boolean locationGranted = false;
                // Both fine and coarse location must already be granted to answer the page without
                // a runtime request.
                if (ContextCompat.checkSelfPermission(Html122646.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html122646.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    locationGranted = true;
                }

                if (locationGranted)
                    callback.invoke(origin, true, false);
                else {
                    // Stored so that onRequestPermissionsResult or the dialog listeners can answer
                    // this origin later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // With no rationale needed for either permission, the system request is made
                    // directly; otherwise an explanation dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html122646.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html122646.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html122646.this, locationPermissions, LOCATION_REQUEST_CODE);

                    }
                    else {
                        String locationPermissionRequestString = getString(R.string.location_permission_request);

                        // One listener serves both buttons: the positive button starts the system
                        // request, and the negative button denies the origin at once.
                        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122646.this, locationPermissions, LOCATION_REQUEST_CODE);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html122646.this).setMessage(locationPermissionRequestString)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Dismissing the dialog also denies, so the page always
                                        // gets an answer.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                });
                        android.support.v7.app.AlertDialog requestDialog = dialogBuilder.create();
                        requestDialog.show();
                    }
                }
            }
            else
                callback.invoke(origin, false, false);
        }
    }

    final class PageWebViewClient extends WebViewClient {

        String lastUrl = "";

        @Override
        @TargetApi(Build.VERSION_CODES.O)
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // The WebView rendering process crashed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void handleLoadError(final WebView view, final String url) {
            // Only failures of the main page being shown are handled; errors for subresources
            // carry other URLs and are ignored.
            if (currentUrl == null || !currentUrl.equals(url)) {
                return;
            }
            // The blank page hides the error page. onPageStarted keeps currentUrl unchanged for
            // about:blank, so Retry and refresh still reload the failed URL.
            view.loadUrl("about:blank");
            // No dialog is built while the activity is paused or finishing.
            if (resumed && !isFinishing()) {
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html122646.this);
                dialogBuilder.setTitle("No Internet connection");
                dialogBuilder.setMessage("Please check your connection and try again.");
                dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null)
                            view.loadUrl(currentUrl);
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

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // The blank page used after errors is never recorded as the current URL.
            if (!url.equals("about:blank"))
                currentUrl = url;
            loading = true;
            showLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            loading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            // Flushes cookies set by the finished page to storage.
            CookieSyncManager.getInstance().sync();

            // Clearing history after the blank page stops the back key from stepping into it or
            // into the failed page before it.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {

            // The older error callback passes the failing URL directly, and it gets the same
            // main-page check as the newer overload.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest req, WebResourceError rerr) {
            rerr.getErrorCode();
            // The newer overload reports errors through a request object; its URL is compared with
            // currentUrl the same way.
            handleLoadError(view, req.getUrl().toString());
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and it is stored as lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            // The request-based overload uses the same routing as the string overload.
            return handleUrlOverride(view, url);
        }

        private boolean startActivityForUri(String action, Uri data, int errorStringId) {
            // Recorded before the attempt, so a later about:blank navigation can replay this link.
            lastUrl = data.toString();
            try {
                Intent i = new Intent(action, data);
                startActivity(i);
                return true;
            } catch (Exception e) {
                // No application can handle this request.
                if (errorStringId != 0) {
                    Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private boolean openWithIntent(Uri data, String schemeType) {
            lastUrl = data.toString();
            try {
                // IntentHelper builds the messaging intent from the URI and the original scheme;
                // any failure to start it shows a toast and returns false.
                Intent intent = IntentHelper.createIntent(data, schemeType);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                // no app found to handle this request
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link is dealt with here and the WebView must not load it, and
         * false to let the WebView load it. Branches are checked in order, so internal links win
         * over schemes, and fallback handling wins over the asset and blank-page cases.
         */
        private boolean handleUrlOverride(WebView view, Uri url) {
            String scheme = url.getScheme();
            String urlStr = url.toString();

            // Internal links always stay out of the WebView; a failure only shows a toast with the
            // display form of the URL.
            if (UrlChecker.isAppLink(url)) {
                boolean success = IntentHelper.openAppLink(Html122646.this, url);
                if (!success) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(url)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = url.toString();
                return true;
            }

            // handle special schemes regardless of in page or external
            else if ("tel".equals(scheme)) {
                // this is a tel URL
                if (startActivityForUri("android.intent.action.DIAL", IntentFactory.prepareUri(
                        UrlChecker.getPhoneNumber(url), 5432), R.string.dialer_not_available)) {
                    return true;
                } else {
                    return true;
                }
            }
            else if (!useFallbackHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // The result is ignored, because openWithIntent already shows a toast when no app
                // can send the message.
                openWithIntent(IntentFactory.prepareUri(url, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                startActivityForUri("android.intent.action.VIEW", IntentFactory.prepareUri(url, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }
            else if (useFallbackHandling) {
                Uri intentUri = null;
                String dataUrl = null;
                try {
                    if (UrlChecker.isWebUrl(url)) {
                        lastUrl = urlStr;
                        return false;
                    }

                    intentUri = IntentFactory.toExternalUri(url);
                    dataUrl = intentUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), dataUrl);
                    } catch (ActivityNotFoundException anf) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = dataUrl;
                    return true;

                } catch (Exception ex) {
                    if (UrlChecker.isWebUrl(url)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(url))),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = urlStr;
                        return true;
                    }
                    if (intentUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(intentUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = dataUrl;
                    }
                    else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(url)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = urlStr;
                    }
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(urlStr)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(urlStr)) {

                // A navigation to the blank page replays lastUrl. For example, if lastUrl is
                // "mailto:x", it is dispatched again through the mailto branch; any other lastUrl
                // is loaded in the WebView.
                Uri lastUri = Uri.parse(lastUrl);
                boolean handleLastUrl = false;
                if (lastUri != null) {
                    scheme = lastUri.getScheme();
                    if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) ||
                            "geo".equals(scheme) || "market".equals(scheme) ||
                            "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                        handleLastUrl = true;
                    }
                }
                if (handleLastUrl)
                    handleUrlOverride(view, lastUri);
                else
                    view.loadUrl(lastUrl);
                return true;
            }
            else {
                // Any other URL is recorded and loaded normally in the WebView.
                lastUrl = urlStr;
                return false;
            }
        }
    }

    /**
     * Called from onPageStarted and onCreateOptionsMenu, and does nothing until the menu has
     * supplied refreshItem.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps through web history first, and leaves the activity only when no
        // earlier page exists.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()){
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // The item is captured for the loading indicator. If a page began loading before the menu
        // existed, the indicator is shown now.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
            showLoadingIndicator();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loading currentUrl instead of calling reload means refresh after an error
                    // brings back the failed page, not the blank one; reload is used only when no
                    // page has started yet.
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The WebView method is looked up and invoked by name through reflection; lookup and
     * invocation exceptions are swallowed, and nothing happens once webView is null.
     */
    private void callWebViewMethod(String name){
        if (webView != null) {
            try {
                WebView.class
                        .getMethod(name)
                        .invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException e) {
                // no such a method or invoking error
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and clears resumed, so load errors no longer
        // open dialogs.
        callWebViewMethod("onPause");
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
        // Resumes the WebView and cookie syncing, and marks the activity as able to show the load
        // error dialog again.
        callWebViewMethod("onResume");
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
        // Repeats the content ad load from onCreate when the base class asks for a delayed load.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }
}
