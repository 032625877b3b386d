/*
 * Shows bundled or remote web content in a WebView inside a toolbar activity and routes links,
 * downloads, location prompts and load errors to the rest of the app or to other apps. onCreate
 * configures the WebView, attaches ChromeClient and WebClient, then loads a navigation asset,
 * restores saved state or loads the default page. WebClient records the current page and the last
 * handled link, which the refresh item, the error retry and the about:blank replay all reuse. A
 * location prompt parks its callback in fields until onRequestPermissionsResult answers it under
 * request code 1. onPause and onResume pause and resume the WebView and cookie syncing, and
 * onResume also enables the error dialog.
 */
package com.mivorio.dev661033.app734710;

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

public class Html122645 extends MivorioActivity
{
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
     */
    private boolean resumed;

    WebView webView;
    /**
     * URL of the last page started other than about:blank; refresh and the error retry reload it,
     * and handleLoadError compares failing URLs against it.
     */
    private String currentUrl;

    int pendingCode = -1;
    private int pendingRequest = -1;

    /**
     * While false, sms and smsto links open through launchSchemeIntent and the generic intent
     * conversion branch in handleUrl is skipped.
     */
    private boolean intentFallback = false;

    /**
     * Kept so the loading indicator can be driven from page callbacks that run outside the menu
     * code.
     */
    MenuItem refreshItem;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can restart
     * the indicator.
     */
    private boolean loading = false;

