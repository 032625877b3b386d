/*
 * Shows one in-app web page screen: bundled asset pages or a start URL from resources, with
 * special links handed to other apps. onCreate sets up the WebView and picks the first page from
 * the launch intent's page extra, then from the saved bundle, then from a string resource.
 * PageViewClient keeps currentUrl and lastUrl up to date as pages start and links are tapped. A
 * failed main page is blanked and a retry dialog is offered, and a later about:blank navigation
 * replays lastUrl. ChromeViewClient parks geolocation prompts in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers them under request code 1.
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

public class Html122952 extends MivorioActivity {

    /**
     * Assigned in onCreate and set back to null by PageViewClient.onRenderProcessGone, which is
     * why several callers check it for null first.
     */
    WebView webView;
    int defaultIndex = -1;
    /**
     * Shared by every instance and used only to decide whether the parent screen is reachable.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    /**
     * Requested together under request code 1, the same code onRequestPermissionsResult matches to
     * answer a pending geolocation prompt.
     */
    private static String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    MenuItem refreshItem;
    /**
     * Last non-blank URL reported by onPageStarted; refresh, the retry dialog and the main-page
     * check in showLoadError all rely on it.
     */
    private String currentUrl;
    private int savedIndex = -1;
    /**
     * While false, sms and smsto links go through launchIntentForUri and the external-link branch
     * of handleUrlScheme is skipped.
     */
    private boolean externalLinks = false;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it because the menu
     * can be built after a load has already begun.
     */
    private boolean pageLoading = false;
    /**
     * True between onResume and onPause; showLoadError opens its dialog only while this is set.
     */
    private boolean resumed;
    /**
     * While false, onCreate leaves WebView geolocation off and ChromeViewClient denies every
     * location prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending prompt callback, set with geoOrigin when a runtime permission request or rationale
     * dialog must finish before the page can be answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Html122952_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122952_activity_title);
        // The sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeViewClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Storage path built from the package name, e.g. package "com.example" gives
        // "/data/data/com.example/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are set only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is set only on SDK levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are not saved by the WebView; the URL and MIME type go to another app through
        // ACTION_VIEW, and IntentHelper.openUrl is tried when no activity matches the typed
        // intent.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is missing, so the check below covers both
            // null and empty.
            page = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            page = "file:///android_asset/Html122952" + page;
            webView.loadUrl(page);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html122952_webview_content));
        }
        AdManager.loadAd(Html122952.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's back-forward history is also written to the bundle, but only when the view
        // still exists.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a request-code-1 result with a prompt still pending is handled here; any other
        // result goes to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // granted only when every requested permission was granted
            boolean allGranted = false;
            // An empty result array, as when the request is interrupted, leaves allGranted false,
            // so the page is denied.
            if (grantResults.length > 0) {
                allGranted = true;
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }
            // The final false tells the WebView not to remember the answer, so the page is asked
            // again next time; clearing the pending pair stops a later result from reusing the old
            // callback.
            geoCallback.invoke(geoOrigin, allGranted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Updates the state of the refresh item according to the current page
     * loading.
     */
    protected final void updateRefreshItem() {
        // The menu may not be inflated yet when a page starts loading, so a null item is skipped.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history; the activity handles the key only when there is
        // nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; a missing or inaccessible
     * method is ignored, and nothing happens when webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                return;
            }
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
        // Kept so that page start and finish can update the refresh item later.
        refreshItem = menu.findItem(R.id.refresh);
        // Covers a load that began before the menu existed, when updateRefreshItem found no item.
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // currentUrl is used in place of reload() because after an error the view shows
                // about:blank, and reload() would just reload that blank page.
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

        // WebView.onPause is called through reflection
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused, and clearing resumed keeps showLoadError from opening
        // a dialog on a hidden screen.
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

        // WebView.onResume is called through reflection
        invokeWebViewMethod("onResume");
        // Restarts cookie syncing and lets load-error dialogs show again.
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
        AdManager.loadAd(Html122952.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    final class ChromeViewClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates, e.g. an estimate of 5 MB gets a quota of
            // 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // When both location permissions are already held, the page is allowed at once and
                // nothing is stored.
                if (ContextCompat.checkSelfPermission(Html122952.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html122952.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored so that onRequestPermissionsResult or the dialog listeners below can
                    // answer the page later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // A rationale dialog is shown first if the system advises it for either of the
                    // two permissions.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html122952.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html122952.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (!showRationale) {
                        ActivityCompat.requestPermissions(Html122952.this, LOCATION_PERMISSIONS, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button starts the permission request, and
                                // onRequestPermissionsResult gives the answer; the negative button
                                // denies the page directly.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122952.this, LOCATION_PERMISSIONS, 1);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button counts as a denial.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122952.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
                        builder.create().show();
                    }
                }
            } else {
                // Geolocation is off for this screen, so every prompt is refused without
                // remembering the choice.
                callback.invoke(origin, false, false);
            }
        }
    }

    final class PageViewClient extends WebViewClient {

        /**
         * Last URL seen by the link handlers or sent to another app; an about:blank navigation
         * replays it.
         */
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The crashed renderer's view is destroyed and dropped; returning true tells the
            // WebView the app handled the crash.
            if(webView != null){
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void showLoadError(WebView webView, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                // onPageStarted skips about:blank, so currentUrl still names the failed page and
                // Retry reloads it.
                webView.loadUrl("about:blank");
                // The dialog is skipped while paused or finishing, since there is no visible
                // screen to show it on.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122952.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                webView.loadUrl(currentUrl);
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
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Keeps currentUrl on the real page when the blank error page starts loading.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are written out after every finished page.
            CookieSyncManager.getInstance().sync();
            // Because the blank error page is cleared from history, the back key never returns to
            // it.
            if (url.equals("about:blank")) {
                // keep the blank error page out of the back history
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older callback, giving only the failing URL; both error callbacks go through
            // showLoadError.
            showLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showLoadError(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;
            // A null or empty URL is recorded and blocked by returning true; a false result lets
            // the WebView load the URL itself.
            if (url != null && !url.equals("")) {
                result = handleUrlScheme(view, Uri.parse(url));
            } else {
                lastUrl = url;
                result = true;
            }
            return result;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            boolean result = false;
            // The request-based overload skips the null check and goes straight to
            // handleUrlScheme.
            result = handleUrlScheme(view, request.getUrl());
            return result;
        }

        /**
         * Records the URI before launching so an about:blank replay can fire the same intent
         * again; on any failure a toast is shown unless the message id is 0, and false is
         * returned.
         */
        private boolean launchIntentWithFallback(String action, Uri data, int alternativeMessageId) {
            lastUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (alternativeMessageId != 0) {
                    Toast.makeText(getApplicationContext(), alternativeMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntentWithFallback, but IntentHelper builds the intent from the URI and
         * scheme, and the failure toast is always the generic no-app message.
         */
        private boolean launchIntentForUri(Uri data, String urlScheme) {
            lastUrl = data.toString();
            boolean result = true;
            try {
                Intent i = IntentHelper.createIntent(data, urlScheme);
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                result = false;
            }
            return result;
        }

        /**
         * Returns true when the WebView must not load the URI itself and false to let it load.
         * Special schemes are checked first, so they are handled even when externalLinks is set.
         */
        private boolean handleUrlScheme(final WebView view, Uri data) {
            boolean result = false;
            String urlScheme = data.getScheme();
            String url = data.toString();
            if (UrlChecker.isAppLink(data)) {
                // URIs that UrlChecker.isAppLink accepts are opened by IntentHelper; a failed
                // open shows a toast, but the WebView is always kept from loading them.
                if (!IntentHelper.openAppLink(Html122952.this, data)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(data)), Toast.LENGTH_SHORT)
                            .show();
                }
                lastUrl = data.toString();
                result = true;
            } else if ("tel".equals(urlScheme)) {
                // The number is extracted from the tel URI and rebuilt, and ACTION_DIAL opens the
                // dialer without placing the call.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(data), 5432), R.string.dialer_not_available);
                result = true;
            } else if (!externalLinks && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
                launchIntentForUri(IntentFactory.prepareUri(data, 5432), urlScheme);
                result = true;
            } else if ("mailto".equals(urlScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5418), R.string.no_email_clients_configured);
                result = true;
            } else if ("geo".equals(urlScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5418), R.string.no_app_found_to_open_map_location);
                result = true;
            } else if ("market".equals(urlScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5432), R.string.no_app_found_to_open_market_link);
                result = true;
            } else if ("vnd.youtube".equals(urlScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5383), R.string.no_app_found_to_open_url);
                result = true;
            } else if (externalLinks) {
                Uri changedUri = null;
                String changedUrl = null;
                try {
                    if (UrlChecker.isWebUrl(data)) {
                        lastUrl = url;
                        result = false;
                    } else {
                        changedUri = IntentFactory.toExternalUri(data);
                        changedUrl = changedUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), changedUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = changedUrl;
                        result = true;
                    }
                } catch (Exception e) {
                    if (UrlChecker.isWebUrl(data)) {
                        String failed = UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(data));
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, failed), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (changedUri != null) {
                        String failed = UrlChecker.getDisplayUrl(changedUri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, failed), Toast.LENGTH_SHORT).show();
                        lastUrl = changedUrl;
                    } else {
                        String failed = UrlChecker.getDisplayUrl(data);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, failed), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    result = true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                result = false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean custom = false;
                if (lastUri != null) {
                    String scheme = lastUri.getScheme();
                    custom = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme)
                            || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
                }
                if (custom) {
                    handleUrlScheme(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                result = true;
            } else {
                // Any other URL is recorded and left for the WebView to load, since result is
                // still false.
                lastUrl = url;
            }
            return result;
        }
    }
}
