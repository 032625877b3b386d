/*
 * Hosts a WebView that shows pages from the app's asset folder or a default URL, and sends links
 * it should not load itself to other apps. onCreate configures the WebView and installs a chrome
 * client for database quota and location prompts, a view client for errors and link routing, and a
 * download listener. It then picks the first page from an intent extra, the saved state, or a
 * string resource. The view client and activity share currentUrl, loading, resumed and the pending
 * location callback, and lifecycle calls forward pause and resume to the WebView and toggle cookie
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
import java.lang.reflect.Method;

/**
 * Displays the content of a URL and contains support for handling various URL intents, as well as Javascript support.
 */
public class Html122955 extends MivorioActivity {

    /**
     * Set in onCreate; onRenderProcessGone destroys it and sets it to null, so
     * invokeWebViewMethod, onSaveInstanceState and the refresh action check for null first.
     */
    WebView webView;
    /**
     * Both location permissions are requested together with request code 1, which
     * onRequestPermissionsResult matches to complete a pending location prompt.
     */
    private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
    /**
     * Shared by all instances; isParentReachable asks it with this activity and the key
     * "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String name) {
        if (webView != null)
            try {
                // The method is looked up at run time, so on a WebView class that lacks it the
                // call is skipped, because NoSuchMethodException is swallowed.
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
    }

    /**
     * Last page URL reported by onPageStarted, never about:blank; it lets showOfflineDialog tell
     * whether a failure concerns the shown page, and Retry and Refresh load it again.
     */
    private String currentUrl;

