/*
 * Shows a WebView page that comes from a bundled asset, a saved state or a configured start URL,
 * and routes its events through two inner clients. PageWebViewClient sends every navigation
 * through handleUrl. That method passes tel, sms, mailto, geo, market, vnd.youtube and external
 * links to other apps through intents and leaves ordinary web URLs in the WebView. Load errors on
 * the main page swap in about:blank and offer a retry of pageUrl. Page geolocation prompts go
 * through the runtime location permission flow, and the pending callback waits in fields until
 * onRequestPermissionsResult answers it. Lifecycle methods pause and resume the WebView and cookie
 * syncing, and the refresh menu item reloads pageUrl.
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
import android.support.v7.app.AlertDialog;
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

public class Html122668 extends MivorioActivity {
    /**
     * Assigned in onCreate and set back to null by onRenderProcessGone after a renderer crash, so
     * later users such as onSaveInstanceState, the refresh item and invokeWebViewMethod check for
     * null first.
     */
    WebView webView = null;
    /**
     * Stays null until onCreateOptionsMenu runs, so the loading indicator code tests it before
     * use.
     */
    MenuItem refreshItem;
    /**
     * Holds the last URL that started loading, other than about:blank. showConnectionError uses it
     * to pick out main-page failures, and the retry button and the refresh item reload it.
     */
    private String pageUrl;
    /**
     * True only between onResume and onPause; showConnectionError reads it so the retry dialog
     * appears only while the screen is in the foreground.
     */
    private boolean resumed;
    int defaultIndex = -1;
    private int cachedIndex = -1;
    /**
     * When true, handleUrl skips the sms branch and hands every non-web URL to an external app;
     * with the fixed false here, that branch is never taken.
     */
    private boolean handleLinksExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
     * can start the indicator at once.
     */
    private boolean loading = false;
    /**
     * With false, onCreate never turns on WebView geolocation and every page prompt is answered
     * with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * The pending geolocation answer, stored only when a runtime permission request is needed;
     * onRequestPermissionsResult invokes it and then clears it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Fine and coarse location are requested together, always with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one helper serves every instance of this screen for the reachability check.
     */
    private static MivorioActivity.ActivityHelper reachabilityHelper = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the fixed key "material".
        return reachabilityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array rather than code, so changing
        // navigation parents needs no change here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122668_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /***** BEGIN ACTIVITY METHODS *****/
    /**
     * Set the layout to use for this Activity.
     * Called from onCreate (during a new screen instance).
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Setup the activity UI.
     *
     * @param savedInstanceState the state information to restore, if we're being re-created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first: according to the setContentView comment, the layout is
        // set during onCreate, and findViewById below needs it.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122668_activity_title);

        // CookieSyncManager.getInstance throws IllegalStateException until createInstance has run,
        // and onPageFinished, onPause and onResume all call getInstance.
        CookieSyncManager.createInstance(this);

        /***** BEGIN ACTIVITY UI *****/
        webView = (WebView) findViewById(R.id.webView1);
        // The chrome client answers database quota requests and page geolocation prompts.
        webView.setWebChromeClient(new PageChromeClient());
        // Geolocation is turned on in the WebView only when the flag is set; otherwise
        // PageChromeClient still denies each prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        // All navigation decisions, error pages and load-state tracking go through this client.
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept under the app's own databases directory, built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and the per-WebView third-party cookie switch exist only from API 21,
        // so older devices keep the defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is set only above ECLAIR_MR1, where the enum setter is available.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // The on-screen zoom buttons stay hidden even when built-in zoom is on, so zooming is by
        // pinch only.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that can view its URL with the reported MIME type. If
        // no app claims that pair, the bare URL goes to IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Starts empty, but getStringExtra returns null when the extra is missing, so the test
        // below checks for both.
        String navigationPage = "";

        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            String assetUrl = "file:///android_asset/Html122668" + navigationPage;
            webView.loadUrl(assetUrl);
        } else if (savedInstanceState != null) {
            // Restores history and the current page only on re-creation without a navigation
            // extra; a fresh launch or an explicit page always loads anew.
            webView.restoreState(savedInstanceState);
        } else {
            // The start URL comes from a string resource, so it may point to a bundled asset or a
            // remote page.
            webView.loadUrl(getString(R.string.Html122668_webview_content));
        }

        /***** BEGIN AD CODE *****/
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Handle the re-creation of the activity, e.g. save any necessary state so it can be restored.
     *
     * @param savedInstanceState passed by the system
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The WebView can be null after a renderer crash, so its state is saved only while it
        // exists.
        if (null != webView) {
            webView.saveState(savedInstanceState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending callback and origin is handled here; anything else
        // goes to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = true;
            // Access is granted only if every result is granted, so {GRANTED, DENIED} gives false.
            // An empty result array, as when the request is interrupted, also counts as a denial.
            if (grantResults.length > 0) {
                granted = true;
                for (int res : grantResults) {
                    if (res != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }
            // The third argument false keeps WebView from remembering the decision, so the page
            // asks again next time. Both fields are then cleared so a later result cannot reuse
            // this callback.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Display the loading animation if the UI has already been initialized.
     * Called when a page starts loading and when the options menu is created.
     */
    protected final void showLoadingIndicator() {
        // Before the menu exists there is nothing to animate; onCreateOptionsMenu calls this again
        // if a load is already running.
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * When the back-button is pressed, traverse the browser history.  If there are no more
     * pages then return to the main activity.
     *
     * @param keyCode KEYCODE_BACK catches the Back key
     * @param event   the key event
     * @return true if we handled the Back key or false if not
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history and falls through to the default back handling only
        // when there is no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Start the Activity.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Stop the Activity.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Handle database quota requests and geolocation permission prompts.
     */
    private final class PageChromeClient extends WebChromeClient {

        /**
         * Update the quota for a database.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is set to twice the estimated size, for example 10 MB for an estimate of 5
            // MB. currentQuota and totalUsedQuota play no part.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The answer depends on the flag first and then on runtime permissions: with the flag
            // off the page is denied at once.
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted to answer immediately; if
                // either is missing, the runtime request path is taken.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html122668.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || android.support.v4.content.ContextCompat.checkSelfPermission(Html122668.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Kept in fields because the answer arrives later, in
                    // onRequestPermissionsResult or in the dialog listeners.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // Check if permission prompt has been denied in the past
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html122668.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Html122668.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Request permission
                        ActivityCompat.requestPermissions(Html122668.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        // One listener serves both buttons and tells them apart by the which
                        // value: positive starts the permission request, negative denies the page.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission
                                        ActivityCompat.requestPermissions(Html122668.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Deny access
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the explanation without a button is treated as a denial.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Deny access
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        // The same listener is passed twice in this chain along with the cancel
                        // listener, and the result is shown at once.
                        new AlertDialog.Builder(Html122668.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    }
                } else {
                    // Permission has already been granted for our app
                    callback.invoke(origin, true, false);
                }
            } else {
                // Denied by default
                callback.invoke(origin, false, false);
            }
        }

    };

    /**
     * Take actions when web page events occur.
     */
    private final class PageWebViewClient extends WebViewClient {

        /**
         * Remembers the last URL that handleUrl or shouldOverrideUrlLoading dealt with, including
         * ones sent to other apps. A later navigation to about:blank replays it.
         */
        String lastUrl = "";

        /**
         * Recover from WebView renderer crashes.
         *
         * @param view view
         * @param detail detail
         * @return handled
         */
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The crashed WebView is destroyed and the field nulled, and returning true tells the
            // system the app has handled the renderer loss so it is not killed. Code that touches
            // webView afterwards must expect null.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Only a failure for pageUrl counts, so failed sub-resources such as images are ignored.
         * The page is swapped for about:blank, which onPageFinished then clears from history. The
         * dialog is shown only if the activity is resumed and not finishing.
         */
        private void showConnectionError(final WebView view, String url) {
            // Only report the error if it's for the main window
            if (pageUrl != null && pageUrl.equals(url)) {
                // Load blank page
                view.loadUrl("about:blank");
                // Prompt the user to try loading again
                if (resumed && !Html122668.this.isFinishing()) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Html122668.this);
                    alertBuilder.setTitle("No Internet connection");
                    alertBuilder.setMessage("Please check your connection and try again.");
                    alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Load the original URL
                            if (pageUrl != null) {
                                // pageUrl still holds the failed URL, because onPageStarted
                                // ignores the about:blank error page, so retry fetches the page
                                // that failed.
                                view.loadUrl(pageUrl);
                            }
                        }
                    });
                    alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alertDialog = alertBuilder.create();
                    alertDialog.show();
                }
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps pageUrl on the real page while the error page is shown,
            // so retry and refresh still reach it.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            loading = true;
            // Also records the load in loading, so a menu created later can show the indicator.
            showLoadingIndicator();
        }

        /**
         * Take actions when a web page completes loading.
         * - Stop the loading animation and sync cookies.
         * - Clear the history after a blank page has been loaded.
         */
        @Override
        public final void onPageFinished(WebView view, String url) {
            // refreshItem is handed to MenuItemCompat.collapseActionView only once the menu exists.
            loading = false;
            if (null != refreshItem) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are synced after every finished page, so session cookies survive a process
            // restart.
            CookieSyncManager.getInstance().sync();
            // After the blank error page the whole history is cleared, so Back cannot return to it
            // or to the page that failed.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Decide whether the WebView should load the requested URL.
         *
         * @param view the current WebView
         * @param url  the URL to be loaded
         * @return false to continue to load the URL and true to terminate it
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // If we have an empty URL then stop
            if (url == null || url.equals("")) {
                // An empty or null URL is recorded and blocked; returning true keeps the WebView
                // from loading it.
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            // Both overloads share handleUrl, so the routing rules are the same on every API
            // level.
            return handleUrl(view, uri);
        }

        /**
         * Override loading of URLs for API Levels 24 (Nougat) and above.
         *
         * @param view    The {@link WebView} that is initiating the callback.
         * @param request Object containing the details of the request.
         * @return True if the host application wants to leave the current {@link WebView}
         * and handle the url itself, otherwise return false.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and above the request carries an already parsed Uri, so it goes straight
            // to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Passes the failing URL on; showConnectionError ignores it unless it matches pageUrl.
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Legacy callback on older API levels, routed the same way.
            showConnectionError(view, failingUrl);
        }

        /**
         * lastUrl is set before the attempt, so even a failed launch is remembered. Any exception
         * shows the given message unless the resource id is 0, and the method returns true only
         * when startActivity succeeded.
         */
        private boolean launchExternalIntent(String action, Uri uri, int errorResource) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorResource != 0) {
                    Toast.makeText(getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Builds a scheme-specific intent through IntentHelper and always shows the generic no-app
         * message on failure.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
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
         * Returns true when the WebView must not load the URI and false to let it load. Checks run
         * in order: external links, tel, sms, mailto, geo, market, YouTube, the external-handling
         * mode, and last the asset and about:blank special cases.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Links that have to be opened by an external app
            if (UrlChecker.isAppLink(uri)) {
                // External links always return true whether or not an app opened them; a failed
                // launch only adds a message naming the link.
                boolean isLaunched = IntentHelper.openAppLink(Html122668.this, uri);
                if (!isLaunched) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Handle special URL types first

            // Handle tel (dialer) action
            if ("tel".equals(scheme)) {
                // The number is normalized and rebuilt through IntentFactory before ACTION_DIAL,
                // which opens the dialer filled in without placing a call.
                uri = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432);
                launchExternalIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
                return true;
            }

            // Handle sms
            if (!handleLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = IntentFactory.prepareUri(uri, 5432);
                launchExternalIntent(uri, scheme);
                return true;
            }
            // Handle mailto, geo, market, and YouTube links
            if ("mailto".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5418);
                launchExternalIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5418);
                launchExternalIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5432);
                launchExternalIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5383);
                launchExternalIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            }

            // When links are handled externally, only web URLs stay in the WebView
            if (handleLinksExternally) {
                Uri intentUri = null;
                String intentStr = null;
                try {
                    if (!UrlChecker.isWebUrl(uri)) {
                        // Convert to an Intent and try an external app
                        intentUri = IntentFactory.toExternalUri(uri);
                        intentStr = intentUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), intentStr);
                        } catch (ActivityNotFoundException anfe) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = intentStr;
                        return true;
                    } else {
                        // Keep loading in the WebView
                        lastUrl = url;
                        return false;
                    }
                } catch (Exception ex) {
                    // On exception, report the failure and remember the URL
                    if (UrlChecker.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else {
                        if (intentUri != null) {
                            // Failed to open the converted link in external app
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = intentStr;
                        } else {
                            // Failed to open non-web link in external app
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                        }
                        return true;
                    }
                }
            }

            // This exact asset address loads in the WebView as is and leaves lastUrl untouched.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // If we were trying to handle a custom scheme for an Intent then launch that then
                Uri lastUrlUri = Uri.parse(lastUrl);
                String lastUrlScheme = null;
                boolean schemeHandled = false;
                if (lastUrlUri != null) {
                    lastUrlScheme = lastUrlUri.getScheme();
                    schemeHandled = "mivorio".equals(lastUrlScheme)
                            || "tel".equals(lastUrlScheme)
                            || "mailto".equals(lastUrlScheme)
                            || "geo".equals(lastUrlScheme)
                            || "market".equals(lastUrlScheme)
                            || "vnd.youtube".equals(lastUrlScheme)
                            || "sms".equals(lastUrlScheme)
                            || "smsto".equals(lastUrlScheme);
                }
                if (schemeHandled) {
                    handleUrl(view, lastUrlUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Anything else is recorded and left to the WebView by returning false.
            lastUrl = url;
            return false;
        }

    }
    /***** BEGIN MENU CODE *****/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /***** BEGIN MENU CODE *****/
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // The item is looked up each time the menu is built, so the indicator code always uses the
        // current menu.
        refreshItem = menu.findItem(R.id.refresh);

        // A page may start loading before the menu is created; this restarts the indicator that
        // showLoadingIndicator could not show earlier.
        if (loading) {
            showLoadingIndicator();
        }

        /***** END MENU CODE *****/
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handle an options menu item click and return true if processed or false if not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh loads pageUrl rather than reload so that, while the about:blank error page is
        // shown, the failed page is fetched again. reload is used only when no page has started
        // yet.
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    if (pageUrl != null) {
                        webView.loadUrl(pageUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /***** END MENU CODE *****/
    /**
     * Pause the WebView and stop syncing cookies.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused through invokeWebViewMethod and cookie syncing stops. resumed
        // becomes false so connection errors stop opening dialogs.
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

    /**
     * Resume the WebView and start syncing cookies.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: the WebView and cookie syncing resume, and error dialogs are allowed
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
        // The content ad is loaded again into the same layout slot that onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * The field is copied to a local first so the null check and the call see the same object.
     * Reflection finds a public no-argument WebView method by name, and a missing or failing
     * method is ignored.
     */
    private void invokeWebViewMethod(String methodName) {
        WebView webView = this.webView;
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore these exceptions
            } catch (IllegalAccessException e) {
                // Ignore these exceptions
            } catch (InvocationTargetException e) {
                // Ignore these exceptions
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed type label for analytics, shared by every screen of this kind.
        return "HTML Archive";
    }

    /***** END ACTIVITY METHODS *****/
}
