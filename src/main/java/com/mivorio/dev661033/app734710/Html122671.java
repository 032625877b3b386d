/*
 * Hosts a WebView that shows bundled HTML: a page named by the launching intent, if it passes a
 * path check; otherwise a restored saved state or the default content string. HtmlViewClient sends
 * every navigation through handleUrl. That method passes phone, messaging, mail, map, store and
 * video links, and optionally all non-internal links, to other apps, and records the last URL so a
 * blank page can be replaced with it. ChromeClient answers page geolocation prompts and may park
 * the callback in shared fields until onRequestPermissionsResult completes it under request code
 * 1. Page start and finish drive the loading flag and the refresh item, and the lifecycle methods
 * pause and resume the WebView and cookie syncing.
 */
package com.mivorio.dev661033.app734710;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

public class Html122671 extends MivorioActivity
{

    /**
     * Static, so every instance of this activity shares one lookup object; isParentReachable
     * passes it this activity and the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentLookup = new MivorioActivity.ActivityHelper();

    /**
     * Assigned in onCreate and set to null in onRenderProcessGone after destroy, so refresh, state
     * saving and the reflective lifecycle calls check it for null first.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so startRefreshAnimation and onPageFinished check
     * it before use.
     */
    MenuItem refreshItem;
    int defaultIndex = -1;
    private int lastIndex = -1;
    /**
     * When false, sms and smsto links go through startIntentForScheme. When true, they and every
     * other non-internal link are converted and opened outside the WebView.
     */
    private boolean useExternalHandling = false;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it to start the
     * refresh animation if the menu appears mid-load.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every page request for location is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * The last main URL that started loading, other than about:blank; refresh, the Retry button
     * and the error filter in handleLoadError all read it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the no-connection dialog is shown only while this is set.
     */
    private boolean resumed;
    /**
     * Set together with pendingGeoOrigin when location permission must first be requested, and
     * cleared once onRequestPermissionsResult answers the page.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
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
        return getString(R.string.Html122671_activity_title);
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
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122671_activity_title);

        // Initialize the cookie sync manager
        CookieSyncManager.createInstance(this);

        // Instantiate the WebView object
        webView = (WebView)findViewById(R.id.webView1);

        // Configure the WebView client
        webView.setWebChromeClient(new ChromeClient());
        // Geolocation reaches pages only when the flag allows it; ChromeClient checks the same
        // flag again.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new HtmlViewClient());

        // Turn on javascript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Enable HTML 5 storage features
        webView.getSettings().setDatabaseEnabled(true);
        // Databases are stored under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie acceptance exist only from Lollipop (API 21),
        // so they are set only there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView,true);
        }

        // Above Android ECLAIR_MR1, enable plugins
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Configure the zoom controls
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that accepts the URL with the server's MIME type. If
        // none is found, ActivityNotFoundException falls back to IntentHelper.openUrl with the
        // bare URL.
        webView.setDownloadListener(new DownloadListener() {
                        @Override
                        public void onDownloadStart(String url, String userAgent,
                                                    String contentDisposition, String mimetype,
                                                    long contentLength) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setDataAndType(Uri.parse(url), mimetype);
                            try {
                                startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                IntentHelper.openUrl(webView.getContext(), url);
                            }
                        }
                }
        );

        // getStringExtra gives null when the extra is absent, so both null and "" below mean that
        // no page was requested.
        String newPage = "";
        Intent intent = getIntent();
        if (intent != null)
            newPage = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");

        // A requested page that fails isAssetPage is dropped, so the activity shows its default or
        // restored content instead of loading an arbitrary path.
        if (newPage != null && !newPage.equals("") && !isAssetPage(newPage))
            newPage = null;

        // With no page requested, saved state, as after a rotation, wins over reloading the
        // default content, so the user's current page and back history survive.
        if (newPage == null || newPage.equals(""))
        {
            // Load the web content
            if (savedInstanceState != null)
            {
                webView.restoreState(savedInstanceState);
            }
            else
            {
                webView.loadUrl(getString(R.string.Html122671_webview_content));
            }
        }
        else
        {
            String path = "file:///android_asset/Html122671" + newPage;
            webView.loadUrl(path);
        }

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Builds the same URL onCreate would load and accepts it only if the parsed path stays under
     * /android_asset/Html122671/ and no decoded segment is ".." or holds a slash or backslash. For
     * example, "/index.html" passes; "/../x.html" fails on the ".." segment; "index.html" yields
     * "/android_asset/Html122671index.html" and fails the prefix test.
     */
    private static boolean isAssetPage(String page) {
        Uri uri = Uri.parse("file:///android_asset/Html122671" + page);
        String path = uri.getPath();
        if (path == null || !path.startsWith("/android_asset/Html122671/"))
            return false;
        for (String segment : uri.getPathSegments()) {
            if (segment.equals("..") || segment.indexOf('/') >= 0 || segment.indexOf('\\') >= 0)
                return false;
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's state is also written to the bundle; onCreate restores it when no page was
        // requested.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * Fine and coarse location are always requested together, both from the rationale dialog and
     * from the direct request.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Handles only request code 1 while a prompt is pending. The page is allowed only if every
     * result is GRANTED, and an empty result array, as after an interrupted request, counts as a
     * denial. Any other result goes to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allowed = true;
            if (grantResults.length > 0) {
                for (int gr : grantResults) {
                    if (gr != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            } else {
                allowed = false;
            }

            // Passing false as the retain argument means the WebView asks again the next time the
            // page wants location.
            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
            // Clearing both fields keeps a later result from answering a callback that was already
            // used.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    final class ChromeClient extends WebChromeClient
    {
        /**
         * Grants twice the estimate, so a database estimated at 5 MB gets a 10 MB quota, which
         * leaves room before the next quota request.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Provide double the estimated size of the HTML 5 storage database.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation disabled, the page is refused without asking the user.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else {
                // The page is allowed at once only when fine and coarse location are both already
                // granted.
                if ((ContextCompat.checkSelfPermission(Html122671.this, Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(Html122671.this, Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // Saved before any dialog or request, because the answer comes later from the
                    // dialog listeners or from onRequestPermissionsResult.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // Right now, the location permission is not yet granted
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html122671.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html122671.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                               // The negative button denies the page at once. The positive button
                               // starts the system request with code 1, which ends in
                               // onRequestPermissionsResult.
                               switch (which) {
                                   case DialogInterface.BUTTON_NEGATIVE:
                                       pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                       break;
                                   case DialogInterface.BUTTON_POSITIVE:
                                       ActivityCompat.requestPermissions(Html122671.this, locationPermissions, 1);
                                       break;
                               }
                            }
                        };
                        // Dismissing the dialog without pressing a button also denies the page.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(Html122671.this);
                        dlg.setMessage(message);
                        dlg.setPositiveButton(android.R.string.ok, listener);
                        dlg.setNegativeButton(android.R.string.cancel, listener);
                        dlg.setOnCancelListener(cancelListener);
                        dlg.create().show();
                    }
                    else
                    {
                        // Request the permission.
                        ActivityCompat.requestPermissions(Html122671.this, locationPermissions, 1);
                    }

                }
            }
        }
    }

    /**
     * Keeps lastUrl between calls; handleUrl uses it to replace an about:blank navigation with the
     * page or link that came before it.
     */
    final class HtmlViewClient extends WebViewClient
    {
        /**
         * Starts empty; set by every branch of handleUrl that handles or lets through a URL,
         * except the webkit asset URL.
         */
        String lastUrl = "";

        /**
         * Returning true reports the renderer loss as handled. The WebView is destroyed and the
         * field nulled because a WebView whose renderer is gone cannot be used again.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroy the webview instance
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Acts only when the failing URL is the current main page, so a failing sub-resource such
         * as an image does not blank the page. The blank page is not recorded in currentUrl, so
         * Retry and refresh still target the failed URL. The dialog appears only while resumed and
         * not finishing.
         */
        private void handleLoadError(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url))
            {
                // Replace the failed page with a blank one
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(
                            Html122671.this);
                    dlg.setTitle("No Internet connection");
                    dlg.setMessage("Please check your connection and try again.");
                    // Retry reloads currentUrl, which still holds the failed address.
                    dlg.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dlg.create().show();
                                }
            }
        }

        /**
         * about:blank is skipped so the error placeholder never overwrites the URL that refresh
         * and Retry need.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank"))
                currentUrl = url;
            // Set here, and also read by onCreateOptionsMenu in case the menu is created after
            // loading began.
            loading = true;
            startRefreshAnimation();
        }

        public void onPageFinished(WebView view, String url) {
            loading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Sync the cookie manager
            CookieSyncManager.getInstance().sync();

            // Clearing history on the blank page means the back key leaves the activity from the
            // error placeholder rather than returning to the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * The older callback, which reports main-page errors only; both overloads end in
         * handleLoadError.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        public void onLoadResource(WebView view, String url) {
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // On API 23 and later this overload also reports sub-resource failures, which the
            // currentUrl check in handleLoadError filters out.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24+ overload; it gives a Uri directly, while the string overload below parses
            // one.
            return handleUrl(view, request.getUrl());
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is consumed without loading anything.
            if (url == null || url.equals(""))
            {
                // A null or empty URL is treated as handled
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Records the URL, then launches an intent with the given action. Any exception shows the
         * message resource unless it is 0, and the method returns false. The callers return true
         * either way, so the WebView never loads these links itself.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int errorMsgResource)
        {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorMsgResource != 0) {
                    Toast.makeText(getApplicationContext(), errorMsgResource, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Like startIntentWithFallback, but IntentHelper builds the intent from the scheme, and a
         * failure always shows the generic no-app message.
         */
        private boolean startIntentForScheme(Uri uri, String scheme)
        {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Returns true when the WebView must not load the URL and false to let it load. The checks
         * run in a fixed order: app links first, then fixed schemes, then external handling, then
         * the special asset and about:blank cases. For example, "tel:123" opens the dialer and
         * returns true; a plain https page with external handling off reaches the last branch,
         * becomes lastUrl and returns false.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();

            String url = uri.toString();

            if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122671.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel URI is normalized by UrlChecker before IntentFactory prepares it; the
                // dialer is only opened, never dialed directly.
                startIntentWithFallback(Intent.ACTION_DIAL,
                        IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!useExternalHandling
                    && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startIntentForScheme(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (useExternalHandling) {
                String fallback = null;
                Uri fallbackUri = null;
                try {
                    if (UrlChecker.isWebUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    fallbackUri = IntentFactory.toExternalUri(uri);
                    fallback = fallbackUri.toString();

                    // A missing target app only shows a toast; the link still counts as handled.
                    try {
                        IntentHelper.openUrl(view.getContext(), fallback);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

                    }
                    lastUrl = fallback;
                    return true;
                } catch (Exception targetex) {
                    if (UrlChecker.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (fallbackUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = fallback;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Ignore this, but don't keep track of the last URL
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Restore the last URL
                Uri backUrl = Uri.parse(lastUrl);
                if (backUrl != null) {
                    String backUrlScheme = backUrl.getScheme();
                    // If the last URL was a link to another app or a special scheme, it goes back
                    // through handleUrl instead of being loaded into the WebView.
                    if ("mivorio".equals(backUrlScheme)
                            || "tel".equals(backUrlScheme)
                            || "mailto".equals(backUrlScheme)
                            || "geo".equals(backUrlScheme)
                            || "market".equals(backUrlScheme)
                            || "vnd.youtube".equals(backUrlScheme)
                            || "sms".equals(backUrlScheme) || "smsto".equals(backUrlScheme))
                        handleUrl(view, backUrl);
                    else
                        view.loadUrl(lastUrl);

                } else {
                    view.loadUrl(lastUrl);
                }
                // about:blank itself is never loaded by this branch; the previous URL takes its
                // place.
                return true;
            } else {
                // Ordinary links load in the WebView and become the URL that a later about:blank
                // is replaced with.
                lastUrl = url;
                return false;
            }
        }
    }

    /**
     * Does nothing until the menu exists; onCreateOptionsMenu calls it again if a load is already
     * running by then.
     */
    protected final void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Navigate back within the WebView history when possible
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
        {
            // Back first walks the WebView's own history and leaves the activity only when none
            // remains.
            webView.goBack();
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }

    public void onStart ()
    {
        super.onStart();
    }

    public void onStop ()
    {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The item is captured for later animation calls. Since a page may already be loading when
        // the menu is built, the animation is started here if needed.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
        {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                {
                    // Loading currentUrl instead of calling reload() means that after an error,
                    // refresh requests the failed page again rather than the blank placeholder.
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
    public void onPause()
    {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and clears resumed, so error dialogs are
        // suppressed while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy()
    {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Mirror of onPause: resumes the WebView and cookie syncing, and allows error dialogs
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout slot that onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method, an
     * access failure or an exception thrown inside the method is swallowed, so the lifecycle calls
     * just do nothing there.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null) {
            Method method = null;
            try {
                method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
}
