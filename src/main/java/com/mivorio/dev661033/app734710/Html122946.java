/*
 * Shows HTML content in a WebView inside a toolbar activity with a content ad. onCreate configures
 * the WebView and loads, in order of precedence, a bundled asset page named by an intent extra,
 * the saved WebView state, or a URL from a string resource. HtmlViewClient tracks the page being
 * shown, drives the refresh item's progress state, shows a retry dialog when the current page
 * fails to load, and sends non-web schemes such as tel, mailto, sms, geo and market to outside
 * apps. HtmlChromeClient enlarges storage quotas and answers geolocation prompts; a prompt that
 * needs a runtime permission is parked in shared fields until onRequestPermissionsResult answers
 * it. The lifecycle methods pause and resume the WebView and cookie syncing.
 */
package com.mivorio.dev661033.app734710;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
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

public class Html122946 extends MivorioActivity {

    int position = -1;
    private int lastPosition = -1;
    /**
     * Static, so one helper is shared by every instance of this activity; it only answers
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Set together with geolocationOrigin while a geolocation prompt waits for the user;
     * onRequestPermissionsResult answers it and then clears both.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;
    /**
     * Both location permissions are always requested together under request code 1, which
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    WebView webView;
    MenuItem refreshItem;
    /**
     * Last page URL that began loading, other than about:blank; refresh and the load-error handler
     * both rely on it.
     */
    private String currentUrl;
    /**
     * When true, sms and smsto links skip the SMS intent, and any other non-web link is converted
     * and opened in a browser instead of loading in the WebView.
     */
    private boolean fallbackHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load still starts
     * with its refresh item in the loading state.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * True only between onResume and onPause; the load-error dialog is shown only while it is
     * true.
     */
    private boolean resumed;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122946_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122946_activity_title);
        // The cookie sync manager must exist before onPause, onResume and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        String initUrl = "";
        WebView webView = (WebView) findViewById(R.id.webView1);
        this.webView = webView;
        webView.setWebChromeClient(new HtmlChromeClient());
        // Geolocation is switched on in the settings only when the flag is set, and
        // HtmlChromeClient denies every prompt while it is false.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new HtmlViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The compatibility mode lets a secure page load some insecure content; third-party
            // cookies are allowed too, both only on API 21 and above.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // The one zoomEnabled flag drives all five zoom and viewport settings; the on-screen zoom
        // buttons stay hidden even when pinch zoom is on.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // Downloads are not handled in the WebView: the URL and MIME type go to any app that can
        // view them, and if none exists the URL opens in a browser.
        this.webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimeType);
            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException e2) {
                IntentHelper.openUrl(this.webView.getContext(), url);
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            initUrl = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        if (initUrl != null && !initUrl.equals("")) {
            String url = "file:///android_asset/" + "Html122946" + initUrl;
            this.webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Html122946_webview_content));
        }
        // onDelayedAdLoad repeats this same call into the same layout.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView can already be destroyed and nulled by onRenderProcessGone, so its state is
        // saved only while it exists.
        if (this.webView != null) {
            this.webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 with a parked prompt is handled here; anything else, including a second
        // result after the prompt was answered, goes to the superclass.
        if (requestCode != 1 || this.geolocationCallback == null || this.geolocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean granted = false;
        // Granted only when the array is non-empty and every entry is PERMISSION_GRANTED (0): [0,
        // 0] reaches the end and grants, [0, -1] stops at index 1 and denies, and an empty array,
        // as when the request is cancelled, denies.
        if (grantResults.length > 0) {
            int length = grantResults.length;
            int index = 0;
            while (true) {
                if (index >= length) {
                    granted = true;
                    break;
                } else if (grantResults[index] != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    break;
                } else {
                    index++;
                }
            }
        }
        // The false last argument asks WebView not to remember the answer, so the next prompt from
        // this origin asks again.
        this.geolocationCallback.invoke(this.geolocationOrigin, granted, false);
        this.geolocationCallback = null;
        this.geolocationOrigin = null;
    }

    protected final void showRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through WebView history first and reaches the activity only
        // when there is no page to return to.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null) {
            if (this.webView.canGoBack()) {
                this.webView.goBack();
                return true;
            }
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
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Cached so the page-load callbacks can switch the item's progress state later.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            showRefreshProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            // Loading currentUrl instead of reloading matters after an error: the WebView then
            // shows about:blank, which onPageStarted never records, so currentUrl still holds the
            // failed page and refresh retries it.
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Called by name through reflection; if the method can't be found or called, the WebView
        // keeps running.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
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
        this.resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    // Calls a no-argument WebView method by reflection, ignoring failures.
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                // getMethod finds only public methods; a SecurityException or
                // IllegalArgumentException is not among the caught types and would still
                // propagate.
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e2) {
            } catch (IllegalAccessException e3) {
            } catch (InvocationTargetException e4) {
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    final class HtmlChromeClient extends WebChromeClient {
        HtmlChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Html122946.this.geolocationEnabled) {
                // If both permissions are already granted the origin is allowed at once and
                // nothing is parked.
                if (ContextCompat.checkSelfPermission(Html122946.this, "android.permission.ACCESS_FINE_LOCATION") == android.content.pm.PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html122946.this, "android.permission.ACCESS_COARSE_LOCATION") == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Parked before any request or dialog, since both the dialog listeners and
                // onRequestPermissionsResult answer through these fields.
                Html122946.this.geolocationCallback = callback;
                Html122946.this.geolocationOrigin = origin;
                // A rationale dialog appears only when the system says an explanation is due;
                // otherwise the permissions are requested directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html122946.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html122946.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = Html122946.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener permissionClickListener = (dialog, which) -> {
                        // The negative button denies the origin; the positive button starts the
                        // permission request, whose answer arrives in onRequestPermissionsResult.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Html122946.this.geolocationCallback.invoke(Html122946.this.geolocationOrigin, false, false);
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html122946.this, Html122946.locationPermissions, 1);
                                return;
                            default:
                                return;
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html122946.this).setMessage(message).setPositiveButton(android.R.string.ok, permissionClickListener).setNegativeButton(android.R.string.cancel, permissionClickListener).setOnCancelListener(dialog -> Html122946.this.geolocationCallback.invoke(Html122946.this.geolocationOrigin, false, false)).create().show();
                    return;
                }
                ActivityCompat.requestPermissions(Html122946.this, Html122946.locationPermissions, 1);
                return;
            }
            // With geolocation disabled every origin is refused and nothing is stored.
            callback.invoke(origin, false, false);
        }

    }

    final class HtmlViewClient extends WebViewClient {
        /**
         * Last URL handled here or sent to an outside app; an about:blank navigation replays it.
         */
        String lastUrl = "";

        HtmlViewClient() {
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail renderProcessGoneDetail) {
            // The crashed renderer's WebView is destroyed and nulled so the null checks in the
            // lifecycle, save and refresh methods skip it; returning true tells the system the app
            // has dealt with the crash and should keep running.
            if (Html122946.this.webView != null) {
                Html122946.this.webView.destroy();
                Html122946.this.webView = null;
            }
            return true;
        }

        private void handleLoadError(WebView webView, String url) {
            if (Html122946.this.currentUrl != null && Html122946.this.currentUrl.equals(url)) {
                // Replaces the browser's error page; onPageFinished then clears history so back
                // cannot return to the blank page.
                webView.loadUrl("about:blank");

                if (Html122946.this.resumed) {
                    // A dialog is shown only while the activity is in the foreground and not
                    // finishing, so none is attached to a closing window.
                    if (!Html122946.this.isFinishing()) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122946.this);
                        builder.setTitle("No Internet connection");
                        builder.setMessage("Please check your connection and try again.");

                        DialogInterface.OnClickListener retryClickListener = (dialogInterface, which) -> {
                            // currentUrl is read when Retry is tapped, not when the dialog was
                            // built.
                            if (Html122946.this.currentUrl != null) {
                                webView.loadUrl(Html122946.this.currentUrl);
                            }
                        };
                        builder.setPositiveButton("Retry", retryClickListener);

                        DialogInterface.OnClickListener cancelClickListener = (dialogInterface, which) -> dialogInterface.dismiss();
                        builder.setNegativeButton("Cancel", cancelClickListener);
                        builder.create().show();
                    }
                }
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is never recorded, so after an error currentUrl keeps the failed URL for
            // Retry and refresh.
            if (!url.equals("about:blank")) {
                Html122946.this.currentUrl = url;
            }
            Html122946.this.pageLoading = true;
            Html122946.this.showRefreshProgress();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Html122946.this.pageLoading = false;
            if (Html122946.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html122946.this.refreshItem);
            }
            // Cookies are flushed to storage after every page.
            CookieSyncManager.getInstance().sync();
            // Clearing history here stops the back key from landing on the blank page that hid an
            // error.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Both error overloads funnel into handleLoadError with only the failing URL as a
            // string.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked, and lastUrl is set to it.
            if (url != null && !url.equals("")) {
                return handleUri(view, Uri.parse(url));
            }
            this.lastUrl = url;
            return true;
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and above the request's Uri goes straight to handleUri with no empty
            // check.
            return handleUri(view, request.getUrl());
        }

        /**
         * lastUrl is set before the attempt so it is recorded even on failure; any exception gives
         * false and a short toast, unless errorText is 0. handleUri ignores this result and
         * returns true either way.
         */
        private boolean startIntent(String action, Uri uri, int errorText) {
            this.lastUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorText != 0) {
                    Toast.makeText(Html122946.this.getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private boolean startSmsIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                // Unlike startIntent, a failure always shows the same generic message.
                Toast.makeText(Html122946.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URI was handled outside the WebView or blocked, false to let the
         * WebView load it. Checks run in a fixed order: app links, tel, sms unless fallback is on,
         * then mailto, geo, market and vnd.youtube, then fallback handling, then the webkit asset
         * URL, the about:blank replay, and finally a plain load.
         */
        private boolean handleUri(WebView view, Uri uri) {
            Uri lastUri;
            String scheme = uri.getScheme();
            String urlStr = uri.toString();

            if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122946.this, uri)) {
                    Toast.makeText(Html122946.this.getApplicationContext(), Html122946.this.getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                startIntent("android.intent.action.DIAL", IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (Html122946.this.fallbackHandling || (!"sms".equals(scheme) && !"smsto".equals(scheme))) {
                if ("mailto".equals(scheme)) {
                    startIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(scheme)) {
                    startIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                } else if ("market".equals(scheme)) {
                    startIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    startIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                } else if (Html122946.this.fallbackHandling) {
                    Uri externalUri = null;
                    String externalUrl = null;
                    try {
                        // Web URLs still load in the WebView even under fallback handling.
                        if (UrlChecker.isWebUrl(uri)) {
                            this.lastUrl = urlStr;
                            return false;
                        }
                        externalUri = IntentFactory.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html122946.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = externalUrl;
                        return true;
                    } catch (Exception e3) {
                    }

                    if (UrlChecker.isWebUrl(uri)) {
                        // A web URL's display name is shortened before it goes into the message.
                        Toast.makeText(Html122946.this.getApplicationContext(), Html122946.this.getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = urlStr;
                    } else if (externalUri != null) {
                        Toast.makeText(Html122946.this.getApplicationContext(), Html122946.this.getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                    } else {
                        Toast.makeText(Html122946.this.getApplicationContext(), Html122946.this.getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = urlStr;
                    }
                    return true;
                } else if ("file:///android_asset/webkit/".equals(urlStr)) {
                    return false;
                } else {
                    // A blank page replaces the last URL: hand it on again or reload it.
                    if ("about:blank".equalsIgnoreCase(urlStr)) {
                        boolean appSpecificScheme = false;
                        lastUri = Uri.parse(this.lastUrl);
                        if (lastUri != null) {
                            String currentScheme = lastUri.getScheme();
                            // The mivorio scheme counts as app-specific here as well, alongside
                            // the schemes handled above.
                            if ("mivorio".equals(currentScheme) || "tel".equals(currentScheme) || "mailto".equals(currentScheme) || "geo".equals(currentScheme) || "market".equals(currentScheme) || "vnd.youtube".equals(currentScheme) || "sms".equals(currentScheme) || "smsto".equals(currentScheme)) {
                                appSpecificScheme = true;
                            }
                        }
                        if (appSpecificScheme) {
                            handleUri(view, lastUri);
                        } else {
                            view.loadUrl(this.lastUrl);
                        }
                        return true;
                    }
                    // An ordinary link is recorded and left to the WebView to load.
                    this.lastUrl = urlStr;
                    return false;
                }
            } else {
                // The SMS intent's result is ignored; the link is always consumed.
                startSmsIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
        }

    }
}
