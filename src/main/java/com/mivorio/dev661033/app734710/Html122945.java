/*
 * Hosts a WebView screen that opens one of three things: a bundled asset page named by an intent
 * extra, a restored saved state, or a configured start URL. It keeps ordinary pages inside the
 * app. PageViewClient sends every navigation through handleUrlScheme, which starts intents for
 * dialer, SMS, mail, map, market, vnd.youtube and app links, and returns true so the WebView skips
 * them. Shared fields connect the parts: currentUrl drives refresh and the offline retry dialog,
 * and lastUrl lets an about:blank navigation be replayed. pendingGeoCallback and pendingGeoOrigin
 * carry a geolocation prompt across the runtime permission request. Lifecycle callbacks pause and
 * resume the WebView and cookie syncing, and resumed decides whether the error dialog may appear.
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
import android.support.v4.view.MenuItemCompat;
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

public class Html122945 extends MivorioActivity {
    WebView webView;
    MenuItem refreshItem;

    int pendingIndex = -1;
    private int lastIndex = -1;

    /**
     * When false, sms and smsto links go through launchSchemeIntent and the generic external
     * branch of handleUrlScheme is skipped. Nothing shown here reassigns it.
     */
    private boolean handleExternalSchemes = false;
    private boolean pageLoading = false;
    /**
     * Only read, never assigned here, so the WebView geolocation setting stays untouched and every
     * prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag feeds five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * True between onResume and onPause. showOfflineError shows no dialog while it is false.
     */
    private boolean resumed;

    /**
     * Holds the last URL whose load started, excluding about:blank, so it still names the failed
     * page after the error path blanks the view.
     */
    private String currentUrl;

    /**
     * Both pending fields are set before a permission request or rationale dialog, because the
     * answer arrives later in a listener or in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Requested together under request code 1, the code onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. For example, an estimate of 5 MB allows 10 MB, and
            // a later overflow calls this again.
            quotaUpdater.updateQuota(estimatedSize*2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off the origin is denied at once. The last argument false asks the
            // WebView not to remember the answer.
            if (geolocationEnabled) {
                // Both permissions are already granted, so the origin is allowed immediately and
                // nothing is left pending.
                if (ContextCompat.checkSelfPermission(Html122945.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html122945.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }

                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;

                // A rationale is shown only when the system reports the user declined before.
                // Positive re-requests, while negative or cancel denies through the stored fields.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html122945.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html122945.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html122945.this, locationPermissions, 1);
                                    break;
                            }
                        }
                    };

                    new AlertDialog.Builder(Html122945.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                }
                            })
                            .create()
                            .show();
                }
                else {
                    // No rationale is needed, so the request goes straight out and the answer
                    // comes back in onRequestPermissionsResult with code 1.
                    ActivityCompat.requestPermissions(Html122945.this, locationPermissions, 1);
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    }

    final class PageViewClient extends WebViewClient {
        /**
         * Records the URL each routed navigation acted on. It starts empty, and the about:blank
         * branch of handleUrlScheme replays it.
         */
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
            // After the renderer dies the view is destroyed and the field is nulled, and several
            // methods below check for that null. Returning true tells the WebView the app handled
            // the crash.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void showOfflineError(final WebView view, final String url) {
            // Only errors for the page in currentUrl count. Failed subresources with other URLs
            // are ignored. Loading about:blank replaces the built-in error page.
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                // No dialog is built while the activity is paused or finishing, though the blank
                // page is still loaded.
                if (!resumed || isFinishing()) {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(Html122945.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                // Retry works because currentUrl still holds the failed URL: onPageStarted skipped
                // the about:blank that followed.
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl on the real page for refresh and retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Pushes cookies set during the load to persistent storage. This needs the
            // CookieSyncManager instance created in onCreate.
            CookieSyncManager.getInstance().sync();

            // Once the error path shows about:blank, all history is cleared, so the back key
            // leaves the screen rather than stepping back into the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // Older signature, which the WebView calls for main-document failures.
            showOfflineError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The newer callback reports failed resources too. The URL comparison in
            // showOfflineError filters out everything except the current page.
            showOfflineError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads end in handleUrlScheme. A true result means the WebView must not load
            // the URL itself.
            return handleUrlScheme(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked and still recorded in lastUrl.
            if (url != null && !url.equals(""))
                return handleUrlScheme(view, Uri.parse(url));
            else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * Returns true once an activity starts. Any exception yields false plus a toast, unless
         * errorMessageId is 0. Callers in this class ignore the result.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            Intent intent;
            boolean started;
            try {
                intent = new Intent(action, uri);
                startActivity(intent);
                started = true;
            }
            catch (Exception e) {
                started = false;
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return started;
        }

        /**
         * Same pattern, but IntentHelper.createIntent builds the intent for the scheme and the
         * failure toast is fixed.
         */
        private boolean launchSchemeIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            Intent intent;
            boolean started;
            try {
                intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                started = true;
            } catch (Exception e) {
                started = false;
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return started;
        }

        /**
         * Checks run in order: app URIs, then tel, sms or smsto, mailto, geo, market and
         * vnd.youtube, each handled outside and answered true. After that come the external-scheme
         * branch, the asset path, the about:blank replay, and finally a plain in-WebView load.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App URIs are always consumed. A failed open shows a toast but the WebView still does
            // not load the link.
            if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122945.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // The tel URI is normalized before preparation. ACTION_DIAL opens the dialer with
                // the number filled in but does not place the call.
                uri = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432);
                launchIntentWithFallback(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
                return true;
            }
            else if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = IntentFactory.prepareUri(uri, 5432);
                launchSchemeIntent(uri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5432);
                launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5383);
                launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            }

            // URLs that should open internally return false so the WebView loads them. Others are
            // converted and handed to an outside app. Only ActivityNotFoundException from openUrl
            // is caught inside, so other failures drop to the toast below.
            if (handleExternalSchemes) {
                String newUrl = null;
                Uri newUri = null;
                try {
                    if (UrlChecker.isWebUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    newUri = IntentFactory.toExternalUri(uri);
                    newUrl = newUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), newUrl);
                    }
                    catch (ActivityNotFoundException e1) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUrl;
                    return true;
                }
                catch (Exception e) {
                }

                // The toast names a shortened internal URL, the converted URI if conversion got
                // that far, or else the original URI. lastUrl follows the same choice.
                String msg = null;
                if (UrlChecker.isWebUrl(uri)) {
                    msg = getString(R.string.failed_to_open_url,
                            UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri)));
                    lastUrl = url;
                }
                else if (newUri != null) {
                    msg = getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(newUri));
                    lastUrl = newUrl;
                }
                else {
                    msg = getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri));
                    lastUrl = url;
                }
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(url))
                return false;
            else if ("about:blank".equalsIgnoreCase(url)) {
                // An about:blank navigation replays lastUrl. If it was an intent scheme such as
                // mailto, it is dispatched again; otherwise it is loaded in the WebView. The blank
                // load itself is always blocked.
                Uri lastUri = Uri.parse(lastUrl);
                boolean shouldHandle = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    shouldHandle = "mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);
                }

                if (shouldHandle)
                    handleUrlScheme(view, lastUri);
                else
                    view.loadUrl(lastUrl);
                return true;
            }
            else {
                // Default case: the URL is recorded and the WebView loads it normally.
                lastUrl = url;
                return false;
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ActivityHelper with the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource rather than code.
        String[] parentActivityClassNames = getResources().getStringArray(
                R.array.activity_000_classes);
        return parentActivityClassNames;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122945_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122945_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume, which need an existing instance.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name under the app's data directory.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // With zoomEnabled true, pinch zoom works while the on-screen zoom buttons stay hidden.
        // Wide viewport plus overview mode fit the page to the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are offered to an app that views the MIME type. If none exists, the URL goes
        // to IntentHelper.openUrl. Only ActivityNotFoundException is caught.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String strPageData = "";
        // see if there is View navigation
        Intent intent = getIntent();
        if (intent != null) {
            strPageData = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }

        if (strPageData == null || strPageData.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html122945_webview_content));
            }
        } else {
            String url = "file:///android_asset/Html122945" + strPageData;
            webView.loadUrl(url);
        }

        // Connect the content ad layout
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The same ad setup is repeated in onDelayedAdLoad.
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is saved only while the view exists, since a renderer crash nulls it.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending geolocation prompt is handled here. All other results
        // go to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean result = true;
            // Every entry must be granted. For example, [GRANTED, DENIED] gives false, and an
            // empty array, as from an interrupted request, also counts as denial.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        result = false;
                        break;
                    }
                }
            }
            else
                result = false;

            // The pending pair is cleared after answering, so a repeated result cannot invoke the
            // same callback again.
            pendingGeoCallback.invoke(pendingGeoOrigin, result, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Switches the refresh item to its loading state
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and reaches the superclass only when there is
        // nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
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
        // The menu can be created after a load has begun, so the loading state is applied here if
        // pageLoading is already true.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading)
            updateRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Preferring currentUrl means refreshing after an offline error retries the failed
                // page instead of reloading the blank one.
                if (currentUrl != null)
                    webView.loadUrl(currentUrl);
                else
                    webView.reload();
            }
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView.onPause is looked up by name and called on the view, and cookie syncing stops
        // with it.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Connect the content ad layout
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Finds a public no-argument WebView method by name through reflection and calls it. A missing
     * method or access failure is silently ignored, and nothing happens when the view has been
     * destroyed.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            }
            catch (NoSuchMethodException ex) {
            }
            catch (IllegalAccessException ex) {
            }
            catch (InvocationTargetException ex) {
                return;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label passed to the analytics base class.
        return "HTML Archive";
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


}
