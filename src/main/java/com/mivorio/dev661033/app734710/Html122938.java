/*
 * Shows a WebView screen that first loads a bundled asset page named by an intent extra, otherwise
 * a saved WebView state, otherwise a default URL from resources. UrlWebViewClient decides for each
 * navigation whether the WebView loads it or an outside activity gets it. It records currentUrl,
 * the last page started, and lastUrl, the last navigation it decided, and offers a retry dialog
 * when the current page fails. ChromeClient answers geolocation prompts and may ask for runtime
 * location permissions. That answer comes back through onRequestPermissionsResult with request
 * code 1, using pendingGeoCallback and pendingGeoOrigin, which both sides share. Lifecycle methods
 * pass pause and resume to the WebView and stop or start cookie syncing, and the refresh menu
 * item's animation follows the loading flag.
 */
package com.mivorio.dev661033.app734710;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Html122938 extends MivorioActivity {

    int pageIndex = -1;
    private int savedPageIndex = -1;
    WebView webView;
    /**
     * Never changed in the shown code, so it stays false. While false, sms and smsto links go
     * through startIntentForUri and the external-handler branch of handleUrl is skipped.
     */
    private boolean useExternalHandler = false;
    /**
     * Set true in onPageStarted and false in onPageFinished. onCreateOptionsMenu reads it so that
     * a menu built in the middle of a load still starts the animation.
     */
    private boolean loading = false;
    /**
     * Fixed at false here. It gates both the WebView geolocation setting in onCreate and the
     * prompt handler, which then denies every request.
     */
    private boolean geolocationEnabled = false;
    /**
     * True only between onResume and onPause. showLoadError uses it so the error dialog is built
     * only while the activity is in the foreground.
     */
    private boolean resumed;
    /**
     * One flag drives the built-in zoom, zoom support, overview mode and wide viewport settings
     * together.
     */
    private boolean zoomEnabled = true;

    /**
     * Stays null until onCreateOptionsMenu runs, so every animation call checks it first.
     */
    MenuItem refreshItem;

    /**
     * Both permissions are requested together under request code 1. onRequestPermissionsResult
     * treats the request as allowed only if every result is granted.
     */
    private static String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Holds the WebView's geolocation answer while a rationale dialog or a system permission
     * dialog is open. onRequestPermissionsResult invokes it and clears it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Static, so one helper serves every instance of this activity.
     */
    private static ActivityHelper reachability = new ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122938_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122938_activity_title);

        // The CookieSyncManager instance is created here, before onResume, onPause and
        // onPageFinished fetch it with getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name, for example "/data/data/" +
        // package + "/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and the third-party cookie switch exist only from API 21, so older
        // devices skip both.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Set up the zoom controls
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Handle downloads if necessary
        webView.setDownloadListener(new DownloadListener() {
            // Gives the download URL and its MIME type to any activity that can view them. If none
            // can, IntentHelper.openUrl gets the bare URL without the type.
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException activityNotFound) {
                    // if no activity can handle the download, try opening the URL instead
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String pagename = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is absent, which is why the check below
            // tests for null before testing for empty.
            pagename = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        if (pagename != null && !pagename.equals("")) {
            String uri = "file:///android_asset/" + "Html122938" + pagename;
            webView.loadUrl(uri);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html122938_webview_content));
        }

        // The same banner call is repeated in onDelayedAdLoad.
        AdConfig.AdPlacement adPlacement = AdConfig.AdPlacement.CONTENT;
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), adPlacement);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is set to null after the renderer process exits, hence the guard.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches the permission requests made in ChromeClient. Other codes, or a
        // result arriving with no pending callback, go to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // Check that all of the permissions were granted
            boolean allowed = false;
            // An empty grantResults array, as when the request is interrupted, leaves allowed
            // false, so the page is denied.
            if (grantResults.length > 0) {
                allowed = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }

            // The third argument is false, so the WebView does not keep the decision and will
            // prompt again next time.
            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Does nothing until the options menu exists, since refreshItem is null before then.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks back through WebView history first and reaches the activity only when
        // there is no page to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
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
        // Kept so that onPageStarted and onPageFinished can drive the item's animation later.
        refreshItem = menu.findItem(R.id.refresh);

        // If already loading, keep the refresh animation going
        if (loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh loads currentUrl instead of calling reload(). After a load error the WebView
        // shows about:blank, and currentUrl still holds the failed page because onPageStarted
        // never stores about:blank.
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                // The tap is consumed even when the WebView is gone.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing, and clears resumed so that error dialogs are
        // no longer built.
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
        // Mirrors onPause: the WebView resumes and cookie syncing restarts before resumed becomes
        // true.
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
        AdConfig.AdPlacement adPlacement = AdConfig.AdPlacement.CONTENT;
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), adPlacement);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method, an
     * access failure or an exception thrown inside it are all ignored, so the call becomes a no-op
     * where it cannot run.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (InvocationTargetException ignored) {
                return;
            } catch (IllegalAccessException ignored) {
            }
        }
    }

    /**
     * The last URL started that was not about:blank. It is used by the refresh item, by the error
     * check in showLoadError and by the Retry button.
     */
    private String currentUrl;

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

    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for; an estimated 5 MB gives a quota of 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Three paths: deny at once when geolocation is off, allow at once when both permissions
         * are held, otherwise keep the callback and ask the user first.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // If geolocation is disabled for this WebView deny the request.
            // Otherwise ask for the location permissions if they are not granted yet
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html122938.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html122938.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions are already granted, so the origin is allowed without a
                    // dialog, again without keeping the decision.
                    callback.invoke(origin, true, false);
                } else {
                    // Kept here so that onRequestPermissionsResult or the dialog listeners can
                    // answer after the user decides.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // A rationale dialog is shown when the system reports that either permission
                    // needs an explanation; otherwise the system dialog is requested directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html122938.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Html122938.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Provide an explanation why we require location access
                        String msg = getString(R.string.location_permission_request);
                        // One listener serves both buttons. Negative denies the origin, while
                        // positive requests the permissions under code 1, and the answer then
                        // arrives in onRequestPermissionsResult.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User clicked cancel button, tell the WebView the geolocation request was denied
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User approved the dialog, continue the flow and show the Android permission dialog
                                        ActivityCompat.requestPermissions(Html122938.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without pressing a button also denies the origin,
                        // so the WebView is never left without an answer.
                        DialogInterface.OnCancelListener dismissListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User cancelled the dialog, tell the WebView the geolocation request was denied
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        // The builder receives the message, the click listener twice and the
                        // cancel listener before the dialog is shown.
                        new android.support.v7.app.AlertDialog.Builder(Html122938.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(dismissListener)
                                .create().show();
                    } else {
                        // No explanation needed, show the Android permission dialog
                        ActivityCompat.requestPermissions(Html122938.this, LOCATION_PERMISSIONS, 1);
                    }
                }
            }
        }

    }

    /**
     * WebViewClient that tracks the current page, drives the refresh animation, routes navigations
     * through handleUrl and reports load failures.
     */
    final class UrlWebViewClient extends WebViewClient {
        /**
         * The last navigation this client handled or allowed. The about:blank branch of handleUrl
         * returns to it.
         */
        String lastUrl = "";

        /**
         * Returning true tells the system the app has dealt with the lost renderer. The WebView is
         * destroyed and set to null, which is why other methods check webView for null.
         */
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The WebView renderer process has exited and the WebView can't be used any more,
            // so destroy it and don't use it further
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        // Utility to display a dialog if the current URL failed to load
        private void showLoadError(final WebView view, String url) {
            // Only show an error dialog if the failing URL was the last URL navigated to.
            if (currentUrl != null && currentUrl.equals(url)) {
                // Navigate to a blank page to clear current state
                view.loadUrl("about:blank");

                // The about:blank load above happens in every case, but the dialog is built only
                // while the activity is resumed and not finishing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122938.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reload the current URL
                            if (currentUrl != null) {
                                // The view is captured from showLoadError. currentUrl still names
                                // the failed page because the about:blank load did not replace it.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // The dialog is shown only after both buttons are set.
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl on the failed page after showLoadError, so
            // Retry and Refresh reload that page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            // Show refresh animation when loading a page
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Navigation to the page is complete, stop the refresh animation
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flush cookies to storage
            CookieSyncManager.getInstance().sync();

            // When the WebView is told to load about:blank clear the browser history
            if (url.equals("about:blank")) {
                // Clearing history when about:blank finishes stops the back key from returning to
                // the blank page or to the page before it.
                view.clearHistory();
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback. showLoadError acts only if failingUrl equals currentUrl.
            showLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The newer callback also fires for subresources such as images. Comparing with
            // currentUrl in showLoadError limits the dialog to failures of the page itself.
            showLoadError(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A non-empty URL is routed through handleUrl. A null or empty one is stored as
            // lastUrl and consumed, so the WebView does not load it.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based callback sends every URL to handleUrl with no empty check.
            return handleUrl(view, request.getUrl());
        }

        /**
         * lastUrl is set before the attempt, so the about:blank branch can dispatch this URI
         * again. Any exception counts as failure, and a resource id of 0 suppresses the Toast.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int noAppFoundStringResId) {
            // Try to open the external handler for this URL, or display a Toast on failure.
            // Returns true if successful.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (noAppFoundStringResId != 0) {
                    Context context = getApplicationContext();
                    Toast.makeText(context, noAppFoundStringResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Unlike startIntentWithFallback, the intent is built by IntentHelper from the URI and
         * scheme, and a failure always shows the same Toast.
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
            // Try to open the intent built for this URI and scheme, or display a Toast on failure.
            // Returns true if successful.
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Context context = getApplicationContext();
                Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URI is consumed here and false when the WebView should load it.
         * The checks run in order: app URIs, then the listed schemes, then the external-handler
         * branch, then the asset, about:blank and default cases.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UrlChecker.isAppLink(uri)) {
                // When the outside open fails, a Toast shows the display form of the URI; the
                // navigation is consumed either way.
                if (!IntentHelper.openAppLink(Html122938.this, uri)) {
                    Context context = getApplicationContext();
                    Toast.makeText(context, getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Open the dialer
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                // The dialer gets a URI rebuilt from the scheme-specific part only. Every scheme
                // branch returns true whatever the helper returned, so a failed launch still keeps
                // the WebView from loading the URI and the Toast is the only feedback.
                return true;
            } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Open an SMS application
                startIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Open the default email application
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                // Open the maps application
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                // Open the market link
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                // Launch URLs with vnd.youtube scheme
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (useExternalHandler) {
                String uriToLoad = null;
                Uri newUri = null;
                try {
                    // Inside the external-handler branch, web URLs still load in the WebView.
                    // Anything else is converted and opened outside, and a missing activity gives
                    // a Toast but still counts as handled.
                    if (UrlChecker.isWebUrl(uri)) {
                        // Web URLs are loaded by the WebView itself
                        lastUrl = url;
                        return false;
                    }
                    // Open the converted URI outside of the WebView
                    newUri = IntentFactory.toExternalUri(uri);
                    uriToLoad = newUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), uriToLoad);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriToLoad;
                    return true;
                } catch (Exception e) {
                    // Fall through and report the URL that could not be opened
                }
                // Reached only when an exception escaped above. The message shows the normalized
                // web URL, else the converted URI if conversion succeeded, else the original URI.
                if (UrlChecker.isWebUrl(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (newUri != null) {
                    // Show the converted URL instead of the original URL
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = uriToLoad;
                } else {
                    // Just display the URL requested
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                return true;
            }

            // This exact asset URL is always left for the WebView to load.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // about:blank is loaded by showLoadError. Go back to the last URL,
                // handing it to an external app again if it has one of the app schemes
                uri = Uri.parse(lastUrl);
                String lastScheme = uri.getScheme();
                if ("mivorio".equals(lastScheme)
                        || "tel".equals(lastScheme)
                        || "mailto".equals(lastScheme)
                        || "geo".equals(lastScheme)
                        || "market".equals(lastScheme)
                        || "vnd.youtube".equals(lastScheme)
                        || "sms".equals(lastScheme)
                        || "smsto".equals(lastScheme)) {
                    handleUrl(view, uri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Navigate normally, but set the last URL
                lastUrl = url;
                return false;
            }
        }
    }
}
