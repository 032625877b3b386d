/*
 * Shows pages bundled in the app's assets inside a web view, with a toolbar, ads, a refresh menu
 * item and handling for links and location requests. onCreate configures the view, installs
 * ChromeWebClient and PageWebViewClient, and picks the first page from an intent extra, saved
 * state or a string resource. PageWebViewClient records currentUrl as pages start and lastUrl as
 * links are routed, and these two values drive refresh, retry after errors and the about:blank
 * redirect. ChromeWebClient and onRequestPermissionsResult share pendingGeoCallback and
 * pendingGeoOrigin, so a page's location prompt can be answered after the runtime permission
 * request returns. Pause and resume are forwarded to the view, and cookie syncing is started and
 * stopped with them.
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

public class Html122937 extends MivorioActivity {
    /**
     * Assigned in onCreate, but onRenderProcessGone destroys it and sets it to null, which is why
     * several methods check for null first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so page callbacks that arrive earlier must check it
     * before touching the menu item.
     */
    MenuItem refreshItem;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
     */
    private boolean resumed;
    int unusedIndex = -1;
    private int unusedCode = -1;
    /**
     * When true, handleUrlScheme sends ordinary links to another app instead of the view, and sms
     * and smsto links skip their own branch and take that path too.
     */
    private boolean openExternally = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created while a page is still
     * loading can call startRefreshAnimation straight away.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the view's geolocation setting and the prompt handler; while false, every origin
     * that asks is refused.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives the built-in zoom, zoom support, overview mode and wide viewport settings
     * together.
     */
    private boolean zoomEnabled = true;
    /**
     * Requested with request code 1, the same code that onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
    /**
     * Holds the page's callback while a permission request or rationale dialog is pending, and is
     * cleared once the result is delivered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * The last URL that started loading, other than about:blank; refresh and error handling both
     * depend on it.
     */
    private String currentUrl;

    private static MivorioActivity.ActivityHelper reachabilityChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Html122937_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "HTML Archive"; }

    @Override
    protected void setContentView() {
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up by id.
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html122937_activity_title);

        // Creates the sync manager that onPause, onResume and onPageFinished later get through
        // getInstance, so it has to run before any of them.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeWebClient());
        // The view setting is enabled only when the flag is on; the prompt handler checks the same
        // flag again before it asks for permission.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage path built from the package name, for example
        // /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // From Lollipop onward, mixed content runs in compatibility mode and third-party cookies
        // are accepted for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays active while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hands each download to an app that can view the URL with its reported MIME type, instead
        // of downloading inside the view.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try { startActivity(i); }
                catch (ActivityNotFoundException e) {
                    // No app handles this MIME type; fall back to opening the URL
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String startUrl = "";
        final Intent intent = getIntent();
        if (intent != null)
            startUrl = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");

        // A missing extra (null) and an empty one are treated alike and fall through to saved
        // state or the default page.
        if (startUrl != null && !startUrl.equals("")) {
            String path = "file:///android_asset/Html122937" + startUrl;
            webView.loadUrl(path);
        } else if (savedInstanceState != null) {
            webView.restoreState((savedInstanceState));
        } else {
            // A fresh start with no extra loads the URL held in the string resource.
            webView.loadUrl(getString(R.string.Html122937_webview_content));
        }

        // Fills the ad container in the layout; onDelayedAdLoad repeats the same call later.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the view's back and forward history so onCreate can restore it when no start page
        // is given in the intent.
        if (webView != null)
            webView.saveState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for request code 1 with a prompt still pending are handled here; anything
        // else goes to the superclass.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Access is granted only if the results are non-empty and every entry is granted; for
        // example, [GRANTED, DENIED] gives false, and an empty array counts as denied.
        boolean granted = grantResults.length > 0;
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        // Passing false for retain means the decision is not remembered, so the page will prompt
        // again next time.
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        // Clearing both fields means a later result with code 1 and no pending prompt goes to the
        // superclass.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    protected final void startRefreshAnimation() {
        // Does nothing until the menu exists; onCreateOptionsMenu calls this again if a page is
        // still loading by then.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the view's own history, and leaves the activity only when there is
        // nothing to go back to.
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
        refreshItem = menu.findItem(R.id.refresh);
        // Catches up with a page load that started before the menu was inflated.
        if (pageLoading)
            startRefreshAnimation();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loads currentUrl again instead of calling reload, because after an error the
                    // view is showing about:blank; reload would only reload the blank page, while
                    // currentUrl still holds the page that failed.
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarded by name through invokeWebViewMethod, so a missing method is silently skipped.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while the activity is paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
        // Cleared after pausing, so load errors that arrive while in the background show no
        // dialog.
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
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the ad into the same container used in onCreate.
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on the current view; a
     * missing method, an access failure or an exception thrown inside the method is ignored, and a
     * null view skips the call.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException
                    | IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // ignore
            }
        }
    }

    final class ChromeWebClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for; for example, an estimate of 5 MB gives a
            // 10 MB quota.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // If both location permissions are already granted, the origin is allowed at once;
            // otherwise the prompt is kept pending and answered later through
            // onRequestPermissionsResult or the dialog listeners.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html122937.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html122937.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any request starts, because onRequestPermissionsResult ignores
                    // the result when these fields are null.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // Shows the rationale dialog first when the system says one is due for either
                    // permission.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html122937.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html122937.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        final String message = getString(R.string.location_permission_request);

                        // Positive starts the permission request; negative refuses the pending
                        // origin without asking the system.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122937.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog without choosing counts as a refusal.
                        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html122937.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancel)
                                .create()
                                .show();
                    } else {
                        // With no rationale due, the permission request starts directly.
                        ActivityCompat.requestPermissions(Html122937.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation is off, so every origin is refused and the decision is not retained.
                callback.invoke(origin, false, false);
            }
        }
    }

    final class PageWebViewClient extends WebViewClient {
        /**
         * The last URL routed through handleUrlScheme or the launch helpers; the about:blank
         * branch uses it to decide what to show instead of the blank page.
         */
        String lastUrl = "";

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After this the field is null, so the lifecycle, refresh and save-state code that
            // checks for null leaves the destroyed view alone.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            // The render process has crashed, but the app process itself is still alive.
            return true;
        }

        private void handleLoadError(final WebView view, String failingUrl) {
            // Reacts only when the failing URL is the page currently shown; failures for other
            // URLs, such as sub-resources, are ignored.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Replaces the browser's error page with about:blank; onPageStarted skips that
                // URL, so currentUrl keeps the failed address for Retry and refresh.
                view.loadUrl("about:blank");
                // Shows the dialog only while the activity is in the foreground and not closing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder dlgAlert  = new android.support.v7.app.AlertDialog.Builder(Html122937.this);
                    dlgAlert.setTitle("No Internet connection");
                    dlgAlert.setMessage("Please check your connection and try again.");
                    dlgAlert.setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry loads the failed page again through currentUrl.
                                    if (currentUrl != null)
                                        view.loadUrl(currentUrl);
                                }
                            });
                    dlgAlert.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    dlgAlert.create().show();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so an error page never overwrites the URL that refresh and
            // Retry need.
            if (!url.equals("about:blank"))
                currentUrl = url;
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            // Pushes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();
            // Clearing history after the blank error page means the back key will not return to
            // it.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
            // The older callback and the API 24 one below both end in handleLoadError with the
            // failing URL.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();

            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Non-empty URLs go through handleUrlScheme; a null or empty URL is consumed by
            // returning true, so the view does not load it.
            if (url != null && !url.equals("") )
            {
                Uri uri = Uri.parse(url);
                return handleUrlScheme(view, uri);
            }

            lastUrl = url;
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and later the request's URI goes straight to the same routing as the older
            // overload.
            return handleUrlScheme(view, request.getUrl());
        }

        /**
         * Records the URI in lastUrl before trying; any exception from building or starting the
         * intent shows the given message, unless its id is zero, and returns false. Callers ignore
         * the result and still report the URL as handled.
         */
        private boolean launchIntentWithFallback(String action, Uri schemeUri, int failureMessageId) {
            lastUrl = schemeUri.toString();
            try {
                final Intent intent = new Intent(action, schemeUri);
                startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                if (failureMessageId != 0)
                    Toast.makeText(getApplicationContext(), failureMessageId, Toast.LENGTH_SHORT).show();

                return false;
            }
        }

        /**
         * Like launchIntentWithFallback, but the intent comes from
         * IntentHelper.createIntent and the failure message is always shown.
         */
        private boolean launchIntentForScheme(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

                return false;
            }
        }

        /**
         * Returns true when the app has dealt with the URL and the view must not load it, and
         * false to let the view load it. The checks run in a fixed order, so intent URIs win over
         * every scheme test and the openExternally catch-all comes only after the special schemes.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            String url = uri.toString();

            if (UrlChecker.isAppLink(uri)) {
                // A link that cannot be opened produces a message but is still consumed below, so
                // the view never loads it.
                if (!IntentHelper.openAppLink(Html122937.this, uri))  {
                    // Display a message if we couldn't open the link
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // The number is extracted with UrlChecker.getPhoneNumber before conversion and then
                // goes to the dialer.
                Uri effectiveUri = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432);
                launchIntentWithFallback(Intent.ACTION_DIAL, effectiveUri, R.string.dialer_not_available);
                return true;
            }
            else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri effectiveUri = IntentFactory.prepareUri(uri, 5432);
                launchIntentForScheme(effectiveUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                Uri effectiveUri = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, effectiveUri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                Uri effectiveUri = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, effectiveUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                Uri effectiveUri = IntentFactory.prepareUri(uri, 5432);
                launchIntentWithFallback(Intent.ACTION_VIEW, effectiveUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                Uri effectiveUri = IntentFactory.prepareUri(uri, 5383);
                launchIntentWithFallback(Intent.ACTION_VIEW, effectiveUri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (openExternally) {
                String redirectUrl = null;
                Uri resolved = null;
                try {
                    // Blocked URIs are left for the view itself; every other URI is converted by
                    // toExternalUri and opened in another app.
                    if (UrlChecker.isWebUrl(uri)) {
                        // Let the WebView load this link itself
                        lastUrl = url;
                        return false;
                    }

                    resolved = IntentFactory.toExternalUri(uri);
                    redirectUrl = resolved.toString();

                    try {
                        // A missing handler is caught here, so lastUrl is still updated and the
                        // link is still reported as handled.
                        IntentHelper.openUrl(view.getContext(), redirectUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = redirectUrl;
                    return true;
                }
                catch (Exception ex) {
                    // The failure message uses the most specific URL known when the exception
                    // happened: the sanitized original if it is blocked, otherwise the resolved
                    // URL if conversion succeeded, otherwise the original.
                    if (UrlChecker.isWebUrl(uri)) {
                        // Display a message if we couldn't open the blocked link
                        String safeUrl = UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri));
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, safeUrl),
                                Toast.LENGTH_SHORT).show();

                        lastUrl = url;
                    }
                    else if (resolved != null) {
                        // Display a message if we couldn't open the resolved link
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(resolved)),
                                Toast.LENGTH_SHORT).show();

                        lastUrl = redirectUrl;
                    }
                    else {
                        // Display a message if we couldn't open the link
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)),
                                Toast.LENGTH_SHORT).show();

                        lastUrl = url;
                    }
                    // Even after a failure the link is consumed, so the view never loads it.
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
                // Leave the WebView's own asset page to the WebView
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                // Instead of showing a blank page, handle or reload the last URL

                Uri redirect = Uri.parse(lastUrl);
                // For example, a lastUrl of tel:123 has a listed scheme, so it goes back through
                // the tel branch and opens the dialer instead of showing a blank page.
                boolean handled = false;
                if (redirect != null) {
                    String redirectScheme = redirect.getScheme();
                    handled = "mivorio".equals(redirectScheme) ||
                            "tel".equals(redirectScheme) ||
                            "mailto".equals(redirectScheme) ||
                            "geo".equals(redirectScheme) ||
                            "market".equals(redirectScheme) ||
                            "vnd.youtube".equals(redirectScheme) ||
                            "sms".equals(redirectScheme) ||
                            "smsto".equals(redirectScheme);
                }

                if (handled) {
                    // The redirect's scheme is never about:blank, so this call cannot come back to
                    // the about:blank branch.
                    handleUrlScheme(view, redirect);
                }
                else {
                    // Any other previous URL is loaded straight into the view in place of the
                    // blank page.
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // Default case: the URL is recorded and the view loads it itself.
            lastUrl = url;
            return false;
        }
    }
}
