/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, a saved
 * state, or a default URL from resources, in that order of preference. onCreate configures the
 * view and installs ChromeClient, which answers geolocation prompts through the runtime-permission
 * flow that onRequestPermissionsResult finishes, and PageClient, which tracks the current page,
 * offers a retry on load errors and routes links by scheme to other apps or back into the view.
 * The clients and the lifecycle and menu callbacks share currentUrl, pageLoading, resumed and
 * refreshItem. onResume and onPause forward to the WebView's methods of the same names and start
 * or stop cookie syncing.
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

/**
 * The Class for the WebView page
 */
public class Html122685 extends MivorioActivity {
    /**
     * Set in onCreate and set to null after the render process dies, so every later user checks it
     * for null first.
     */
    WebView webView;
    /**
     * Last URL a page started loading, other than about:blank; refresh and the retry dialog reload
     * it, so it still names the failed page after the view is blanked.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; the retry dialog is shown only while it is true.
     */
    private boolean resumed;
    private int progressValue = -1;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks it first.
     */
    MenuItem refreshItem;

    //region Configuration

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared ActivityHelper for the "material" key.
        return parentChecker.isReachable(this, "material");
    }
    /**
     * Static, so one helper serves every instance of this activity.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();


    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122685_activity_title);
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
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Fixed flags; with externalHandling false, sms links go through launchIntentForScheme and the
     * external-handling branch of handleUrl never runs.
     */
    private boolean externalHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in mid-load can show
     * the spinner at once.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves geolocation off and every prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings in onCreate together.
     */
    private boolean isZoomAvailable = true;

    //endregion

    // Chrome client used to provide support for location services and database quota
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both permissions must be held; if either is missing, both are requested.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html122685.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html122685.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Permission already granted
                    callback.invoke(origin, true, false);
                } else {
                    // Only one pending prompt is kept; a newer prompt replaces the stored callback
                    // and origin.
                    locationCallback = callback;
                    locationOrigin = origin;
                    // When the system says a rationale is due for either permission, a message is
                    // shown before asking.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html122685.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html122685.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            ) {
                        String message = getString(R.string.location_permission_request);
                        // One listener serves both buttons: positive starts the permission
                        // request, whose answer arrives later, and negative denies the page at
                        // once.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Html122685.this, locationPermissions, LOCATION_PERMISSIONS_REQUEST);
                                    }
                                    break;
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        locationCallback.invoke(locationOrigin, false, false);
                                        return;
                                    }
                                }
                            }
                        };
                        // Dismissing without a button also denies, so the page is not left waiting
                        // for an answer.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                locationCallback.invoke(locationOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html122685.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        // No rationale is due, so the request goes straight to the system.
                        ActivityCompat.requestPermissions(Html122685.this, locationPermissions, LOCATION_PERMISSIONS_REQUEST);
                    }
                }
            } else
                callback.invoke(origin, false, false);
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimate, so an estimate of 2 MB yields a 4 MB quota and leaves
            // room to grow.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    ;

    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;
    private static final int LOCATION_PERMISSIONS_REQUEST = 1;
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // Page client used to handle custom link schemes and respond to change events
    final class PageClient extends WebViewClient {
        /**
         * Last URL routed by handleUrl or a launch helper; an about:blank navigation is
         * re-dispatched from it.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL is the current page, so errors for images or scripts are
         * ignored. The view is blanked to hide the error page, and the dialog appears only while
         * the activity is resumed and not finishing; Retry reloads currentUrl.
         */
        private void showRetryDialog(final WebView view, String failingUrl) {
            if ((currentUrl != null) && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    final android.support.v7.app.AlertDialog.Builder builder =
                            new android.support.v7.app.AlertDialog.Builder(Html122685.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        // Release the WebView when its render process is gone
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true reports the crash as handled so the app keeps running; the destroyed
            // view is dropped, and the other users null-check webView.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl on the real page when showRetryDialog blanks
            // the view.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            // Starts the refresh spinner; onPageFinished ends it.
            showRefreshSpinner();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            // Cookies are flushed after each page so they survive the process.
            CookieSyncManager.getInstance().sync();
            // Clearing history after the blank page stops Back from returning to the blank page
            // that replaced an error.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older callback without a request object; both overloads share showRetryDialog.
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Fires for subresources too; showRetryDialog filters to the current page.
            int code = error.getErrorCode();
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are consumed by returning true and never loaded.
            if ((url != null) && (!url.equals(""))) {
                return handleUrl(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload; unlike the string form it passes the request URL on without an empty
            // check.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Records the URI in lastUrl before launching; any failure shows the given message unless
         * its resource id is 0. handleUrl returns true whatever this returns.
         */
        private boolean launchIntent(String framework_action, Uri uri, int errorMsgRId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(framework_action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorMsgRId != 0)
                    Toast.makeText(getApplicationContext(), errorMsgRId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Lets IntentHelper.createIntent build the intent for the sms schemes; any failure shows
         * the generic no-app message.
         */
        private boolean launchIntentForScheme(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Handle the url link depending on the scheme and check if it should load into the Webview
        // or pass to the activity or other app.
        // Return false to cause the url to be loaded into the Webview otherwise return true
        private boolean handleUrl(WebView view, Uri uri) {
            // Routing order matters: app links first, then tel, sms, mailto, geo, market and
            // YouTube schemes, then external handling, then the asset and about:blank special
            // cases, and finally plain loading.
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // App links are always consumed; when no app opens one, a toast names its host.
            if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122685.this, uri)) {
                    // the original host
                    final String host = uri.getHost();
                    Toast.makeText(getApplicationContext(), Html122685.this.getString(R.string.failed_to_open_url, host), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Launch the dialer with the number
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if ((!externalHandling) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                // Taken only while externalHandling is false; with it on, sms links fall to the
                // external branch.
                launchIntentForScheme(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Each of these launches uses its own failure message and always consumes the
                // link, even when the launch fails.
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandling) {
                // Asks UrlChecker.isWebUrl whether the link stays here; otherwise
                // converts it with IntentFactory.toExternalUri and opens it in another app. A
                // missing app shows a toast but the link is still consumed.
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UrlChecker.isWebUrl(uri)) {
                        // punt back to the webview
                        lastUrl = urlString;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception ex) {
                    // On any other failure the toast names the host of the URI that got furthest:
                    // the original when it belongs in the view, the external one when conversion
                    // succeeded, or else the original.
                    if (UrlChecker.isWebUrl(uri)) {
                        String host = uri.getHost();
                        Toast.makeText(getApplicationContext(), Html122685.this.getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(host)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), Html122685.this.getString(R.string.failed_to_open_url, externalUri.getHost()), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), Html122685.this.getString(R.string.failed_to_open_url, uri.getHost()), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    }
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                // let the WebView load the webkit asset page
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // A blank navigation is re-dispatched from lastUrl: if it held one of the custom
                // schemes listed, such as a tel: link, handleUrl runs again for it; otherwise
                // lastUrl itself is loaded into the view.
                boolean handled = false;
                final Uri theUri = Uri.parse(lastUrl);
                if (theUri != null) {
                    final String theScheme = theUri.getScheme();
                    if ("mivorio".equals(theScheme) || "tel".equals(theScheme)
                            || "mailto".equals(theScheme) || "geo".equals(theScheme)
                            || "market".equals(theScheme) || "vnd.youtube".equals(theScheme)
                            || "sms".equals(theScheme) || "smsto".equals(theScheme)) {
                        handled = true;
                    }
                }
                // if we didn't handle it, then load it
                if (handled)
                    handleUrl(view, theUri);
                else
                    view.loadUrl(lastUrl);
                // Consumed either way, so about:blank itself is never loaded through this path.
                return true;
            } else {
                // Ordinary URLs are recorded and left to the WebView to load.
                lastUrl = urlString;
                return false;
            }
        }
    }

    ;

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The state saved here is restored by onCreate when no navigation extra is present.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setToolbarTitle(R.string.Html122685_activity_title);
        // The sync manager must exist before the sync calls in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        // Installed before loading, so the first page already uses both clients.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's private data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName()
                + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are set only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // All five zoom and viewport settings follow isZoomAvailable; the on-screen zoom buttons
        // stay hidden.
        webView.getSettings().setBuiltInZoomControls(isZoomAvailable);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(isZoomAvailable);
        webView.getSettings().setLoadWithOverviewMode(isZoomAvailable);
        webView.getSettings().setUseWideViewPort(isZoomAvailable);
        // Downloads are offered to an app that views the URL with its MIME type; when none exists,
        // IntentHelper.openUrl opens the URL instead.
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

        // Load new address
        Intent intent = getIntent();
        String navigateTo = "";
        if (intent != null)
            navigateTo = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        if ((navigateTo != null) && (!navigateTo.equals(""))) {
            navigateTo = "file:///android_asset/Html122685" + navigateTo;
            webView.loadUrl(navigateTo);
        } else if (savedState != null) {
            webView.restoreState(savedState);
        } else {
            webView.loadUrl(getString(R.string.Html122685_webview_content));
        }
        // The banner goes into the layout's contentAdLayout container; onDelayedAdLoad loads it
        // again.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only the location request code while a prompt is pending; every other result
        // goes to the superclass.
        if (requestCode == LOCATION_PERMISSIONS_REQUEST &&
                locationCallback != null &&
                locationOrigin != null) {
            // Every result must be granted, so fine denied and coarse granted gives false; an
            // empty array, from an interrupted request, also means denied.
            if (grantResults.length > 0) {
                boolean allGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
                locationCallback.invoke(locationOrigin, allGranted, false);
            } else {
                locationCallback.invoke(locationOrigin, false, false);
            }
            // Cleared so a later result cannot answer a prompt that has already been answered.
            locationCallback = null;
            locationOrigin = null;
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected final void showRefreshSpinner() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; the activity handles Back only when no history is
        // left.
        if (((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && (webView.canGoBack()))) {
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
        // If a page is already loading when the menu is built, the spinner is restored at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading)
            showRefreshSpinner();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Reloading currentUrl rather than calling reload retries the real page after an error
            // blanked the view; reload is the fallback before any page has started.
            case R.id.refresh: {
                if (webView != null)
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Called by name through reflection; any lookup or call failure is ignored, so the step
        // does nothing where it fails.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Clearing this stops retry dialogs from appearing while the activity is paused.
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
        // Mirrors onPause: resumes the view, restarts cookie syncing and re-enables retry dialogs.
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
        // Loads the banner into the same container and placement that onCreate uses.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    int retryCount = -1;

    /**
     * Looks up a public no-argument WebView method by name and calls it; does nothing while
     * webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
                return;
            } catch (IllegalAccessException e) {
                return;
            } catch (InvocationTargetException e) {
                return;
            }
        }
    }
}