    int defaultIndex = -1;
    /**
     * True between onResume and onPause; the offline dialog is shown only while it is true.
     */
    private boolean resumed;
    private int pendingCode = -1;
    /**
     * When true, non-web links without a dedicated scheme branch are handed to another app; when
     * false, sms and smsto get their own branch and remaining links fall to the in-WebView branch
     * of handleUrl.
     */
    private boolean externalHandling = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu created in the middle of a load can
     * still start the refresh item.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeClientImpl; when false every location prompt is refused.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all four zoom-related settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Held, together with the origin below, while a permission request or rationale dialog is
     * outstanding, so the answer reaches the WebView for the right origin;
     * onRequestPermissionsResult clears both.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122955_activity_title);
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

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html122955_activity_title);

        // The CookieSyncManager singleton must exist before onPause, onResume and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClientImpl());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebViewClientImpl());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored in the app's own databases directory, built from the package
        // name.
        String dbPath = "/data/data/" + getPackageName() + "/databases/";

        webView.getSettings().setDatabasePath(dbPath);
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookie acceptance exist only from Lollipop on, hence
        // the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden;
        // overview mode with a wide viewport starts pages zoomed out to fit the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are never saved by the WebView; each one is offered to an app that views the
        // URL with its MIME type, and if none exists IntentHelper.openUrl gets the plain URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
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

        String initialUrl = "";

        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is absent, which the check below treats
            // like an empty string.
            initialUrl = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }

        if (initialUrl != null && !initialUrl.equals("")) {
            String path = "file:///android_asset/Html122955";
            initialUrl = path + initialUrl;
            webView.loadUrl(initialUrl);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                // Load the default content.
                webView.loadUrl(getString(R.string.Html122955_webview_content));
            }
        }

        // Loads a banner into the content ad layout; onDelayedAdLoad makes the same call later.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the WebView's history into the bundle that onCreate later passes to
            // restoreState when no navigation extra is given.
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is handled here; any other result, including
        // one arriving after the prompt was cleared, goes to the superclass.
        if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null) {
            boolean allGranted = true;
            // An empty results array, as when the request is interrupted, counts as denial;
            // otherwise every entry must be granted, e.g. fine granted and coarse denied gives
            // false.
            if (grantResults.length > 0) {
                for (int res : grantResults) {
                    if (res != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            } else {
                allGranted = false;
            }
            // The last argument false means the WebView does not retain the decision, so the page
            // asks again next time.
            pendingLocationCallback.invoke(pendingLocationOrigin, allGranted, false);
            // Clearing both fields means a later unrelated result with code 1 is passed to the
            // superclass.
            pendingLocationCallback = null;
            pendingLocationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Answers WebView requests for more web database storage and for location access on behalf of
     * a page.
     */
    final class ChromeClientImpl extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice what the page estimates it needs, e.g. an estimate of 5 MB raises the
            // quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // With geolocation enabled, the page gets access at once if both permissions are
            // already held; otherwise the prompt is stored and a runtime request is made, preceded
            // by a rationale dialog when the system says one should be shown.
            if (geolocationEnabled) {
                // Missing either of the two permissions counts as denied.
                boolean permissionsDenied = android.support.v4.content.ContextCompat.checkSelfPermission(Html122955.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || android.support.v4.content.ContextCompat.checkSelfPermission(Html122955.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;

                if (permissionsDenied) {
                    // Stored before any request so the permission result or the dialog listeners
                    // can answer this same prompt later.
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;

                    boolean shouldInformUser = android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html122955.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION) || android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html122955.this,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (shouldInformUser) {
                        String rationale = getString(R.string.location_permission_request);

                        // One listener serves both buttons: positive starts the runtime request
                        // with code 1, negative refuses the prompt without asking the system.
                        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        android.support.v4.app.ActivityCompat.requestPermissions(Html122955.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the rationale dialog without pressing a button refuses the
                        // prompt.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html122955.this).setMessage(rationale).setPositiveButton(android.R.string.ok, positiveClickListener)
                                .setNegativeButton(android.R.string.cancel, positiveClickListener).setOnCancelListener(cancelListener).create().show();

                    } else {
                        // No rationale is needed, so the permission request goes out directly.
                        android.support.v4.app.ActivityCompat.requestPermissions(Html122955.this, locationPermissions, 1);
                    }
                } else {
                    // Both permissions are already granted, so access is given without any dialog,
                    // again without retaining the decision.
                    callback.invoke(origin, true, false);
                }
            } else {
                // With geolocation disabled every origin is refused.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Tracks page loads for the refresh item, replaces a failed current page with a retry dialog,
     * and decides for each link whether the WebView loads it or another app handles it.
     */
    final class WebViewClientImpl extends WebViewClient {
        /**
         * Starts empty; set by the branches of handleUrl and by the launch helpers, and read to
         * reopen a link when navigation lands on about:blank.
         */
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The render process has crashed; forget about this view instead of crashing the app.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            // Returning true reports the loss as handled so the app process is not killed; the
            // destroyed view cannot be used again, which is why the field is nulled.
            return true;
        }

        private void showOfflineDialog(final WebView view, String failingUrl) {
            // Errors for subresources or other URLs are ignored; only a failure of the URL that
            // onPageStarted recorded gets this handling.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Loading about:blank hides the error page; onPageStarted does not copy
                // about:blank into currentUrl, so Retry still loads the failed URL, and
                // onPageFinished clears the history behind it.
                view.loadUrl("about:blank");

                // Only a failure of the current page shows a retry dialog, and only while the activity is visible
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122955.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Loads whatever currentUrl holds at the moment the button is pressed.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }

                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is skipped so that currentUrl keeps the page that failed.
            if (!url.equals("about:blank"))
                currentUrl = url;
            // The flag is set before animateRefreshItem so that a menu created later in this load
            // also starts the refresh item.
            loading = true;
            animateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Cleared on every finish, including the about:blank error page.
            loading = false;

            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            // Writes cookies from memory to storage after each finished page.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Only show the last page of the error history.
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl)
        {
            // Both error callbacks route to showOfflineDialog with the failing URL.
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error)
        {
            error.getErrorCode();
            // This variant reports failures of every resource, not only the main page, so the URL
            // comparison in showOfflineDialog is what limits the dialog to the page itself.
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty link is recorded and swallowed: returning true stops the WebView
            // from loading anything.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);

            return handleUrl(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // Both overloads share handleUrl, so link routing is the same on every platform
            // version.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Starts an activity for the action and Uri; any exception counts as failure, shows
         * messageId as a toast unless it is 0, and returns false. lastUrl changes before the
         * attempt, so it is updated even when the launch fails.
         */
        private boolean launchIntent(String action, Uri intentUri, int messageId)
        {
            lastUrl = intentUri.toString();
            try {
                Intent newIntent = new Intent(action, intentUri);
                startActivity(newIntent);
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Like launchIntent, but the intent comes from IntentHelper.createIntent with the given
         * scheme, and failure always shows the no-app message.
         */
        private boolean launchWithScheme(Uri uri, String scheme)
        {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Returns true when the link was dealt with outside the WebView, false to let the WebView
         * load it. Checks run in order: app links, then tel, sms or smsto (only when
         * externalHandling is off), mailto, geo, market and vnd.youtube, each launched as an
         * intent, then the external branch or the in-WebView branch. The launch helpers' results
         * are ignored, so these schemes return true even when no app opened them.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Links handled inside the app.
            if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122955.this, uri)) {
                    String message = getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
                // Recorded whether or not the app link opened.
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {

                // The number is normalized before preparation, and ACTION_DIAL opens the dialer
                // with it rather than placing the call.
                Uri intentUri = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 0x1538);
                launchIntent(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
                return true;

            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {

                // The scheme itself, sms or smsto, is passed on as the package argument.
                Uri intentUri = IntentFactory.prepareUri(uri, 0x1538);
                launchWithScheme(intentUri, scheme);
                return true;

            } else if ("mailto".equals(scheme)) {

                Uri intentUri = IntentFactory.prepareUri(uri, 0x152a);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
                return true;

            } else if ("geo".equals(scheme)) {

                Uri intentUri = IntentFactory.prepareUri(uri, 0x152a);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {

                Uri intentUri = IntentFactory.prepareUri(uri, 0x1538);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {

                Uri intentUri = IntentFactory.prepareUri(uri, 0x1507);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
                return true;

            } else if (externalHandling) {

                // Hand the link to another app unless the WebView should load it itself.
                Uri intentUri = null;
                try {
                    // Web links stay in the WebView even when external handling is on.
                    if (UrlChecker.isWebUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    // Any exception from the conversion or from opening, other than a missing
                    // activity, skips to the messages below; intentUri stays null if the
                    // conversion itself failed.
                    intentUri = IntentFactory.toExternalUri(uri);
                    url = intentUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        // Just do a toast.
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                } catch (Exception e) {
                }

                // The failure message uses the best text available: the web URI formatted for
                // display, else the converted URI, else the original.
                if (UrlChecker.isWebUrl(uri)) {
                    String displayUrl = UrlChecker.getDisplayUrl(uri);
                    String message = getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(displayUrl));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (intentUri != null) {
                    String displayUrl = UrlChecker.getDisplayUrl(intentUri);
                    String message = getString(R.string.failed_to_open_url, displayUrl);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else {
                    String displayUrl = UrlChecker.getDisplayUrl(uri);
                    String message = getString(R.string.failed_to_open_url, displayUrl);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }

                // Returns true even on failure so the WebView does not try to load the link
                // itself.
                return true;

            } else {

                // Let the WebView load the asset folder itself.
                if ("file:///android_asset/webkit/".equals(url))
                    return false;

                // Instead of a blank page, reopen the last link.
                if ("about:blank".equalsIgnoreCase(url)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean handled = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        // If the last link had a scheme that is routed to an app, it is routed
                        // again; otherwise the WebView loads it. Either way the blank page itself
                        // is never shown.
                        handled = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                                || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    }
                    if (handled)
                        handleUrl(view, lastUri);
                    else
                        view.loadUrl(lastUrl);
                    return true;
                }

                // Ordinary links are recorded and left for the WebView to load.
                lastUrl = url;
                return false;
            }
        }
    }

    protected final void animateRefreshItem() {
        // Does nothing until onCreateOptionsMenu has found the refresh item.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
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

    /**
     * Null until the options menu is created; page start and finish skip it while null.
     */
    MenuItem refreshItem;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // A page may already be loading when the menu is built, so the loading flag is checked
        // here too.
        if (loading)
            animateRefreshItem();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            if (webView != null) {
                // currentUrl is loaded instead of calling reload, so after an error the failed
                // page is requested again rather than about:blank.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            // The refresh item is consumed even when the WebView is gone.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView with the activity and stops cookie syncing; resumed turns false so no
        // offline dialog appears while the activity is in the background.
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
        // Counterpart of onPause: resumes the WebView and cookie syncing and allows the offline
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
        // Loads the banner again into the same layout as onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
}
