/*
 * Shows bundled HTML pages or a configured start page in a WebView, with ads, a refresh menu item
 * and Back-key navigation through page history. onCreate configures the WebView and picks the
 * first page: a navigation extra appended to the asset path, then saved state, then a string
 * resource. ChromeClient answers geolocation prompts, parking the callback and origin in fields
 * until onRequestPermissionsResult replies to request code 1. WebClient tracks currentUrl and
 * pageLoading for the refresh item and the offline dialog. It routes links through handleUrl,
 * which sends non-web schemes to other apps and keeps lastUrl so that an about:blank navigation
 * can replay the previous link.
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

public class Html122663 extends MivorioActivity
{
    WebView webView;
    MenuItem refreshItem;


    /**
     * Both location permissions are requested together under request code 1, the only code
     * onRequestPermissionsResult treats as a geolocation answer.
     */
    private static final String [] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so all instances share one helper; it is used only to decide whether the parent
     * screen is reachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Html122663_activity_title);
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
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html122663_activity_title);

        // The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);


        webView = (WebView)findViewById(R.id.webView1);

        // Both clients are attached before any loadUrl below, so callbacks for the first page
        // already reach ChromeClient and WebClient.
        webView.setWebChromeClient(new ChromeClient());
        // geolocationEnabled starts false; while it is false, ChromeClient refuses every location
        // prompt.
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name: for package p it becomes
        // /data/data/p/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and the third-party cookie setting are only available from Lollipop
        // (API 21), so older devices skip them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // SDK_INT > 7 means API 8 and later, where setPluginState exists.
        if (Build.VERSION.SDK_INT > 7)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled (true by default) drives all four zoom and viewport settings together, while
        // the on-screen zoom buttons stay hidden so that only pinch zoom is offered.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // The WebView does not save downloads itself; the URL is offered to any app that can view
        // its MIME type, and if none exists, IntentHelper.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength)
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            navigationPage = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        // Null and empty extras are treated alike and fall through to the next choice.
        if (navigationPage != null && !navigationPage.equals(""))
        {
            String url = "file:///android_asset/Html122663" + navigationPage;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null)
        {
            // State is restored only when no navigation extra is present, so an explicit
            // navigation request wins over a restore after rotation.
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Html122663_webview_content));
        }

        // The content ad is loaded into this layout here, and again by onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // webView is set to null by WebClient.onRenderProcessGone, hence the check.
        if (webView != null)
        {
            webView.saveState(outState);
        }
    }

    /**
     * Holds one pending geolocation prompt while runtime permission is being asked. A newer prompt
     * overwrites these fields, and onRequestPermissionsResult clears them once it has answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Other request codes, or a result arriving with no pending prompt, are passed on to the
        // superclass unchanged.
        if (requestCode != 1 || geoCallback==null || geoOrigin==null)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean grantAccess = true;
        // Access is granted only if every result is granted, and an empty result array counts as
        // denied. For example, {GRANTED, DENIED} clears grantAccess at the second entry and stops
        // the loop.
        if (grantResults.length > 0)
        {
            for (int grantResult : grantResults)
            {
                if (grantResult != PackageManager.PERMISSION_GRANTED)
                {
                    grantAccess = false;
                    break;
                }
            }
        }
        else
        {
            grantAccess = false;
        }

        // The last argument false asks the WebView not to remember the decision. The fields are
        // then cleared so a later code-1 result goes to the superclass.
        geoCallback.invoke(geoOrigin, grantAccess, false);
        geoCallback = null;
        geoOrigin = null;
    }

    /**
     * Called both from WebClient.onPageStarted and from onCreateOptionsMenu, because the menu may
     * be built after a load has already begun. The null check covers loads that start before the
     * menu exists.
     */
    protected final void showRefreshing()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first walks the WebView history, and the activity handles the key only when there
        // is nowhere left to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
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
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so that showRefreshing and WebClient.onPageFinished can update the item later.
        refreshItem = menu.findItem(R.id.refresh);
        // If a load started before the menu existed, pageLoading is already true, so the loading
        // state is applied now.
        if (pageLoading)
        {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                {
                    // currentUrl is preferred over reload() because after an error the WebView
                    // shows about:blank. currentUrl never holds about:blank (onPageStarted skips
                    // it), so refresh returns to the real page.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                    else
                    {
                        webView.reload();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The WebView is paused through reflection, and cookie sync stops. resumed = false keeps
        // showOfflineDialog from opening a dialog while the activity is in the background.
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
        // Mirrors onPause: the WebView resumes, cookie sync restarts, and dialogs are allowed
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
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    int lastResultCode = -1;

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method or a
     * failed call is swallowed, and nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try
            {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            }
            catch (NoSuchMethodException ignored)
            {
                // No such method (ignore this problem)
            }
            catch (IllegalAccessException ignored)
            {
                // Illegal access (ignore this problem)
            }
            catch (InvocationTargetException e)
            {
                // Invocation target exception (ignore this problem)
            }
        }
    }

    /**
     * Answers storage-quota and geolocation requests raised by pages in the WebView.
     */
    final class ChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // The new quota is twice the page's estimate; for example, an estimate of 5 MB yields
            // a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                // An immediate yes needs both fine and coarse location to be granted already.
                if (ContextCompat.checkSelfPermission(Html122663.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html122663.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // Stored so that onRequestPermissionsResult or the dialog listeners below can
                    // answer the page later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // When no rationale is needed, the system prompt is shown directly. Otherwise
                    // an explanation dialog comes first, and its positive button leads to the same
                    // request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html122663.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html122663.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        ActivityCompat.requestPermissions(Html122663.this, locationPermissions, 1);
                    }
                    else
                    {
                        String message = getString(R.string.location_permission_request);

                        // Positive requests the permissions under code 1, negative denies the page
                        // at once; cancelling the dialog also denies.
                        DialogInterface.OnClickListener geoListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122663.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Html122663.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, geoListener)
                                .setNegativeButton(android.R.string.cancel, geoListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            }
            else
            {
                // Geolocation off: every origin is refused, and the decision is not retained.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * The last non-blank URL the WebView started loading. It is used by refresh and by the offline
     * dialog's Retry, and it filters out errors for pages no longer requested.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause.
     */
    private boolean resumed;
    private int pendingResultCode = -1;
    /**
     * Starts false; while false, sms and smsto links go through launchUriIntent and the generic
     * external-scheme branch in handleUrl is skipped.
     */
    private boolean externalSchemeHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Tracks page loads, shows an offline dialog for failures of the current page, and decides
     * which links stay in the WebView.
     */
    final class WebClient extends WebViewClient
    {
        /**
         * The last link handleUrl saw or launched; an about:blank navigation replays it. It starts
         * empty.
         */
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // A WebView whose renderer has gone cannot be reused, so it is destroyed and the field
            // is cleared. Returning true reports that the app has handled the loss.
            if (webView != null)
            {
                webView.destroy();
                webView = null;
            }
            return true;
        }
        
        private void showOfflineDialog(final WebView view, String url) 
        {
            // Only failures of the page that is still requested show the dialog. If currentUrl is
            // A and the error is for B, nothing happens.
            if (currentUrl == null || !currentUrl.equals(url))
            {
                // Only process warnings about page that is still currently requested
                return;
            }
            // The blank page replaces the error page. onPageStarted does not overwrite currentUrl
            // with about:blank, so Retry still targets the failed page.
            view.loadUrl("about:blank");
            // The dialog is shown only while the activity is resumed and not finishing.
            if (resumed && !isFinishing())
            {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if (currentUrl != null)
                        {
                            view.loadUrl(currentUrl);
                        }
                    }
                };
                DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(Html122663.this);

                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", positiveListener);
                builder.setNegativeButton("Cancel", negativeListener);
                
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is left out so that currentUrl keeps pointing at the real page.
            if (!url.equals("about:blank"))
            {
                currentUrl = url;
            }
            pageLoading = true;
            showRefreshing();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Clears the loading state, updates the refresh item and pushes cookies to storage
            // once the page is done.
            pageLoading = false;
            if (refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history at about:blank means Back can no longer reach the blank placeholder
            // or the pages before it.
            if (url.equals("about:blank"))
            {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // The older callback, which reports the failing URL directly. Both variants funnel
            // into showOfflineDialog.
            showOfflineDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            error.getErrorCode();
            // This variant also fires for sub-resources, which is why showOfflineDialog compares
            // the URL with currentUrl.
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty link is consumed, because returning true stops the WebView from
            // loading it.
            if (url==null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // The request-based variant skips the empty check and goes straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Records the URI as lastUrl before trying, so a later about:blank can replay it. Any
         * failure shows errorMsg unless it is 0, and returns false, but callers in handleUrl still
         * consume the link.
         */
        private boolean launchIntent(String action, Uri uri, int errorMsg)
        {
            lastUrl = uri.toString();

            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (errorMsg != 0)
                {
                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same pattern as launchIntent, but IntentHelper.createIntent builds the intent from the
         * scheme, and a failure always shows the generic no-app message.
         */
        private boolean launchUriIntent(Uri uri, String scheme)
        {
            lastUrl = uri.toString();

            try
            {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link is consumed (opened elsewhere or rerouted) and false to let
         * the WebView load it. The checks run in this order: app links, fixed schemes, the
         * external branch, special asset and about:blank URLs, then an ordinary load.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();

            String urlString = uri.toString();

            // App links are always consumed, even when opening them fails, in which case a toast
            // names the link.
            if (UrlChecker.isAppLink(uri))
            {
                if (!IntentHelper.openAppLink(Html122663.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme))
            {
                // The number is extracted by UrlChecker.getPhoneNumber and rewritten before the dialer
                // is opened with it.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                // Reached only while externalSchemeHandling is false; otherwise sms links fall to
                // the external branch below.
                launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalSchemeHandling)
            {
                // Web links go back to the WebView. Any other link is converted and opened
                // externally, and an exception on that path lands in the fallback below.
                String externalUrl = null;
                Uri externalUri = null;
                try
                {
                    if (UrlChecker.isWebUrl(uri))
                    {
                        lastUrl = urlString;
                        return false;
                    }

                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try
                    {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                }
                catch (Exception e)
                {
                    // fall through
                }
                // The fallback picks the URL to show. A web link shows the formatted original, a
                // converted URI shows that, and otherwise the original is shown. Every case
                // consumes the link.
                if (UrlChecker.isWebUrl(uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                }
                else if (externalUri != null)
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = externalUrl;
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                }
                return true;
            }
            // This exact asset directory URL is left to the WebView without updating lastUrl.
            if ("file:///android_asset/webkit/".equals(urlString))
            {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(urlString))
            {
                // An about:blank navigation re-examines lastUrl. If its scheme is one that is sent
                // to other apps, the link is handled again; a previous "mailto:" link, for
                // example, reopens the mail app. Otherwise lastUrl is reloaded in the WebView.
                uri = Uri.parse(lastUrl);
                boolean handled = false;
                if (uri != null)
                {
                    scheme = uri.getScheme();
                    if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme))
                    {
                        // If the previous url has one of these schemes, handle it again
                        handled = true;
                    }
                }
                if (handled)
                {
                    handleUrl(view, uri);
                }
                else
                {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Ordinary links are recorded and loaded in place.
            lastUrl = urlString;
            return false;
        }
    }
}
