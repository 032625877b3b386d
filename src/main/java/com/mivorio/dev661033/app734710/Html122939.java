/*
 * Hosts a WebView that shows bundled asset pages or a default URL, configures JavaScript, storage,
 * zoom and cookies in onCreate, and places a banner below it. Every navigation goes through
 * HtmlWebViewClient.handleUrl, which hands app links and tel, sms, mailto, geo, market and
 * vnd.youtube links to other apps through intents and lets the WebView load ordinary pages.
 * lastUrl remembers the last hand-off so a later about:blank navigation can replay it.
 * HtmlChromeClient answers page location prompts, parking the callback and origin in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult settles them.
 * pageLoading, currentUrl and resumed are shared between the client callbacks, the refresh menu
 * item and the error dialog.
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

public class Html122939 extends MivorioActivity
{
    /**
     * Both location permissions are requested together, and onRequestPermissionsResult grants the
     * origin only if every entry in this array comes back granted.
     */
    private static String[] LOCATION_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private class HtmlChromeClient extends WebChromeClient
    {

        /**
         * Answers a page's location request in one of three ways: denied at once when geolocation
         * is off, granted at once when both permissions are held, otherwise the callback is stored
         * and a runtime request under code 1 is made, sometimes after a rationale dialog.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // The last argument false means the denial is not retained, so the page may ask again
            // later.
            if (!geolocationEnabled)
            {
                callback.invoke(origin, false, false);
                return;
            }
            // Missing either permission sends the request down the runtime path; both must be held
            // to grant directly.
            if (ContextCompat.checkSelfPermission(Html122939.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(Html122939.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                // Runtime request location permissions
                pendingGeoCallback = callback;
                // Stored so the dialog listeners and onRequestPermissionsResult, which run later,
                // can answer the page that asked; a newer prompt overwrites an older pending one.
                pendingGeoOrigin = origin;
                // The explanation dialog appears only when the platform reports that the user
                // declined before; on a first request the system dialog is shown directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html122939.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Html122939.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                {
                    String message = getString(R.string.location_permission_request);
                    // One listener serves both buttons: positive goes on to the system request,
                    // negative denies the page, and any other value does nothing.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request code 1 is the value onRequestPermissionsResult
                                    // matches to route the outcome back to the stored callback.
                                    ActivityCompat.requestPermissions(Html122939.this, LOCATION_PERMISSIONS, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    // Dismissing the dialog without a button still denies the page, so the WebView
                    // is not left waiting for an answer.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html122939.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                } else
                {
                    // No rationale is needed, so the system permission dialog is requested
                    // directly with the same code 1.
                    ActivityCompat.requestPermissions(Html122939.this, LOCATION_PERMISSIONS, 1);
                }
            } else
            {
                // Location permissions are already available
                callback.invoke(origin, true, false);
            }
        }

        /**
         * For an estimated size of 5000000 bytes the new quota becomes 10000000; the current and
         * total quotas passed in are ignored.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Raise the local database quota to twice the estimated size when exceeded
            quotaUpdater.updateQuota(2 * estimatedSize);
        }
    }

    /**
     * When false, sms and smsto links go to a messaging app and other unmatched schemes reach the
     * last branch of handleUrl; when true, every non-web scheme not matched earlier is converted
     * with IntentFactory.toExternalUri and opened outside the WebView.
     */
    private boolean externalSchemesEnabled = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the answer given in
     * onGeolocationPermissionsShowPrompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Applied in onCreate to built-in zoom, zoom support, overview mode and wide viewport
     * together.
     */
    private boolean zoomEnabled = true;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so a
     * menu built during a load calls startRefreshing.
     */
    private boolean pageLoading = false;

    /**
     * True between onResume and onPause; the load-error dialog is shown only while it is true.
     */
    private boolean resumed;
    /**
     * Set to null in onRenderProcessGone after being destroyed; onSaveInstanceState,
     * onOptionsItemSelected and invokeWebViewMethod check for null before use.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why startRefreshing and onPageFinished
     * check it first.
     */
    MenuItem refreshItem;
    /**
     * Last non-blank URL a page load started with; refresh and the Retry button reload it, and
     * handleLoadError compares against it to tell main-page failures apart.
     */
    private String currentUrl;
    /**
     * Set only while a runtime permission request is outstanding and cleared after
     * onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Static, so one instance is shared by all instances of this activity; isParentReachable
     * passes it this activity and a fixed key.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Read from resources on every call rather than cached.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Html122939_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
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
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain webView1 and contentAdLayout, which onCreate and onDelayedAdLoad
        // look up by id.
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedIS)
    {
        super.onCreate(savedIS);

        setToolbarTitle(R.string.Html122939_activity_title);

        // Creates the sync manager that onResume, onPause and onPageFinished later reach through
        // getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are set before any loadUrl below, so the very first navigation already
        // passes through them.
        webView.setWebChromeClient(new HtmlChromeClient());
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so a package a.b stores databases under
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // From Lollipop mixed content is not allowed by default
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Third-party cookies for this WebView are enabled on the same Lollipop-and-later
            // branch, because the call does not exist earlier.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is only set above Eclair MR1, the range where this setting exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons always stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to another app rather than saved by this activity.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                // A typed VIEW intent is tried first; if no app handles that URL and MIME type,
                // the bare URL is passed to IntentHelper.openUrl.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    Html122939.this.startActivity(i);
                } catch (ActivityNotFoundException e)
                {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Precedence is a NAVIGATION_PAGE extra first, then the saved WebView state, then the
        // default page resource.
        String pageToLoad = "";
        // Check if we want to load a specific page
        Intent intent = getIntent();
        if (intent != null)
        {
            // getStringExtra gives null when the extra is absent, which the next check treats the
            // same as an empty string.
            pageToLoad = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        if (pageToLoad != null && !pageToLoad.equals(""))
        {
            pageToLoad = "file:///android_asset/Html122939" + pageToLoad;
            webView.loadUrl(pageToLoad);
        } else
        {
            // No navigation page specified, we load the saved state or the default page
            if (savedIS != null)
            {
                // Restores the history saved by onSaveInstanceState instead of reloading the
                // default page after the activity is recreated.
                webView.restoreState(savedIS);
            } else
            {
                webView.loadUrl(getString(R.string.Html122939_webview_content));
            }
        }

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The same banner load is repeated in onDelayedAdLoad.
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (webView != null)
        {
            // Stores the WebView's back/forward history in the bundle for restoreState in
            // onCreate.
            webView.saveState(outState);
        }
    }

    /**
     * Completes a geolocation prompt parked by HtmlChromeClient; any other request code, or code 1
     * with nothing pending, goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = true;
            // Granted only if every result is granted: results {granted, denied} give false, and
            // an empty array, which arrives when the request is interrupted, also gives false.
            if (grantResults.length > 0) {
                for (int result:grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED)
                    {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Cleared so a later result with code 1 cannot answer the same page twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Routes every navigation through handleUrl, tracks load state for the refresh item and error
     * dialog, and discards the WebView when its renderer process dies.
     */
    final class HtmlWebViewClient extends WebViewClient
    {
        /**
         * Last URL handed to another app or allowed to load; handleUrl replays it when a page
         * navigates to about:blank.
         */
        String lastUrl = "";

        @Override
        @TargetApi(Build.VERSION_CODES.O)
        public final boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;

            }

            return true;
        }

        /**
         * Reacts only when the failing URL equals currentUrl, so failures of images, scripts and
         * other sub-resources are ignored.
         */
        private void handleLoadError(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url))
            {
                // Stop loading failing URL
                view.loadUrl("about:blank");

                if (resumed && !isFinishing())
                {
                    // Show an alert dialog only if activity is in resumed state
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122939.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Reads currentUrl at click time; because onPageStarted skips
                                    // about:blank, it still holds the page that failed.
                                    if (currentUrl != null)
                                    {
                                        view.loadUrl(currentUrl);
                                    }
                                }
                            });
                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Skipping about:blank keeps the blank page loaded after an error from replacing the
            // URL that Retry and refresh reload.
            if (!url.equals("about:blank"))
            {
                currentUrl = url;
            }
            // startRefreshing does nothing before the menu exists; onCreateOptionsMenu catches up
            // later by reading pageLoading.
            pageLoading = true;
            startRefreshing();
        }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            if (refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Writes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            // Once the blank page is shown, the back list is cleared, so onKeyDown passes the back
            // key to the superclass instead of returning to earlier pages.
            if (url.equals("about:blank"))
            {
                view.clearHistory();
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Older error callback, sent to the same handler as the newer overload.
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // The request URL is compared with currentUrl inside handleLoadError, so only
            // main-page failures stop the load and show the dialog.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Null or empty URLs are blocked: returning true stops the WebView from loading them.
            if (url != null && !url.equals(""))
            {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            } else
            {
                lastUrl = url;
                return true;
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload; unlike the string form it has no empty check before handleUrl.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Returns true if startActivity did not throw; any exception, not just a missing activity,
         * gives false plus a toast, and an errorMessageId of 0 suppresses the toast.
         */
        private boolean launchActivityForUri(String action, Uri uri, int errorMessageId) {
            // Recorded before the launch so a later about:blank navigation can replay this URI
            // even if launching fails.
            lastUrl = uri.toString();
            try
            {
                Intent appIntent = new Intent(action, uri);
                startActivity(appIntent);
                return true;
            }
            catch (Exception e)
            {
                if (errorMessageId != 0)
                {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same pattern as launchActivityForUri, but the intent is built by
         * IntentHelper.createIntent with the scheme and the failure toast text is
         * fixed.
         */
        private boolean launchSchemeIntent(Uri uri, String scheme) {
            boolean success = false;
            lastUrl = uri.toString();
            try {
                Intent appIntent = IntentHelper.createIntent(uri, scheme);
                startActivity(appIntent);
                success = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return success;
        }

        /**
         * Returns true when the URL is dealt with here (launched elsewhere, replayed or blocked)
         * and false when the WebView should load it itself. Branches are tested in order, so an
         * app link wins over every scheme check, and sms only goes to a messaging app while
         * externalSchemesEnabled is false.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122939.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                launchActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchSchemeIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalSchemesEnabled) {
                Uri intentUri = null;
                String intentUrl = null;
                try
                {
                    if (UrlChecker.isWebUrl(uri))
                    {
                        lastUrl = url;
                        return false;
                    }

                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();

                    try
                    {
                        IntentHelper.openUrl(view.getContext(), intentUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                }
                catch (Exception e)
                {
                    // Any failure during conversion or opening still returns true; the toast names
                    // the most specific URI known at that point, and lastUrl is set to match it.
                    if (UrlChecker.isWebUrl(uri))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (intentUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();

                        lastUrl = intentUrl;
                    } else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();

                        lastUrl = url;
                    }
                    return true;
                }

            } else
            {
                // This exact asset folder URL is always left for the WebView to load.
                if ("file:///android_asset/webkit/".equals(url))
                {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url))
                {
                    Uri lastParsedUri = Uri.parse(lastUrl);
                    boolean reprocess = false;
                    if (lastParsedUri != null)
                    {
                        String lastScheme = lastParsedUri.getScheme();
                        reprocess = "mivorio".equals(lastScheme)
                                || "tel".equals(lastScheme)
                                || "mailto".equals(lastScheme)
                                || "geo".equals(lastScheme)
                                || "market".equals(lastScheme)
                                || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme)
                                || "smsto".equals(lastScheme);
                    }
                    if (reprocess)
                    {
                        handleUrl(view, lastParsedUri);
                    } else
                    {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                } else
                {
                    // Ordinary URLs load in the WebView and are remembered as lastUrl.
                    lastUrl = url;
                    return false;
                }
            }
        }
    }

    int pendingRequestCode = -1;

    private int pendingResultCode = -1;

    /**
     * Acts on the refresh item only after the menu has created it.
     */
    protected final void startRefreshing()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyevent)
    {
        // The back key steps back through WebView history while any exists; otherwise the key
        // goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        } else
        {
            return super.onKeyDown(keyCode, keyevent);
        }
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.webview_options_menu, menu);
        // Kept for startRefreshing and onPageFinished; if a page is already loading, the indicator
        // starts now, since onPageStarted ran before the menu existed.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading)
        {
            startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        // Refresh loads currentUrl rather than calling reload, so after an error replaced the page
        // with about:blank it fetches the failed page again; reload is used only before any page
        // has started.
        if (menuitem.getItemId() == R.id.refresh)
        {
            if (webView != null)
            {
                if (currentUrl != null)
                {
                    webView.loadUrl(currentUrl);
                } else
                {
                    webView.reload();
                }
            }
            return true;
        } else
        {
            return super.onOptionsItemSelected(menuitem);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Called by name through reflection, so a missing method or a failure leaves the pause as
        // a no-op.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Cleared after pausing so a load error arriving in the background shows no dialog.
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
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        // Set last, once the WebView and cookie sync have resumed, enabling the error dialog
        // again.
        resumed = true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Same banner load as at the end of onCreate, against the same layout.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String name) {
        // getMethod finds only public methods, inherited ones included; a name that needs
        // arguments throws NoSuchMethodException, so the call quietly does nothing.
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name, (Class[]) null);
                m.invoke(webView, (Object[]) null);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
}
