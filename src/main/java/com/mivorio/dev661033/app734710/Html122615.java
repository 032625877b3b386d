/*
 * Hosts one WebView screen that loads a bundled asset page named in the launching intent, a
 * restored WebView state, or a default URL from resources, and keeps the toolbar refresh item in
 * step with page loading. The inner chrome client answers WebView geolocation prompts against
 * runtime location permissions. It parks the callback and origin in fields until
 * onRequestPermissionsResult or a dialog settles them. The inner view client records the top-level
 * URL in currentUrl, sends non-web schemes to other apps, and shows a retry dialog when the
 * top-level page fails. It also remembers lastLoadedUrl so that a jump to about:blank can replay
 * it, while lifecycle callbacks pause and resume the WebView and cookie syncing.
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

public class Html122615 extends MivorioActivity {
    /**
     * One static helper is shared by every instance; isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();
    WebView webView;
    MenuItem refreshItem;
    int defaultIndex = -1;
    /**
     * Last URL whose load started, other than about:blank; it filters errors to the top-level
     * frame and is the refresh and Retry target.
     */
    private String currentUrl;
    private int pendingIndex = -1;
    /**
     * Chooses branches in handleUrl: while false, sms and smsto links go through openWithIntent
     * and plain web URLs fall through to load in the WebView.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
     * can still show the loading indicator.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves the geolocation setting off and every geolocation prompt is
     * denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives zoom support, built-in zoom, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * True between onResume and onPause; showConnectionError shows its dialog only while this
     * holds.
     */
    private boolean resumed;
    /**
     * Together with geoOrigin, holds a geolocation prompt that is waiting on a runtime permission
     * request.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122615_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122615_activity_title);
        // The CookieSyncManager instance must exist before the getInstance calls in onPause,
        // onResume and onPageFinished.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppWebChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so package com.example gives
        // /data/data/com.example/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content and third-party cookies are set only on API 21 and up; older levels
            // keep the WebView defaults.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
                // A download is handed to any app that views this URL and mime type; if none
                // exists, the URL opens in a browser instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ignored) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // The page is chosen in this order: the navigation page extra, then saved state, then the
        // default URL resource.
        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            // The extra may be absent and come back null; the check below treats null and empty
            // alike.
            pageName = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        if (pageName != null && !pageName.equals("")) {
            String url = "file:///android_asset/" + "Html122615" + pageName;
            webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                // Saved state is restored only when no page was named, so an explicit page always
                // wins over restored history.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html122615_webview_content));
            }
        }

        // onDelayedAdLoad places an ad in this same container again.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's own state goes into the bundle after the base class state, and webView is
        // null once the renderer process is gone.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * These permissions are always requested with request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // A result is used only when code 1 arrives while a prompt is pending; anything else goes
        // to super.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean success;
            // The grant counts only when every entry is granted; an empty result array counts as a
            // denial.
            if (grantResults.length > 0) {
                success = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        success = false;
                        break;
                    }
                }
            } else {
                success = false;
            }
            // The third argument false keeps WebView from retaining the answer, so the origin is
            // asked again next time.
            geoCallback.invoke(geoOrigin, success, false);
            // Clearing both fields makes later code 1 results fall through to super.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    final class AppWebChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // The origin is allowed at once only when fine and coarse location are both
                // already granted.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html122615.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html122615.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any request or dialog, because the answer arrives later in
                    // onRequestPermissionsResult or in the dialog listeners.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // When neither permission needs a rationale the request goes out directly;
                    // otherwise the explanatory dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html122615.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html122615.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html122615.this, locationPermissions, 1);
                        return;
                    }
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Positive starts the permission request and negative denies the
                            // pending prompt; any other button value does nothing.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html122615.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html122615.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Cancelling denies the pending prompt the same way as the
                                    // negative button, and unlike onRequestPermissionsResult it
                                    // leaves geoCallback and geoOrigin set.
                                    geoCallback.invoke(geoOrigin, false, false);
                                }
                            })
                            .create().show();
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The grant is always twice the estimated size, so an estimate of 5 MB yields 10 MB
            // whatever currentQuota or totalUsedQuota are.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    final class AppWebViewClient extends WebViewClient {
        /**
         * The last URL that routing handled or sent out; a later request for about:blank replays
         * it.
         */
        String lastLoadedUrl = "";

        // The renderer is gone, so the WebView can no longer be used
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                // Destroying and dropping the WebView lets the refresh, state-saving and
                // callWebViewMethod null checks skip it; returning true reports the crash as
                // handled.
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void showConnectionError(final WebView view, String url) {
            // Errors from subresources and frames carry other URLs, so they are ignored here.
            if (currentUrl == null || !currentUrl.equals(url)) return; //Show connection dialog only when top level frame is loading
            // about:blank replaces the failed page; onPageStarted does not record it, so
            // currentUrl keeps the failed URL for Retry.
            view.loadUrl("about:blank");
            // When the activity is paused or finishing, the page just stays blank and no dialog is
            // shown.
            if (resumed && !isFinishing()) {
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html122615.this);
                alertDialogBuilder.setTitle("No Internet connection");
                alertDialogBuilder.setMessage("Please check your connection and try again.");
                alertDialogBuilder.setPositiveButton("Retry",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (currentUrl != null) {
                                    // currentUrl still holds the failed address here, because the
                                    // blank page never overwrites it.
                                    view.loadUrl(currentUrl);
                                }
                            }
                        });
                alertDialogBuilder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder
                        .create();
                alertDialog.show();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            // pageLoading is set before the indicator call, so a menu created later still shows
            // loading.
            showLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            // The refresh item is touched only once the menu exists.
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Cookies are flushed after every finished page.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clearing history after the blank error page stops the back key, via canGoBack,
                // from returning to it.
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // The older callback gives the failing URL directly; the newer overload below takes it
            // from the request.
            showConnectionError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view,
                                    WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This overload also reports subresource failures; the URL check in
            // showConnectionError drops them.
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                // A null or empty URL is swallowed: the WebView loads nothing, and lastLoadedUrl
                // takes that value.
                lastLoadedUrl = url;
                return true;
            } else {
                return handleUrl(view, Uri.parse(url));
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view,
                                                WebResourceRequest request) {
            // The newer overload skips the empty check and routes the request URI straight into
            // handleUrl.
            return handleUrl(view, request.getUrl());
        }

        private boolean startExternalActivity(String action, Uri uri, int errorMessage) {
            // lastLoadedUrl is recorded before the launch, so it holds the URI even when no app
            // handles it.
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // Returns false on any failure and shows a toast only for a nonzero message id;
                // callers still return true, so the WebView never loads these schemes.
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private boolean openWithIntent(Uri uri, String scheme) {
            lastLoadedUrl = uri.toString();
            try {
                // IntentHelper builds the intent from the URI and its scheme; any failure shows
                // the generic no-app toast.
                Intent i = IntentHelper.createIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the navigation is consumed and false when the WebView should load it.
         * Branch order matters: app links first, then fixed schemes, then the openExternally
         * branch, the asset webkit URL, the about:blank replay and the default.
         */
        private boolean handleUrl(final WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String urlString = uri.toString();

            if (UrlChecker.isAppLink(uri)) {
                // The link counts as handled even when opening fails; only a toast with the
                // display form of the URI is shown.
                if (!IntentHelper.openAppLink(Html122615.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel URI is cleaned before it is built, and ACTION_DIAL opens the dialer
                // without placing the call.
                startExternalActivity(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openWithIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startExternalActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startExternalActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startExternalActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startExternalActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                // Declared outside the try so the catch can tell how far the work got before it
                // failed.
                Uri buildUri = null;
                String buildUrl = null;
                try {
                    if (UrlChecker.isWebUrl(uri)) {
                        lastLoadedUrl = urlString;
                        return false; //let the WebView load it
                    } else {
                        buildUri = IntentFactory.toExternalUri(uri);
                        buildUrl = buildUri.toString();
                        try {
                            // A missing browser only shows a toast, and the URL still counts as
                            // handled.
                            IntentHelper.openUrl(view.getContext(), buildUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastLoadedUrl = buildUrl;
                        return true;
                    }
                } catch (Exception e) {
                    // The toast names the trimmed original when it was WebView-loadable, the built
                    // URI once building succeeded, or else the original URI.
                    if (UrlChecker.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = urlString;
                    } else if (buildUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(buildUri)), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = buildUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = urlString;
                    }
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // Reopens the previous target: if lastLoadedUrl was "tel:123", a jump to
                // about:blank goes back through handleUrl and opens the dialer again.
                Uri parsedUri = Uri.parse(lastLoadedUrl);
                boolean loadFromUri;
                if (parsedUri != null) {
                    String lastScheme = parsedUri.getScheme();
                    loadFromUri = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                } else {
                    loadFromUri = false;
                }

                if (loadFromUri) {
                    handleUrl(view, parsedUri);
                } else {
                    // For other schemes the WebView loads lastLoadedUrl itself instead of the
                    // blank page.
                    view.loadUrl(lastLoadedUrl);
                }
                return true;
            } else {
                // Ordinary URLs are recorded and left for the WebView to load.
                lastLoadedUrl = urlString;
                return false;
            }
        }
    }

    protected final void showLoadingIndicator() {
        // Before the menu exists this does nothing; onCreateOptionsMenu calls it again when
        // pageLoading is still true.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Override the 'back' key so we respect the browser history
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        // When the WebView has no history left, the key falls through to the default handling.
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
        // Kept so the page callbacks can update the refresh item; the next line catches a load
        // already running.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) showLoadingIndicator();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is preferred over reload() because after an error the WebView
                    // holds about:blank while currentUrl keeps the failed page.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Calls a no-argument WebView method by name through reflection; a missing method, an access
     * error or an exception thrown inside the call is swallowed, and a null webView skips it.
     */
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException ignored) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing; clearing resumed stops connection error dialogs
        // while in the background.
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
        callWebViewMethod("onResume");
        // Cookie syncing resumes with the WebView, and resumed lets connection error dialogs
        // appear again.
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
        // The ad goes into the same container that onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
}
