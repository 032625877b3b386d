/*
 * Shows bundled HTML pages in a WebView screen with a toolbar, a refresh menu item and a content
 * ad. onCreate sets up the view and picks the first page from an intent extra, saved state or a
 * string resource. NavigationClient then decides for each link whether the WebView loads it or an
 * outside app handles it, and ChromeClient answers storage-quota and geolocation prompts. Page
 * callbacks set the shared fields currentUrl and pageLoading, which the refresh item and the error
 * dialog read. Geolocation prompts park their callback in pendingGeoCallback and pendingGeoOrigin
 * until onRequestPermissionsResult answers them.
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
import android.support.v7.app.AlertDialog;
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

public class Html122674 extends MivorioActivity {

    /**
     * Both permissions are requested together under request code 1, and a prompt is allowed only
     * when both are granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    WebView webView;
    int navigationIndex = -1;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks it for null first.
     */
    MenuItem refreshItem;
    private int pendingErrorCode = -1;
    /**
     * The last URL, other than about:blank, that a page started loading. The refresh item and the
     * Retry button reload it, and an error dialog appears only when the failing URL equals it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause, so a connection error dialog never appears while the
     * screen is in the background.
     */
    private boolean resumed;
    /**
     * When true, non-local links and sms links are sent to outside apps instead of loading in the
     * WebView.
     */
    private boolean externalBrowserMode = false;
    /**
     * Lets onCreateOptionsMenu start the loading indicator when the menu is built after a load has
     * already begun.
     */
    private boolean pageLoading = false;
    /**
     * False here, so onCreate leaves WebView geolocation off and ChromeClient denies every
     * location prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all four zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * The prompt callback that is waiting for a permission answer. It is set together with
     * pendingGeoOrigin, and both are cleared once onRequestPermissionsResult invokes it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Static, so every instance of this screen shares one helper.
     */
    private static MivorioActivity.ActivityHelper appHelper = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        // The helper decides reachability from this activity and the "material" key.
        return appHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122674_activity_title);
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

        setToolbarTitle(R.string.Html122674_activity_title);

        // Creates the CookieSyncManager instance that the getInstance() calls in onPause, onResume
        // and onPageFinished depend on.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // The WebView setting is applied only when the flag is on. Prompts still reach
        // ChromeClient either way, and it gives the answer.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new NavigationClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, with the path built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance exist only from API 21, so older
        // devices skip both.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Zoom gestures follow zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that can view its URL and MIME type. If none exists,
        // the URL goes to IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (final ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Start page precedence: a non-empty page extra, then saved WebView state, then the
        // default URL resource.
        String page = "";
        final Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            final String computedUrl = "file:///android_asset/Html122674" + page;
            webView.loadUrl(computedUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html122674_webview_content));
        }
        // The content ad is requested here and again in onDelayedAdLoad.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView can be null after onRenderProcessGone, so saving state is skipped then.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the requests made in ChromeClient. Any other code, or a result that
        // arrives with no pending prompt, goes to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // An empty result array counts as denial, and a single non-granted entry denies the
            // prompt. For example, {GRANTED, DENIED} gives false.
            boolean allowed = (grantResults.length > 0);
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }
            // The last argument is false, so the WebView does not remember the decision and the
            // origin will prompt again later.
            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
            // Clearing both fields makes any later code-1 result fall through to the superclass.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota is exceeded, the new quota is double the estimated size. For
            // example, a 5 MB estimate grants 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With the flag off, the else branch denies every origin without asking the user.
            if (geolocationEnabled) {
                // ask for the location permissions unless both are already granted
                if (!(ContextCompat.checkSelfPermission(Html122674.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html122674.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // The prompt is stored before asking, so either the dialog handlers or
                    // onRequestPermissionsResult can answer it later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // The explanation dialog is shown when the system asks for a rationale for
                    // either of the two permissions.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html122674.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html122674.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // explain the request first
                        final String msg = getString(R.string.location_permission_request);
                        // Yes triggers the real permission request, which is answered later in
                        // onRequestPermissionsResult. Cancel denies the origin at once.
                        final DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122674.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without pressing a button also denies the origin,
                        // so the page is not left waiting for an answer.
                        final DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Html122674.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.yes, handler)
                                .setNegativeButton(android.R.string.cancel, handler)
                                .setOnCancelListener(cancelHandler).create().show();
                    } else {
                        // request the permissions directly
                        ActivityCompat.requestPermissions(Html122674.this, locationPermissions, 1);
                    }
                } else {
                    // allow
                    callback.invoke(origin, true, false);
                }
            } else {
                // prohibit
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides where each navigation goes, reports connection errors for the current page and keeps
     * lastUrl so an about:blank navigation can replay the previous link.
     */
    final class NavigationClient extends WebViewClient {

        /**
         * The last URL this client decided on, whether it was loaded, launched or failed. It
         * starts empty, and an about:blank navigation reuses it.
         */
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // WebView renderer went away, release the dead WebView
            if (webView != null) {
                // The dead WebView is destroyed and the field is nulled, so later uses that check
                // for null skip it. Returning true tells WebView the app handled the crash.
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void showConnectionErrorDialog(final WebView view, final String url) {
            // Only a failure of the current page URL resets the view. Errors reported for other
            // URLs are ignored.
            if (Html122674.this.currentUrl != null && Html122674.this.currentUrl.equals(url)) {
                // reset content
                view.loadUrl("about:blank");

                // show dialog if view not background
                if (Html122674.this.resumed && !Html122674.this.isFinishing()) {
                    // The dialog is shown only while the activity is resumed and not finishing.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html122674.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (Html122674.this.currentUrl != null) {
                                // Retry reloads currentUrl, which the blank reset did not
                                // overwrite because onPageStarted skips about:blank.
                                view.loadUrl(Html122674.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so the error reset keeps the real URL for Retry and refresh.
            if (!url.equals("about:blank")) {
                Html122674.this.currentUrl = url;
            }

            Html122674.this.pageLoading = true;
            // The indicator started here is stopped on the refresh item in onPageFinished.
            startLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Html122674.this.pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are flushed to storage after every finished page.
            CookieSyncManager.getInstance().sync();

            // clear history
            if (url.equals("about:blank")) {
                // When the blank page from an error reset finishes loading, the history is
                // cleared. Back then leaves the screen instead of returning to the failed page.
                view.clearHistory();
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            final int errorCode = error.getErrorCode();
            final String failingUrl = request.getUrl().toString();
            // Both error overloads end in the same dialog logic, keyed on the failing URL.
            showConnectionErrorDialog(view, failingUrl);
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            showConnectionErrorDialog(view, failingUrl);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The newer overload passes the request's Uri on, while the legacy overload below
            // parses the string itself.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded as lastUrl and consumed, so the WebView never loads
            // it.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrlOverride(view, uri);
        }

        /**
         * Records the URI in lastUrl before trying, so even a failed launch is remembered. Returns
         * true on success and false on any exception, after a toast unless failMsg is 0.
         */
        private boolean launchIntentWithFallback(String intentAction, Uri uri, int failMsg) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(intentAction, uri);
                startActivity(intent);
            } catch (Exception e) {
                if (failMsg != 0) {
                    Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Works like launchIntentWithFallback, but IntentHelper.createIntent builds the intent
         * from the scheme and a failure always shows the generic toast.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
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
         * Checks run in a fixed order: app URIs and special schemes first, then external browser
         * mode, then the WebView's own cases. True means the WebView must not load the URL, and
         * false lets it load. Every special-scheme branch returns true even when its launch fails.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App URIs are checked before any scheme, and they are consumed even when opening
            // fails.
            if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122674.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links always go to the dialer, in external browser mode too.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html122674.this.externalBrowserMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html122674.this.externalBrowserMode) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    if (UrlChecker.isWebUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();

                    try {
                        // A missing outside app only shows a toast, and the link still counts as
                        // handled.
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                }
                // Reached only when something in the try block threw. The toast shows the local
                // URL, the converted URI if conversion worked, or else the original URI.
                if (UrlChecker.isWebUrl(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = externalUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean shouldHandle = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    // These are the schemes that handleUrlOverride sends to outside apps, so only
                    // these are re-dispatched rather than loaded.
                    shouldHandle = ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme));
                }
                if (shouldHandle) {
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Every other URL loads in the WebView and becomes lastUrl.
                lastUrl = url;
                return false;
            }
        }
    }

    /**
     * Does nothing until the menu exists. onCreateOptionsMenu calls it again if a load was already
     * running.
     */
    protected final void startLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first, and the activity handles the key only when
        // no history is left.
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
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.webview_options_menu, menu);

        // onPageStarted may run before the menu exists, so the indicator is started here if a load
        // is already in progress.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // reload current view
            case R.id.refresh:
                if (webView != null) {
                    // Loading currentUrl instead of calling reload means that after an error
                    // reset, refresh returns to the failed page rather than reloading the blank
                    // one.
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

    /**
     * Calls a public no-argument WebView method by name. It does nothing when webView is null, and
     * lookup or invocation failures are swallowed.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            // looked up by name, failures are ignored
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused and cookie syncing stops, and clearing resumed suppresses error
        // dialogs until onResume.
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
        // Mirrors onPause: the WebView resumes, cookie syncing restarts and error dialogs are
        // allowed again.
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
        // Makes the same content-ad request as the one in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
}
