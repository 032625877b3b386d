/*
 * Runs a WebView screen that shows bundled or configured HTML, sends special-scheme links to other
 * apps, answers page geolocation prompts and recovers from page load errors. onCreate configures
 * the WebView, attaches HtmlChromeClient and HtmlViewClient, and picks the first page from an
 * intent extra, from saved state or from a string resource, in that order. HtmlViewClient decides
 * for each navigation whether the WebView loads the URL or an intent is started, and records
 * lastUrl so a later about:blank can be replayed. The fields currentUrl, pageLoading and resumed
 * are shared between the clients and the activity for refresh, the menu indicator and the error
 * dialog. A geolocation prompt parks its callback and origin in fields until
 * onRequestPermissionsResult or the rationale dialog answers it.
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

public class Html122672 extends MivorioActivity {

    int unusedCounter = -1;
    WebView webView;
    MenuItem refreshItem;
    /**
     * The last URL that started loading, other than about:blank; refresh, the error Retry button
     * and the main-page error check all read it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
     */
    private boolean resumed;
    private int lastIndex = -1;
    /**
     * When false, sms and smsto links get their own intent and ordinary URLs stay in the WebView;
     * when true, those cases go through the general external-opening branch of handleSpecialScheme
     * instead.
     */
    private boolean externalHandlingEnabled = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can restart the
     * indicator if the menu is built while a page is still loading.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    private static final int PERMISSION_REQUEST_LOCATION = 1;
    /**
     * The callback and origin wait here between the permission request and its answer;
     * onRequestPermissionsResult acts only when both are non-null.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Fine and coarse location are always requested together, and the result counts as a grant
     * only if every entry is granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static ActivityHelper parentChecker = new ActivityHelper();
    @Override
    protected boolean isParentReachable() {

        // Reachability is delegated to the shared static ActivityHelper with the fixed key
        // "material".
        return parentChecker.isReachable(this, "material");

    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122672_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "HTML Archive";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html122672_activity_title);

        // The CookieSyncManager instance must exist before onPageFinished, onPause and onResume
        // call getInstance, so it is created before any page loads.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new HtmlChromeClient());
        // This setting is applied only when the flag is on; while geolocationEnabled is false,
        // HtmlChromeClient also denies every prompt.
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new HtmlViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);
        // From API 21 on, mixed HTTP and HTTPS content is allowed in compatibility mode and
        // third-party cookies are accepted; earlier versions skip both settings.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled drives all zoom and viewport settings together, while the on-screen zoom
        // buttons stay hidden even when pinch zoom is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                // A download is handed to any app that can view the URL with its MIME type; if
                // none exists, IntentHelper.openUrl opens the URL instead.
                final Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                downloadIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(downloadIntent);
                } catch (android.content.ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String navPage = "";

        Intent intent = getIntent();
        if (intent != null) navPage = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");

        if (navPage != null && !navPage.equals("")) {
            String url = "file:///android_asset/Html122672" + navPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // This restores the WebView history that onSaveInstanceState wrote into the bundle.
            webView.restoreState(savedInstanceState);
        } else {

            webView.loadUrl(getString(R.string.Html122672_webview_content));
        }

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Only the location request code is handled here, and only while a prompt is pending;
        // every other result goes to the superclass.
        if (requestCode == PERMISSION_REQUEST_LOCATION
                && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = false;
            // An empty grantResults array, as from an interrupted request, counts as a denial, and
            // a single denied entry denies the whole request.
            if (grantResults.length > 0) {
                granted = true;
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            // The third argument false means the decision is not retained, so the next prompt asks
            // again; clearing both fields afterwards makes a later stray result fall through to
            // super.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    final class HtmlChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(
                final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, the origin is refused at once without retention and no
            // permission is requested.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // Both fine and coarse location must already be granted for the origin to be allowed
            // without asking.
            boolean hasLocation = android.support.v4.content.ContextCompat.checkSelfPermission(Html122672.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(Html122672.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (hasLocation) {
                callback.invoke(origin, true, false);
                return;
            }
            // These fields are stored before any request or dialog so that
            // onRequestPermissionsResult or the dialog listeners can answer the WebView later.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;
            // If the system wants a rationale for either permission, a dialog explains it first:
            // positive requests the permissions, while negative or cancel denies the origin
            // straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Html122672.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(
                    Html122672.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String message = Html122672.this.getString(R.string.location_permission_request);
                DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122672.this,
                                                locationPermissions, PERMISSION_REQUEST_LOCATION);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html122672.this);
                dialogBuilder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, dialogClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogClickListener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
            } else {
                // No rationale is needed, so the permissions are requested directly and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Html122672.this,
                        locationPermissions, PERMISSION_REQUEST_LOCATION);
            }
        }

        @Override
        public void onExceededDatabaseQuota(
                String url, String databaseIdentifier, long quota, long estimatedDatabaseSize,
                long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // The quota is set to twice the estimated size, so an estimate of 5 MB allows 10 MB
            // and ignores the current and total quota.
            long lQuota = estimatedDatabaseSize * 2;
            quotaUpdater.updateQuota(lQuota);
        }
    }

    final class HtmlViewClient extends WebViewClient {

        String lastUrl = "";

        /**
         * Destroying and nulling the WebView after its renderer dies, then returning true, keeps
         * the app process alive; later code that checks webView for null then skips its work.
         */
        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A null or empty URL is consumed by returning true, so nothing loads.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleSpecialScheme(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // From API 24 the request-based callback is used, and it routes through the same
            // scheme handling.
            return handleSpecialScheme(view, request.getUrl());
        }

        /**
         * Returns true when the URL was handled outside the WebView and false when the WebView
         * should load it. The dedicated schemes are tested before the external branch, so tel,
         * mailto, geo, market and vnd.youtube always get their own intents, whatever
         * externalHandlingEnabled says.
         */
        private boolean handleSpecialScheme(WebView view, Uri origuri) {

            String scheme = origuri.getScheme();
            String url = origuri.toString();

            if (UrlChecker.isAppLink(origuri)) {
                if (!IntentHelper.openAppLink(Html122672.this, origuri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(origuri)), Toast.LENGTH_SHORT).show();
                lastUrl = origuri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(origuri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalHandlingEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchSchemeIntent( IntentFactory.prepareUri(origuri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(origuri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(origuri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(origuri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(origuri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandlingEnabled) {
                String newurl = null;
                Uri newUri = null;

                try {
                    if (UrlChecker.isWebUrl(origuri)) {
                        lastUrl = url;
                        return false;
                    }

                    newUri = IntentFactory.toExternalUri(origuri);
                    newurl = newUri.toString();

                    // A missing handler is caught here, so lastUrl is still updated and the method
                    // still returns true after the toast.
                    try {
                        IntentHelper.openUrl(view.getContext(), newurl);
                    }catch (ActivityNotFoundException e){
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

                    }

                    lastUrl = newurl;
                    return true;
                } catch (Exception ignored) {
                }

                // The toast depends on how far the try block got: a loadable original URL, a
                // converted URI that failed to open, or a failure before conversion.
                if (UrlChecker.isWebUrl(origuri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(origuri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (newUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = newurl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(origuri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }

                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {

                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {

                boolean shouldHandle = false;
                final Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();

                    shouldHandle = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
                }

                if (shouldHandle) {
                    handleSpecialScheme(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            } else {
                lastUrl = url;
                return false;
            }
        }

        /**
         * lastUrl is recorded before the attempt so an about:blank replay can retry this intent.
         * Any exception shows the fallback toast unless its id is 0; the callers ignore the return
         * value.
         */
        private boolean launchIntentWithFallback(String action, Uri intentUri, int fallbackToastTextId) {
            lastUrl = intentUri.toString();
            try {

                final Intent newIntent = new Intent(action, intentUri);
                startActivity(newIntent);
                return true;
            } catch (Exception ex) {
                if (fallbackToastTextId != 0)
                    Toast.makeText(getApplicationContext(), fallbackToastTextId, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Works like launchIntentWithFallback, but IntentHelper.createIntent builds the
         * intent from the URI and scheme, and any failure shows the generic no-app toast.
         */
        private boolean launchSchemeIntent( Uri passedUri, String scheme) {
            lastUrl = passedUri.toString();
            try {

                Intent newIntent = IntentHelper.createIntent(passedUri, scheme);
                startActivity(newIntent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {

            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        public void onLoadResource(WebView webView, String url) {

        }


        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            // about:blank is skipped so that after an error currentUrl still holds the real page
            // for Retry and refresh.
            if (!url.equals("about:blank")) currentUrl = url;

            pageLoading = true;
            beginLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView webView, String url) {

            pageLoading = false;

            if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

           // Cookies are flushed to storage after every finished page.
           CookieSyncManager.getInstance().sync();

            // Clearing history on the blank error page makes canGoBack false, so the back key
            // leaves through super.onKeyDown instead of stepping through history.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {

            // The pre-API 23 callback passes the failing URL to the same handler.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            int errCode = error.getErrorCode();

            handleLoadError(view, request.getUrl().toString());
        }

        private void handleLoadError(final WebView view, String failureUrl) {

            if (currentUrl != null && currentUrl.equals(failureUrl)) {

                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122672.this);

                    builder.setTitle("No Internet connection");

                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Retry reloads currentUrl, which still holds the failed page because
                            // onPageStarted skips about:blank.
                            if (currentUrl != null) view.loadUrl(currentUrl);
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    android.support.v7.app.AlertDialog dialog = builder.create();

                    dialog.show();
                }
            }
        }
    }

    /**
     * Called from onPageStarted and from onCreateOptionsMenu; until the menu exists, refreshItem
     * is null and the call does nothing.
     */
    protected final void beginLoadingIndicator() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks WebView history first and only falls back to normal handling when
        // there is nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else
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
        // Before this assignment, indicator calls are no-ops, so the pageLoading check below
        // restarts the indicator for a load that is already running.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading)
            beginLoadingIndicator();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh)
            return super.onOptionsItemSelected(item);

        if (webView != null) {
            // currentUrl is preferred over reload() because after an error the WebView shows
            // about:blank and reload would only repeat the blank page.
            if (currentUrl != null)
                webView.loadUrl(currentUrl);
            else
                webView.reload();
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView.onPause is called by reflection, so a missing method simply does nothing; all
        // three reflective exceptions are ignored.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // resumed is cleared so load errors after this point replace the page without showing a
        // dialog.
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
        // Cookie syncing restarts on resume, matching the stopSync in onPause.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed()  {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad request reloads the content ad into the same container that onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

}
