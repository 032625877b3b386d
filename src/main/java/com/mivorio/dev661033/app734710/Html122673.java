/*
 * Shows bundled HTML or a start URL in a WebView and sends links with special schemes to other
 * apps. onCreate configures the WebView and picks what to load: an asset subpage named in the
 * launch intent, then saved state, then a string-resource URL. ChromeWebClient answers
 * storage-quota and geolocation prompts; when location permission is missing it stores the
 * prompt's callback and origin in fields that onRequestPermissionsResult answers and clears.
 * PageWebViewClient tracks currentUrl (the last real page started) and lastUrl (the last URL it
 * routed), which refresh, the Retry dialog and the about:blank replay reuse. pageLoading and
 * refreshItem tie page progress to the toolbar refresh item, whichever of the two appears first.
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
import android.support.v4.view.MenuItemCompat;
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

public class Html122673 extends MivorioActivity {
    /**
     * Assigned in onCreate and set back to null by PageWebViewClient when the renderer process is
     * gone.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs; each shown use checks for null first.
     */
    MenuItem refreshItem;

    int requestCode = -1;
    private int resultCode = -1;
    /**
     * Last URL whose load started, excluding about:blank; showConnectionError compares failures
     * against it, and refresh and Retry reload it. Null before the first page starts.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; the connection-error dialog is built only while it
     * is set.
     */
    private boolean resumed;

    /**
     * Never assigned elsewhere, so handleUrlScheme always takes the sms/smsto branch and never the
     * custom-handling branch; flipping it swaps which of those two runs.
     */
    private boolean customUrlHandling = false;

    /**
     * True from onPageStarted to onPageFinished; onCreateOptionsMenu reads it so a load that began
     * before the menu existed still gets the indicator.
     */
    private boolean pageLoading = false;

    // true to enable geolocation functionality, false to disable

    private boolean geolocationEnabled = false;

    // true to enable zoom controls for the browser, false to disable
    private boolean zoomEnabled = true;

    /**
     * One pending geolocation prompt at a time: a second prompt arriving before the permission
     * result overwrites the first one's callback and origin.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Both permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private final static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one helper serves every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122673_activity_title);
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
    protected void setContentView() {
        // The layout must hold webView1 and contentAdLayout, which onCreate and onDelayedAdLoad
        // look up by id.
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inner rather than static because it reads geolocationEnabled and writes the pending
     * geolocation fields of the enclosing activity.
     */
    final class ChromeWebClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String origin, String rawDbName, long currentQuota, long dbSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota is exceeded the new quota is twice the current database size,
            // e.g. a 5 MB database is allowed 10 MB.
            quotaUpdater.updateQuota(dbSize*2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off every origin is refused immediately and the answer is not
            // retained, so the prompt can come again.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            int grantedLocation = ContextCompat.checkSelfPermission(Html122673.this, Manifest.permission.ACCESS_FINE_LOCATION);
            int grantedCoarseLocation = ContextCompat.checkSelfPermission(Html122673.this, Manifest.permission.ACCESS_COARSE_LOCATION);

            // Both fine and coarse must already be granted to allow without asking; holding only
            // one still goes down the request path.
            if (grantedLocation == PackageManager.PERMISSION_GRANTED && grantedCoarseLocation == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            }

            else {
                // Keep the callback and origin until the permission request returns
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;

                // True when the user denied either permission earlier without choosing never to be
                // asked again; then an explanatory dialog precedes the system request.
                boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html122673.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Html122673.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                // Check if we should prompt for permissions
                if (!shouldShowRequestPermissionRationale) {
                    // The answer arrives in onRequestPermissionsResult under request code 1.
                    ActivityCompat.requestPermissions(Html122673.this, locationPermissions, 1);
                }

                else {
                    String message = getString(R.string.location_permission_request);
                    // Negative denies the stored origin, positive starts the system request, and
                    // any other button does nothing, so the callback stays stored.
                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                }

                                default: {
                                    break;
                                }

                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Html122673.this, locationPermissions, 1);
                                    return;
                                }
                            }
                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelled
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(Html122673.this);
                    builder.setMessage(message);
                    builder.setPositiveButton(android.R.string.ok, buttonListener);
                    builder.setNegativeButton(android.R.string.cancel, buttonListener);
                    builder.setOnCancelListener(cancelListener);
                    builder.create().show();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Clients and settings are all applied before any loadUrl or restoreState, so the first
        // page already runs with them.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html122673_activity_title);

        // Must run before onPageFinished, onPause and onResume, which call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeWebClient());

        // Only switches WebView geolocation on; the prompt handler checks the same flag again.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, e.g. /data/data/com.mivorio.dev661033.app734710/databases/
        // for this app.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and the third-party cookie setting exist only from Lollipop (API 21),
        // hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives pinch zoom, overview mode and wide viewport together, while the
        // on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to any app that can view the URL with its MIME type; when none exists
        // IntentHelper.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                }

                catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Determine if we have a subpage to load
        String page = "";
        // Without an intent page stays empty; getStringExtra may also return null, and the next
        // test handles both.
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/" + "Html122673" + page;
            webView.loadUrl(url);
        }

        else if (savedInstanceState != null) {
            // Saved state is used only when no subpage was requested, so a subpage extra wins even
            // after the activity is recreated.
            webView.restoreState(savedInstanceState);
        }

        else {
            webView.loadUrl(getString(R.string.Html122673_webview_content));
        }

        // onDelayedAdLoad repeats this same call later.
        AdManager.loadAd(this,
                (LinearLayout)this.findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is null once the renderer is gone, and saving is skipped then.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * For each navigation decides whether the WebView loads it itself (false) or the app has dealt
     * with it (true), and reports page start, finish and failure to the activity.
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL this client routed, launched or left to the WebView; the about:blank branch
         * replays it. Starts empty.
         */
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Drop the WebView whose renderer has gone
            if (webView != null) {
                // Returning true tells the system the app dealt with the loss, so the app process
                // is not killed; the null field then makes the checked uses of webView skip it.
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void showConnectionError(final WebView view, final String url) {
            // Failures of subresources or of any URL other than the current page are ignored; only
            // the current page's failure blanks the view.
            if (currentUrl != null && currentUrl.equals(url)) {
                //Stop loading page
                view.loadUrl("about:blank");

                // Report the error only while the activity is in the foreground
                if (resumed) {
                    // Avoids building a dialog for an activity that is already finishing.
                    if (!isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Html122673.this);
                        builder.setTitle("No Internet connection");
                        builder.setMessage("Please check your connection and try again.");
                        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (currentUrl != null) {
                                    // Loading about:blank did not replace currentUrl, because
                                    // onPageStarted skips that URL, so Retry reloads the page that
                                    // failed.
                                    view.loadUrl(currentUrl);
                                }
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                        builder.create().show();
                    }
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favIcon) {
            // about:blank is the placeholder shown after errors, so it never becomes currentUrl
            // and refresh keeps pointing at the real page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            // Has an effect only once the menu exists; otherwise onCreateOptionsMenu shows it
            // later from pageLoading.
            showLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;

            // Skipped while the menu has not been created.
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Cookies are flushed after every finished page, blank ones included.
            CookieSyncManager.getInstance().sync();

            // Clear the history once the blank page has loaded
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks route the failing URL through showConnectionError, so either
            // API level behaves the same.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
            // Fall through to default implementation
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String urlString) {
            // Null or empty URLs are swallowed: recorded as lastUrl and reported handled, so the
            // WebView loads nothing.
            if (urlString == null || urlString.equals("")) {
                lastUrl = urlString;
                return true;
            }

            Uri url = Uri.parse(urlString);
            return handleUrlScheme(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            // Shares handleUrlScheme with the string overload, so routing is identical across API
            // levels.
            return handleUrlScheme(view, request.getUrl());
        }

        /**
         * Records lastUrl before trying, so a later about:blank replay uses this URI even when
         * launching fails. Any exception becomes a toast, unless toastTextId is 0, plus false;
         * handleUrlScheme ignores that result and reports true anyway.
         */
        private boolean launchIntentForUri(String action, Uri uri, int toastTextId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }

            catch (Exception e) {
                if (toastTextId != 0) {
                    Toast.makeText(getApplicationContext(), toastTextId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Used for sms links, whose scheme is "sms" or "smsto". Every
         * failure shows the same no-app toast and returns false.
         */
        private boolean launchSchemeIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }

            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Checks run in a fixed order and the first match wins: web URLs as UrlChecker.isWebUrl
         * judges them, tel, sms/smsto, mailto, geo, market, vnd.youtube, the custom branch, two
         * literal URLs, and finally the WebView default. True means the WebView must not load the
         * URL; for example a geo: link launches ACTION_VIEW and returns true whether or not an app
         * opened it.
         */
        private boolean handleUrlScheme(final WebView view, Uri url) {
            String scheme = url.getScheme();
            String urlString = url.toString();

            // A failure from IntentHelper.openAppLink only shows a toast; the URL is still reported
            // handled, so the WebView never loads it itself.
            if (UrlChecker.isWebUrl(url)) {
                if (!IntentHelper.openAppLink(Html122673.this, url)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = url.toString();
                return true;
            }

            else if ("tel".equals(scheme)) {
                // The dialer gets the number UrlChecker.getPhoneNumber extracts, passed through
                // IntentFactory.prepareUri; failures only toast.
                launchIntentForUri(Intent.ACTION_DIAL,
                        IntentFactory.prepareUri(UrlChecker.getPhoneNumber(url), 5432),
                        R.string.dialer_not_available);
                return true;
            }

            else if (!customUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchSchemeIntent(IntentFactory.prepareUri(url, 5432), scheme);
                return true;
            }

            else if ("mailto".equals(scheme)) {
                launchIntentForUri(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(url, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }

            else if ("geo".equals(scheme)) {
                launchIntentForUri(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(url, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            else if ("market".equals(scheme)) {
                launchIntentForUri(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(url, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            else if ("vnd.youtube".equals(scheme)) {
                launchIntentForUri(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(url, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            else if (customUrlHandling) {
                // Reached only with customUrlHandling on and no scheme above matched; both locals
                // start null so the catch can tell how far the transformation got.
                String encodedUrl = null;
                Uri encodedUri = null;
                try {
                    if (UrlChecker.isWebUrl(url)) {
                        // Let the WebView load intent-scheme URIs itself
                        lastUrl = urlString;
                        return false;
                    }

                    // A missing app only toasts here; any other exception from transforming or
                    // opening falls to the outer catch.
                    encodedUri = IntentFactory.toExternalUri(url);
                    encodedUrl = encodedUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), encodedUrl);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = encodedUrl;
                    return true;
                }

                catch (Exception e) {
                    // Opening failed - report which URL couldn't be opened

                    if (UrlChecker.isWebUrl(url)) {
                        // The toast names the most specific URL known: the shortened intent link,
                        // else the transformed URI if it was built, else the original.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    }

                    else if (encodedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(encodedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = encodedUrl;
                    }

                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    }

                    return true;
                }
            }

            else if ("file:///android_asset/webkit/".equals(urlString)) {
                // Let the WebView load this asset path itself
                return false;
            }

            else if ("about:blank".equalsIgnoreCase(urlString)) {
                // Handle the previous URL again if it has a special scheme, otherwise reload it
                Uri previousUrl = Uri.parse(lastUrl);
                // Replays lastUrl instead of showing a blank page: with lastUrl "tel:123" the
                // dialer opens again, while an ordinary page URL is simply loaded again.
                boolean specialScheme = false;
                if (previousUrl != null) {
                    String previousScheme = previousUrl.getScheme();
                    specialScheme = "mivorio".equals(previousScheme) || "tel".equals(previousScheme)
                            || "mailto".equals(previousScheme) || "geo".equals(previousScheme)
                            || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme)
                            || "sms".equals(previousScheme) || "smsto".equals(previousScheme);
                }

                if (specialScheme) {
                    handleUrlScheme(view, previousUrl);
                }

                else {
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // Anything unmatched is recorded and left to the WebView, which loads it in place.
            lastUrl = urlString;
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled here; other codes, or a result with no stored prompt, go
        // to the superclass.
        switch (requestCode) {
            case 1: {
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean permissionGranted = true;
                    // An empty result array, which the system sends when the request was
                    // interrupted, counts as denied; otherwise every entry must be granted, so
                    // fine granted with coarse denied gives false.
                    if (grantResults.length > 0) {
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                permissionGranted = false;
                                break;
                            }
                        }
                    } else {
                        permissionGranted = false;
                    }

                    pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
                    // Cleared after invoking so a later result cannot answer the same prompt
                    // twice.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    return;
                }

                break;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored refreshItem.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history

        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        // If it wasn't the Back key or there's no web page history, use the default behavior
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Stored so the page callbacks can reach it; pageLoading covers a load that began before
        // the menu was built.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // currentUrl is preferred over reload so that after an error, with about:blank
                // showing, refresh loads the real page rather than the blank one.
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
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();

        // Cleared so a load error arriving in the background shows no dialog.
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
        // Loads the same banner into the same container that onCreate uses.
        super.onDelayedAdLoad();

        AdManager.loadAd(this,
                (LinearLayout)this.findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Calls the named no-argument WebView method by reflection; a missing method, access failure
     * or exception thrown inside it is swallowed so the lifecycle continues.
     */
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try {
                WebView.class.getMethod(method).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
}
