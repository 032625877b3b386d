/*
 * Runs one screen built around a WebView. It loads a bundled asset page named by an intent extra,
 * a saved WebView state, or a default URL from resources, and it sends clicked links either into
 * the view or out to other apps. ChromeClient handles database quota and geolocation prompts, and
 * it parks a pending prompt in geoCallback and geoOrigin until onRequestPermissionsResult answers
 * it under request code 1. PageClient keeps currentUrl and pageLoading up to date, and these drive
 * the refresh menu item. It also swaps failed main-page loads for about:blank and offers a retry
 * dialog. The lifecycle methods pause and resume the WebView and cookie sync and flip resumed,
 * which decides whether that dialog may appear.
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

public class Html122619 extends MivorioActivity {
    /**
     * One helper is shared by every instance of this screen, and isParentReachable always asks it
     * with the fixed key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    WebView webView;
    MenuItem refreshItem;
    /**
     * Holds the last URL whose load started, skipping about:blank. Refresh reloads it, and the
     * error dialog compares failing URLs against it and retries it.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; the connection error dialog is shown only while it
     * is true.
     */
    private boolean resumed;

    int requestIndex = -1;
    private int savedIndex = -1;
    /**
     * No code here assigns it, so handleUrl always takes the sms branch and never reaches the
     * branch that opens non-internal links in the browser.
     */
    private boolean forceExternalLinks = false;

    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it so that a
     * menu built in the middle of a load still shows progress.
     */
    private boolean pageLoading = false;
    /**
     * Stays false, so onCreate leaves WebView geolocation off and the prompt handler denies every
     * origin at once.
     */
    private boolean geolocationEnabled = false;

    /**
     * One flag drives all five zoom and viewport settings in onCreate, so they change together.
     */
    private boolean zoomEnabled = true;

    /**
     * These are requested together under request code 1, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private static String[] permissionList = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Non-null only while a geolocation prompt waits for the runtime permission result;
     * onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected boolean isParentReachable() {
        return Html122619.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122619_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122619_activity_title);

        // The sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Places WebView databases under the app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from Lollipop on, so older
        // devices skip them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // Downloads are handed to another app as ACTION_VIEW with the URL and MIME type. If no app
        // claims that pair, the URL goes to IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }

            }
        });

        String navInput = "";
        Intent intent = getIntent();
        if (intent != null) {
            navInput = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        String finalUrl = null;

        if (navInput == null || navInput.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html122619_webview_content));
            }
        } else {
            String basePath = "file:///android_asset/Html122619";
            finalUrl = basePath.concat(navInput);
            webView.loadUrl(finalUrl);
        }

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is null after the render process is gone, so the state is saved only while a
        // view still exists.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches both requestPermissions calls in ChromeClient.
        switch (requestCode) {
            case 1: {
                // With no pending prompt there is nothing to answer, and the result falls through
                // to the superclass.
                if ((this.geoCallback == null) || (this.geoOrigin == null)) {
                    break; // No pending geolocation request
                }

                // Access counts as granted only if every result is granted. For example, fine
                // granted and coarse denied gives false, and an empty result array, as from an
                // interrupted request, also counts as denied.
                boolean granted = true;
                if (grantResults.length > 0) {
                    for (int permissionResult : grantResults) {
                        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                } else {
                    granted = false;
                }

                // Passes retain=false, so the WebView asks again on the next prompt. Clearing both
                // fields afterwards keeps a later result from invoking the same callback twice.
                this.geoCallback.invoke(this.geoOrigin, granted, false);
                this.geoCallback = null;
                this.geoOrigin = null;
                return;
            }
            default:
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Called from onPageStarted and onCreateOptionsMenu. Until the menu has been inflated
     * refreshItem is null and this does nothing.
     */
    protected final void showRefreshProgress() {
        if (refreshItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's own history first and leaves the screen only when no
        // earlier page remains.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Keeps the item for PageClient's start and finish callbacks. If a load began before the
        // menu existed, the progress state is applied now.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showRefreshProgress();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloads currentUrl rather than calling reload() so that, after an error has
                // replaced the page with about:blank, refresh returns to the page that failed.
                // reload() is used only before any page has started.
                if (webView != null) {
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

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing, and clearing resumed stops error dialogs from
        // opening while the screen is in the background.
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
        // Mirrors onPause: the WebView and cookie syncing restart, and error dialogs may be shown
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

        // Loads the content ad again into the same layout slot used in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String method) {
        // Does nothing once webView is null. Each of the three reflection failures is caught and
        // dropped, so a missing or failing method never reaches the caller.
        if (webView != null) {
            try {
                WebView.class.getMethod(method).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
                return;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size whatever the current quota is; an estimate of 5 MB
            // yields a 10 MB quota.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Html122619.this.geolocationEnabled) {
                // Both location permissions must already be granted before the origin is allowed
                // at once, without retaining the answer.
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html122619.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (android.support.v4.content.ContextCompat.checkSelfPermission(Html122619.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback is stored before asking, because the answer arrives later in
                    // onRequestPermissionsResult.
                    Html122619.this.geoCallback = callback;
                    Html122619.this.geoOrigin = origin;

                    // The rationale dialog appears if either permission wants one. Its positive
                    // button makes the same request as the else branch, while the negative button
                    // or cancelling denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html122619.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html122619.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // One listener serves both dialog buttons and tells them apart by
                                // the which code.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Request permission
                                        ActivityCompat.requestPermissions(Html122619.this, permissionList, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html122619.this.geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Html122619.this.geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html122619.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        //No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Html122619.this, permissionList, 1);
                    }
                }
            } else {
                // With geolocation switched off, every origin is denied and the answer is not
                // retained.
                callback.invoke(origin, false, false);
            }
        }
    }

    final class PageClient extends WebViewClient {
        /**
         * Records the last URL routed or launched. The about:blank branch of handleUrl reopens it
         * to get back to the page shown before the blank one.
         */
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys and drops the dead view, and returning true reports the crash as handled.
            // Later code such as saving state, refresh and the reflective pause and resume checks
            // webView for null.
            if (Html122619.this.webView != null) {
                Html122619.this.webView.destroy();
                Html122619.this.webView = null;
            }

            return true;
        }

        private void showConnectionErrorDialog(final WebView webView, String failingUrl) {
            // Reacts only when the failing URL is the main page in currentUrl, so failed
            // sub-resources are ignored. Loading about:blank hides the error page, and because
            // onPageStarted skips about:blank, currentUrl still names the page to retry.
            if (Html122619.this.currentUrl != null && Html122619.this.currentUrl.equals(failingUrl)) {
                webView.loadUrl("about:blank");

                // No dialog is built while paused or finishing, because the screen cannot show one
                // then.
                if (!Html122619.this.resumed || Html122619.this.isFinishing()) {
                    return;
                }

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122619.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Reads currentUrl when the button is pressed, so it retries whatever page
                        // last started loading.
                        if (Html122619.this.currentUrl != null) {
                            webView.loadUrl(Html122619.this.currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // The older error callback passes the failing URL directly and takes the same path.
            showConnectionErrorDialog(webView, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // The newer callback reports every request, sub-resources included, and the currentUrl
            // match filters these down to main-page failures.
            showConnectionErrorDialog(webView, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView webView, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            Html122619.this.pageLoading = false;

            if (Html122619.this.refreshItem != null) {

                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

            }

            // Writes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();

            // Clearing history after the blank placeholder means the back key leaves the screen
            // instead of stepping back to the failed page.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }

        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // about:blank is not recorded, so refresh and retry still target the page that failed.
            if (!url.equals("about:blank")) {
                Html122619.this.currentUrl = url;
            }

            Html122619.this.pageLoading = true;

            Html122619.this.showRefreshProgress();
        }

        /**
         * Records lastUrl before launching. Any exception from startActivity shows the given
         * message, unless the id is 0, and makes it return false. The callers in handleUrl ignore
         * the result.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int defaultErrorId) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Html122619.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (defaultErrorId != 0) {
                    Toast.makeText(getApplicationContext(), defaultErrorId,
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same pattern as launchIntentWithFallback, but the intent comes from
         * IntentHelper.createIntent and a failure always shows the generic no-app message.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Html122619.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URL itself, because it was handed off,
         * swallowed or reloaded here, and false to let the view load it. The branches are tried in
         * order, so earlier tests win.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Checked first, so any URI that UrlChecker.isAppLink accepts never reaches the scheme
            // tests below.
            boolean openInExternalApp = UrlChecker.isAppLink(uri);

            if (openInExternalApp) {
                if (!IntentHelper.openAppLink(Html122619.this, uri)) {
                    String urlString = Html122619.this.getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri));
                    Toast.makeText(getApplicationContext(), urlString, Toast.LENGTH_SHORT).show();
                }
                // lastUrl is recorded even when opening failed.
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // DIAL opens the dialer with the number filled in rather than placing the call.
                Uri targetUri = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432);

                launchIntentWithFallback("android.intent.action.DIAL", targetUri, R.string.dialer_not_available);
                return true;
            } else if (!Html122619.this.forceExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri targetUri = IntentFactory.prepareUri(uri, 5432);

                launchIntentForUri(targetUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri targetUri = IntentFactory.prepareUri(uri, 5418);

                launchIntentWithFallback("android.intent.action.VIEW", targetUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri targetUri = IntentFactory.prepareUri(uri, 5418);

                launchIntentWithFallback("android.intent.action.VIEW", targetUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri targetUri = IntentFactory.prepareUri(uri, 5432);

                launchIntentWithFallback("android.intent.action.VIEW", targetUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri targetUri = IntentFactory.prepareUri(uri, 5383);

                launchIntentWithFallback("android.intent.action.VIEW", targetUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (Html122619.this.forceExternalLinks) {
                Uri redirectUri = null;
                String redirectUrl = null;
                try {
                    if (UrlChecker.isWebUrl(uri)) {
                        this.lastUrl = url;
                        return false;
                    }

                    redirectUri = IntentFactory.toExternalUri(uri);

                    redirectUrl = redirectUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), redirectUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = redirectUrl;
                    return true;
                } catch (Exception e1) {
                    // Picks which URI to show in the failure message. A non-null redirectUri means
                    // the conversion worked and a later step threw, so the converted form is
                    // shown.
                    if (UrlChecker.isWebUrl(uri)) {
                        String urlString = Html122619.this.getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri)));
                        Toast.makeText(getApplicationContext(), urlString, Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                    } else if (redirectUri != null) {
                        String urlString = Html122619.this.getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(redirectUri));
                        Toast.makeText(getApplicationContext(), urlString, Toast.LENGTH_SHORT).show();
                        this.lastUrl = redirectUrl;
                    } else {
                        String urlString = Html122619.this.getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri));
                        Toast.makeText(getApplicationContext(), urlString, Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                    }
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                //Last page was blank, go back to the previous page
                Uri uriToLoad = Uri.parse(this.lastUrl);
                // Dispatches lastUrl again. App-scheme URIs go back through handleUrl to relaunch
                // their intent, so a blank page after a mailto link reopens the mail app, while
                // other URLs load into the view. The blank page itself is always consumed.
                if (uriToLoad != null) {
                    String lastScheme = uriToLoad.getScheme();
                    boolean isAppUri = ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));

                    if (isAppUri) {
                        this.handleUrl(view, uriToLoad);
                    } else {
                        view.loadUrl(this.lastUrl);
                    }

                }
                return true;
            } else {
                // An ordinary link is recorded and left to the WebView to load.
                this.lastUrl = url;
                return false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are swallowed without loading anything, and lastUrl takes that
            // same value.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return this.handleUrl(view, uri);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The newer callback already carries a parsed Uri and follows the same routing as the
            // string version.
            Uri uri = request.getUrl();
            return this.handleUrl(view, uri);
        }
    }
}