    /**
     * Read in onCreate and on every location prompt; while false, each prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * A pending WebView location prompt, held while the system permission request is in flight and
     * cleared once it is answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both location permissions are always requested together, under request code 1.
     */
    private static String[] locationPermissions = {
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one helper instance serves every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper, passing this activity and the literal "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Html122645_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122645_activity_title);

        // Must run before CookieSyncManager.getInstance is used in onPageFinished, onPause or
        // onResume; getInstance fails if no instance was created.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            // Runs only when the flag is set; otherwise the WebView keeps its default geolocation
            // setting.
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Keeps WebView databases in the app's private databases directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from Lollipop, so older
        // devices skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Built-in zoom follows zoomEnabled, but the on-screen buttons stay hidden, so zooming is
        // by gesture only.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to another app as a VIEW intent with the reported MIME type; if no
        // app accepts it, the URL goes to IntentHelper.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Pick the initial page: a navigation asset, the saved state or the default content
        String asset = "";
        Intent mainIntent = this.getIntent();
        if (mainIntent != null)
        {
            // getStringExtra returns null when the extra is absent, so the check below tests for
            // null before comparing.
            asset = mainIntent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }

        if (asset != null && !asset.equals(""))
        {
            String url = "file:///android_asset/Html122645" + asset;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null)
        {
            // Restores the history saved by onSaveInstanceState, but only when no navigation asset
            // was requested.
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Html122645_webview_content));
        }

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad goes into the layout's contentAdLayout container; onDelayedAdLoad repeats
        // this call later.
        AdManager.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
	}

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Skipped when onRenderProcessGone has already destroyed and nulled the WebView.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the request code used by both location permission requests in
            // ChromeClient.
            case 1: {
                // A result with no parked prompt is passed to the superclass and not consumed
                // here.
                if (geoCallback == null || geoOrigin == null) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    return;
                }

                // Grants only if every result is granted: [GRANTED, DENIED] gives false. An empty
                // result array, from an interrupted request, denies.
                if (grantResults.length > 0) {
                    boolean granted = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                    // The third argument false asks the WebView not to remember the decision, so
                    // the next prompt from the origin asks again.
                    geoCallback.invoke(geoOrigin, granted, false);
                } else {
                    geoCallback.invoke(geoOrigin, false, false);
                }
                // Cleared so a later result with code 1 and nothing pending is passed to the
                // superclass.
                geoCallback = null;
                geoOrigin = null;
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Answers WebView location prompts through the system permission flow and grows the database
     * quota on demand.
     */
    final class ChromeClient extends WebChromeClient
    {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both fine and coarse location must already be held to grant without asking.
            if (ContextCompat.checkSelfPermission(Html122645.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html122645.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Location permissions are already granted, allow geolocation.
                callback.invoke(origin, true, false);
                return;
            }

            // Geolocation permissions not granted.
            // Remember the request and ask for the permissions.
            geoCallback = callback;
            // Stored before any request so that onRequestPermissionsResult, or the prompt's
            // listeners, can answer this origin later.
            geoOrigin = origin;

            // When the system advises explaining the request, a message is shown first; otherwise
            // the permission request is made at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html122645.this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(Html122645.this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String msg = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // One listener serves both choices, so the button id in which decides:
                        // positive requests the permissions and negative denies the prompt.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Location permission has not been granted yet. Request it directly.
                                ActivityCompat.requestPermissions(Html122645.this,
                                        locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Request has been denied.
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                        }
                    }
                };
                // Dismissing the prompt without choosing denies the location request just as the
                // negative choice does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Request has been denied.
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };
                // The same listener is passed twice and the cancel listener once, and the built
                // result is shown.
                new android.support.v7.app.AlertDialog.Builder(Html122645.this)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
            } else {
                // put up the permission prompt directly.
                ActivityCompat.requestPermissions(Html122645.this,
                        locationPermissions, 1);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size: an estimate of 3,000,000 bytes yields a quota of
            // 6,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    /**
     * Tracks page state for refresh and error handling and decides, link by link, whether the
     * WebView or another app opens it.
     */
    final class WebClient extends WebViewClient
    {
        /**
         * The last link that handleUrl or its helpers processed; an about:blank navigation replays
         * it.
         */
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // Returning true keeps the app alive after the renderer dies, but the WebView cannot
            // be reused, so it is destroyed and nulled; refresh, state saving and
            // invokeWebViewMethod check for null.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void handleLoadError(final WebView view, String url)
        {
            // Only failures of the current page react here, so a failed image or script leaves the
            // page alone. The error page is replaced by about:blank, which onPageStarted does not
            // record, so currentUrl still holds the failed URL for Retry.
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");

                // A dialog needs a visible activity, so nothing is shown while paused or
                // finishing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122645.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is used to hide error pages, so it never replaces the page that refresh
            // and Retry reload.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            loading = true;
            startRefreshing();
        }

        public void onLoadResource(WebView view, String url)
        {
        }

        public void onPageFinished(WebView view, String url)
        {
            // Cleared first so that a menu created after this point does not restart the
            // indicator.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Pushes the page's cookies to persistent storage after each load.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Drops history when a blank page ends loading, so Back does not step through the
                // hidden error page.
                view.clearHistory();
            }
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Legacy error callback, routed through the same URL comparison as the newer overload
            // below.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Converts the request URI to a string so it can be compared with currentUrl.
            handleLoadError(view, request.getUrl().toString());
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String urlString)
        {
            // A null or empty link is consumed and not loaded, and lastUrl takes that value.
            if (urlString == null || urlString.equals("")) {
                lastUrl = urlString;
                return true;
            }

            Uri uri = Uri.parse(urlString);
            return handleUrl(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // Newer overload; it skips the empty check above and goes straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Returns true if the intent started and false on any exception; a message id of 0
         * suppresses the toast. Callers in handleUrl return true either way, so the WebView never
         * loads these links.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageRes) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageRes != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        private boolean launchSchemeIntent(Uri uri, String scheme) {
            // Records the link before launching, so an about:blank replay can retry it.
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
         * Returns true when the app has dealt with the link and the WebView must not load it,
         * false to let the WebView load it. Checks run in order: app links, tel, sms and smsto,
         * mailto, geo, market, vnd.youtube, the intent fallback branch, the asset root,
         * about:blank, then everything else.
         */
        private boolean handleUrl(final WebView view, final Uri uri)
        {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // App links are always consumed; a failure only shows a toast naming the link's
            // display text.
            if (UrlChecker.isAppLink(uri)) {
                boolean success = IntentHelper.openAppLink(Html122645.this, uri);
                if (!success) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // Only the extracted number is passed on to build the dial URI, then the dialer is
                // opened without placing a call.
                String number = UrlChecker.getPhoneNumber(uri);
                Uri intentUri = IntentFactory.prepareUri(number, 5432);
                launchIntent(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
                return true;
            }
            // With intentFallback on, sms links skip this case and go through the fallback branch
            // below.
            if (!intentFallback && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri intentUri = IntentFactory.prepareUri(uri, 5432);
                launchSchemeIntent(intentUri, scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                Uri intentUri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                Uri intentUri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                Uri intentUri = IntentFactory.prepareUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                Uri intentUri = IntentFactory.prepareUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
                return true;
            }
            // Converts other links into intent URIs and opens them with
            // IntentHelper.openUrl; web links are left for the WebView to load.
            if (intentFallback) {
                String intentUrl = null;
                Uri intentUri = null;
                try {
                    boolean isWebUrl = UrlChecker.isWebUrl(uri);

                    // Let the WebView load web links itself
                    if (isWebUrl) {
                        lastUrl = urlString;
                        return false;
                    }

                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), intentUrl);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                }
                catch (Exception e) {
                    // Fall through to the failure message below
                }

                // The toast names the best known form of the link: the formatted web link text,
                // the converted intent URI if one was built, or the original link.
                boolean isWebUrl = UrlChecker.isWebUrl(uri);
                if (isWebUrl) {
                    String displayUrl = UrlChecker.getDisplayUrl(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(displayUrl)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                }
                else if (intentUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = intentUrl;
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                }
                return true;
            }
            // Only this exact asset directory URL loads directly; other asset URLs fall through to
            // the final default.
            if ("file:///android_asset/webkit/".equals(urlString))
            {
                // ok to load this content
                return false;
            }
            if ("about:blank".equalsIgnoreCase(urlString))
            {
                // A blank page replays the last link: external schemes are handled again,
                // anything else is loaded in the WebView
                Uri lastUri = Uri.parse(lastUrl);
                // Replays lastUrl: for lastUrl "tel:123" handleUrl runs again and opens the
                // dialer, while for an http link the WebView loads it.
                boolean backgroundLaunching = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    backgroundLaunching = ("mivorio".equals(lastScheme)      || "tel".equals(lastScheme) ||
                                                  "mailto".equals(lastScheme)       || "geo".equals(lastScheme) ||
                                                  "market".equals(lastScheme)    ||
                                                  "vnd.youtube".equals(lastScheme)  ||
                                                  "sms".equals(lastScheme)          || "smsto".equals(lastScheme));
                }

                if (backgroundLaunching) {
                    handleUrl(view, lastUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Every other link loads in the WebView and becomes the new lastUrl.
            lastUrl = urlString;
            return false;
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the refresh item.
     */
    protected final void startRefreshing()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first walks the WebView's own history and leaves the activity only when none is
        // left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && (webView.canGoBack()))
        {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The menu may be built after a load began, so the indicator is restarted from the loading
        // flag.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.refresh: {
                if (webView != null) {
                    // Reloading currentUrl instead of calling reload retries the real page after
                    // an error has swapped in about:blank.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                    else {
                        webView.reload();
                    }
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pauses WebView work and stops cookie syncing while hidden; clearing resumed also blocks
        // the error dialog.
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
        // Mirrors onPause in reverse: resumes the WebView, restarts cookie syncing and re-enables
        // the error dialog.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }
    @Override
	public void onBackPressed()
	{
        super.onBackPressed();
	}

    // Calls a no-argument WebView method by name, ignoring any failure
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(method);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Reuses the container from onCreate, so the delayed ad loads into the same spot.
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
    }

}
