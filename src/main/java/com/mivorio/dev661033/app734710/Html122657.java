/*
 * Shows web content in a WebView and decides, link by link, whether each navigation loads in place
 * or is handed to another app. onCreate configures the WebView and picks its first page: a bundled
 * asset named by an intent extra, then saved state, then a URL from a string resource.
 * PageWebViewClient routes every navigation through handleUri and records hand-offs in lastUrl.
 * When the main document fails, it swaps in about:blank and offers a retry dialog, using
 * currentUrl and isResumed. PageChromeClient answers storage quota and geolocation prompts; a
 * geolocation answer waits in geoCallback and geoOrigin until onRequestPermissionsResult receives
 * request code 1. Lifecycle methods forward pause and resume to the WebView, start and stop cookie
 * syncing, and drive the refresh menu item from loadingPage.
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

public class Html122657 extends MivorioActivity {
    /**
     * Static, so one instance is shared by every instance of this activity; here it is only used
     * for the reachability check.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    /**
     * Stays null until onCreateOptionsMenu runs, and page callbacks can fire before that, so every
     * use checks for null.
     */
    MenuItem refreshItem;
    /**
     * Assigned in onCreate and set back to null by onRenderProcessGone, which is why several
     * methods check it before use.
     */
    WebView webView;
    int selectedIndex = -1;
    private int lastIndex = -1;
    /**
     * When true, sms links skip their own branch and every link without a special scheme goes
     * through the internal/external routing in handleUri; when false, such links load inside the
     * WebView.
     */
    private boolean handleLinksManually = false;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so a
     * menu built mid-load still shows the loading state.
     */
    private boolean loadingPage = false;
    /**
     * Gates both the WebView geolocation setting and the prompt handler; while false, every site
     * request for location is denied at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * The last page start other than about:blank. handleLoadError uses it to tell main-document
     * failures from subresource ones, and Retry and Refresh reload it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the error dialog is only built while it is true.
     */
    private boolean isResumed;
    /**
     * Holds the WebView's pending answer while the permission request runs. It is set together
     * with geoOrigin and cleared together with it once answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Always requested as a pair with request code 1, the code that onRequestPermissionsResult
     * matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122657_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html122657_activity_title);

        // The instance must exist before the getInstance calls in onPause, onResume and
        // onPageFinished, which would otherwise throw.
        CookieSyncManager.createInstance(this);

        webView =((WebView)this.findViewById(R.id.webView1));
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, so for a package p.q the path is /data/data/p.q/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and per-WebView third-party cookies only exist from API 21, so older
        // devices skip both settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if(android.os.Build.VERSION.SDK_INT > 7){
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoom settings; the on-screen zoom controls stay hidden
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        // Overview mode and wide viewport follow zoomEnabled, so pages lay out at full width and
        // start zoomed out only when zooming is allowed.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved here: the URL and MIME type go to whatever app can view them. If
        // no app matches that pair, the bare URL goes to IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                openIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(openIntent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Source priority: navigation extra, then saved WebView state, then the default URL
        // resource. Because the extra wins, recreating the activity reloads that asset rather than
        // restoring history.
        Intent i = getIntent();
        String pageName = "";
        if (i!= null)
            pageName = i.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");

        if (pageName != null && !pageName.equals("")) {
            final String localPath = "file:///android_asset/Html122657";
            String fullFilePath = localPath.concat(pageName);
            webView.loadUrl(fullFilePath);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Html122657_webview_content));
        }

        // The same placement is loaded again from onDelayedAdLoad.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView may already be destroyed after a render-process crash, so only a live one
        // saves its history.
        if( webView != null )
        {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a result for code 1 with a prompt still pending is handled here; any other result
        // goes to the superclass.
        if( requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // Handle geolocation permissions
            boolean permissionGranted = false;
            // An empty result, as when the request is interrupted, counts as denied, and every
            // entry must be granted; for example, fine granted but coarse denied gives false.
            if (grantResults.length > 0) {
                permissionGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
            }
            // The retain argument is false, so the WebView asks again the next time this origin
            // wants a location.
            geoCallback.invoke(geoOrigin, permissionGranted, false);
            // Clearing both stops a later code-1 result from answering an old callback a second
            // time.
            geoCallback = null;
            geoOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    final class PageChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates, so a 5 MB estimate raises the quota to 10
            // MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Handles requests for geolocation permissions
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, the request is refused without remembering the choice, and no
            // permission dialog appears.
            if( !geolocationEnabled ) {
                callback.invoke(origin, false, false);
                return;
            }

            // Either location permission missing is enough to ask. The callback and origin are
            // stored first because the answer arrives later, in onRequestPermissionsResult.
            if( (android.support.v4.content.ContextCompat.checkSelfPermission(Html122657.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                    (android.support.v4.content.ContextCompat.checkSelfPermission(Html122657.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                geoCallback = callback;
                geoOrigin = origin;
                // The explanation dialog only appears when the system says a rationale should be
                // shown; otherwise the permissions are requested directly.
                if( ActivityCompat.shouldShowRequestPermissionRationale(Html122657.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html122657.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Display a dialog with rationale
                    String message = getString(R.string.location_permission_request);
                    // One listener serves both buttons and tells them apart by the which value.
                    // Positive starts the request, whose outcome comes back through
                    // onRequestPermissionsResult; negative denies the page straight away.
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permissions
                                    ActivityCompat.requestPermissions(Html122657.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Deny the request
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    // Dismissing the dialog without a button also denies, so the page still gets
                    // an answer.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Deny the request
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html122657.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, clickListener)
                            .setNegativeButton(android.R.string.cancel, clickListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                }
                else {
                    // Request the permissions
                    ActivityCompat.requestPermissions(Html122657.this, locationPermissions, 1);
                }
            }
            else {
                // Both permissions are already held, so the page is allowed at once, again without
                // retaining the choice.
                callback.invoke(origin, true, false);
            }
        }
    }

    final class PageWebViewClient extends WebViewClient {
        /**
         * The last URL handed off or allowed to load; when the WebView later navigates to
         * about:blank, handleUri replays this value.
         */
        private String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail details)
        {
            // The destroyed WebView is dropped so later null checks skip it. Returning true tells
            // the framework the app has handled the crash and should keep running.
            if( webView != null)
            {
                // The rendering process has exited. The application must call WebView.destroy()
                // on the WebView and remove it from the view system.
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Handle all document load errors
         *
         * @param view       WebView object
         * @param failedUrl  failed URL
         */
        private void handleLoadError(final WebView view, final String failedUrl) {
            // Only a failure of the page recorded in currentUrl reacts; failed subresources are
            // ignored. Loading about:blank hides the error page, and since onPageStarted skips
            // about:blank, currentUrl keeps the failed URL for Retry.
            if (currentUrl != null && currentUrl.equals(failedUrl)) {
                view.loadUrl("about:blank");

                // The blank page is still loaded while paused, but no dialog is built for a
                // stopped or finishing activity.
                if( !isResumed || isFinishing()) {
                    // Cannot create a dialog on a stopped activity
                    return;
                }

                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Html122657.this);
                alertBuilder.setTitle("No Internet connection");
                alertBuilder.setMessage("Please check your connection and try again.");
                alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // currentUrl is read when the button is clicked, so Retry loads whatever
                        // page failed most recently.
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel button was pressed
                        dialog.dismiss();
                    }
                });
                android.support.v7.app.AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            }
        }

        /**
         * Handle loss of connectivity errors
         *
         * @param view        WebView object
         * @param errorCode   error code
         * @param description ignored
         * @param failingUrl  failing URL
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // The older callback only supplies the URL string; both error callbacks end in
            // handleLoadError.
            handleLoadError(view, failingUrl);
        }

        /**
         * Handle loss of connectivity errors
         *
         * @param view    WebView object
         * @param request WebResourceRequest object
         * @param error   WebResourceError object
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This callback also fires for subresources, so the URL string lets handleLoadError's
            // currentUrl comparison filter them out.
            handleLoadError(view, request.getUrl().toString());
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
            // A null or empty URL is blocked: returning true stops the load, and lastUrl records
            // it.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUri(view, uri);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload; it follows the same routing as the string version.
            Uri url = request.getUrl();
            return handleUri(view, url);
        }

        /**
         * lastUrl is updated before the attempt, so even a failed hand-off is remembered. The
         * result is true only if startActivity did not throw, and an errorMessageId of 0
         * suppresses the toast.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0)
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Like launchIntent, but IntentHelper builds the intent from the scheme, and a failure
         * always shows the generic no-app toast.
         */
        private boolean launchIntentWithScheme(Uri uri, String scheme) {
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
         * Returning false lets the WebView load the URI; true means it was handed off or blocked.
         * Branches are tried in order and the first match wins. Hand-off results are ignored, so a
         * special scheme returns true even when no app opens it.
         */
        private boolean handleUri(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlStr = uri.toString();

            // The external check comes first, so a URI it accepts never reaches the scheme
            // branches below.
            if( UrlChecker.isAppLink(uri)) {
                // Open link in another app
                if (!IntentHelper.openAppLink(Html122657.this, uri)) {
                    Toast.makeText(getApplicationContext(),getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // Open the dialer
                Uri data = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, data, R.string.dialer_not_available);
                return true;
            }
            else if (!handleLinksManually && ("sms".equals(scheme)||"smsto".equals(scheme))) {
                // Open text messaging application
                Uri data = IntentFactory.prepareUri(uri, 5432);
                launchIntentWithScheme(data, scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                // Open mail application
                Uri data = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, data, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                // Open map application
                Uri data = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, data, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                // Open market item
                Uri data = IntentFactory.prepareUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, data, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                // Open YouTube link
                Uri data = IntentFactory.prepareUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, data, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (handleLinksManually) {
                // open links outside the WebView, except those that load inside it
                Uri data = null;
                String dataStr = null;
                try {
                    if( UrlChecker.isWebUrl(uri)) {
                        lastUrl = urlStr;
                        return false;
                    }

                    data = IntentFactory.toExternalUri(uri);
                    dataStr = data.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), dataStr);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = dataStr;
                    return true;
                } catch (Exception e) {
                    // Fall through to the error message below
                }

                if( UrlChecker.isWebUrl(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = urlStr;
                }
                else if( data != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(data)), Toast.LENGTH_SHORT).show();
                    lastUrl = dataStr;
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlStr;
                }
                return true;
            }
            else {
                // The bundled webkit asset folder always loads inside the WebView and leaves
                // lastUrl unchanged.
                if ("file:///android_asset/webkit/".equals(urlStr)) {
                    return false;
                }
                if (urlStr != null) {
                    // A navigation to about:blank is replaced by replaying lastUrl. Special
                    // schemes go back through handleUri, so for example a mailto link reopens the
                    // mail app, while any other URL is loaded directly, so the blank page itself
                    // never loads this way.
                    if ("about:blank".equalsIgnoreCase(urlStr)) {
                        uri = Uri.parse(lastUrl);
                        scheme = uri != null ? uri.getScheme() : null;
                        boolean specialScheme =
                                "mivorio".equals(scheme) ||
                                        "tel".equals(scheme) ||
                                        "mailto".equals(scheme) ||
                                        "geo".equals(scheme) ||
                                        "market".equals(scheme) ||
                                        "vnd.youtube".equals(scheme) ||
                                        "sms".equals(scheme)||
                                        "smsto".equals(scheme);
                        if (specialScheme) {
                            handleUri(view, uri);
                        } else {
                            view.loadUrl(lastUrl);
                        }
                        return true;
                    } else {
                        // An ordinary URL is recorded and then loaded by the WebView, because the
                        // method ends by returning false.
                        lastUrl = urlStr;
                    }
                }
            }
            return false;
        }

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl on the real page while the error handler's
            // blank page loads.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loadingPage = true;
            // Shows the loading state on the refresh item if the menu already exists.
            updateRefreshIcon();
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            loadingPage = false;
            if( refreshItem != null ) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Pushes cookies to persistent storage after each page, in step with the syncing
            // started in onResume.
            CookieSyncManager.getInstance().sync();
            // Clearing history after the blank page means Back cannot land on the blank page or on
            // the failed page behind it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }
    }

    /**
     * Called from onPageStarted and onCreateOptionsMenu; it does nothing until the menu exists.
     */
    protected final void updateRefreshIcon() {
        if( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's own history; only when no history is left does
        // the activity handle the key.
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
        // Get reference to the refresh item
        refreshItem = menu.findItem(R.id.refresh);
        // A page that began loading before the menu existed would otherwise leave the item without
        // its loading state.
        if( loadingPage )
            updateRefreshIcon();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if( id == R.id.refresh ) {
            if( webView != null) {
                // Refresh loads currentUrl rather than reloading, so after an error swap it
                // returns to the failed page instead of reloading about:blank.
                if( currentUrl != null )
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
        // The WebView's own pause hook is reached by name through invokeWebViewMethod. isResumed
        // turns false last, which stops error dialogs until onResume runs.
        invokeWebViewMethod("onPause");
        CookieSyncManager mgr = CookieSyncManager.getInstance();
        mgr.stopSync();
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
        // The WebView resumes and cookie syncing restarts before isResumed allows dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager mgr = CookieSyncManager.getInstance();
        mgr.startSync();
        isResumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout that onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. If the method is missing
     * or the call throws, nothing happens, and a destroyed WebView is skipped.
     */
    private void invokeWebViewMethod(String name) {
        if( webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label that analytics reports for this activity.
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
