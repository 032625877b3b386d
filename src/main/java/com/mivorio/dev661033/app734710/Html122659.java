/*
 * Hosts one WebView that shows a bundled asset page or a configured start URL inside a toolbar
 * activity, and loads a content ad below it. onCreate sets up the WebView and chooses the first
 * page from an intent extra, then saved state, then a string resource, in that order.
 * HtmlViewClient tracks the current and last URLs, drives the refresh menu item while a page
 * loads, shows a retry dialog on load errors and sends tel, mailto, geo, market and similar links
 * to other apps. HtmlChromeClient answers geolocation prompts and stores the callback in
 * pendingCallback and pendingOrigin until onRequestPermissionsResult receives the runtime
 * permission outcome.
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

public class Html122659 extends MivorioActivity
{
    /**
     * -1 means not yet assigned; onCreate fills it from StationNames.getThemeId only while it still
     * holds -1.
     */
    int activityId = -1;
    WebView webView;
    MenuItem refreshItem;
    private int cachedId = -1;

    /**
     * When true, handleUrl sends ordinary web links to an outside browser instead of loading them
     * here, and sms/smsto links skip their own branch and go the same way.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * built in the middle of a load still gets updateRefreshItem.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and whether HtmlChromeClient ever
     * grants location; while false, every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static parentChecker with a fixed type string; the if/else
        // returns its result unchanged.
        String style = "material";

        if (parentChecker.isReachable(this, style))
            return true;
        else
            return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Html122659_activity_title);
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
    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (activityId == -1)
            activityId = StationNames.getThemeId(this);

        setToolbarTitle(R.string.Html122659_activity_title);

        // CookieSyncManager.getInstance() is called later in onResume, onPause and onPageFinished,
        // and it only works after createInstance, so the instance is created here before any of
        // those can run.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeClient());

        // Geolocation is switched on only when geolocationEnabled is true; otherwise the WebView
        // default is left as it is.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new HtmlViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // The database folder comes from the package name, so a package x.y gives
        // /data/data/x.y/databases/.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        webView.getSettings().setDomStorageEnabled(true);

        // The mixed content mode and the third-party cookie call exist only from Lollipop (API
        // 21), hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > 7)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Zoom gestures follow zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that can view the URL with its MIME type; if no such
        // app is installed, the ActivityNotFoundException falls back to IntentHelper.openUrl
        // with the same URL.
        webView.setDownloadListener(new DownloadListener()
        {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String topPage = "";

        Intent i = getIntent();
        // getStringExtra can return null, so topPage may become null here, which is why the check
        // below tests both null and empty.
        if (i != null)
            topPage = i.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");

        if ((topPage != null) && (!topPage.equals("")))
        {
            String path = "file:///android_asset/Html122659" + topPage;
            webView.loadUrl(path);
        }
        else if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);
        else
            webView.loadUrl( getString(R.string.Html122659_webview_content) );

        // The same content ad load is repeated from onDelayedAdLoad.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 1 is the one HtmlChromeClient passes to requestPermissions for location;
        // every other code goes to the superclass.
        switch (requestCode)
        {
            case 1 :
                // A result only completes a geolocation prompt when one is stored; otherwise it is
                // passed up like any other code.
                if (pendingCallback != null && pendingOrigin != null)
                {
                    // Location is allowed only if every entry in grantResults is granted, and an
                    // empty array counts as denied. For [GRANTED, DENIED] the loop stops at the
                    // second entry and allowed ends up false.
                    boolean allowed = true;

                    if (grantResults.length > 0)
                    {
                        for (int grant : grantResults)
                        {
                            if (grant != PackageManager.PERMISSION_GRANTED)
                            {
                                allowed = false;
                                break;
                            }
                        }
                    }
                    else
                        allowed = false;

                    // The last argument false asks the WebView not to retain the decision, so the
                    // page prompts again next time. The stored pair is cleared so a later result
                    // cannot answer the same callback twice.
                    pendingCallback.invoke(pendingOrigin, allowed, false);
                    pendingCallback = null;
                    pendingOrigin = null;
                }
                else
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The WebView's own navigation state is also written to the bundle; onCreate restores it
        // when no navigation extra is present.
        if (webView != null)
            webView.saveState(bundle);
    }

    protected final void updateRefreshItem()
    {
        // Does nothing until onCreateOptionsMenu has stored refreshItem; onPageStarted calls it on
        // every load start.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // The back key steps back through WebView history first; only when there is no history
        // does the default back handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && this.webView.canGoBack())
        {
            this.webView.goBack();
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // refreshItem is captured here, and the menu can be built after the first page has already
        // started loading, so loading is checked again.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
            updateRefreshItem();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            case R.id.refresh:
                // Refresh loads currentUrl rather than the WebView's own page, because after an
                // error the WebView shows about:blank while currentUrl still holds the failed
                // address. reload() is only the fallback when no page has started yet.
                if (webView != null)
                {
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // WebView.onPause is reached through invokeWebViewMethod, so a missing method is skipped
        // quietly. Cookie syncing stops, and resumed turns false so showNetworkError shows no
        // dialog while the activity is paused.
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
        // Mirrors onPause: the WebView resumes, cookie syncing restarts and resumed turns true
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

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView; a null
     * webView, or any lookup or invoke failure, is ignored.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try
            {
                Class<WebView> webViewClass = WebView.class;
                Method method = webViewClass.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e) {}
            catch (IllegalAccessException e) {}
            catch (InvocationTargetException e) {}
        }
    }

    /**
     * Holds lastUrl, the last address handled or handed off, which the about:blank branch of
     * handleUrl uses to replay the previous target.
     */
    final class HtmlViewClient extends WebViewClient
    {
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail)
        {
            // Returning true reports the renderer loss as handled. The destroyed view is dropped
            // by nulling the field, and invokeWebViewMethod and the refresh action test for null
            // before use.
            if (webView != null)
            {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        private void showNetworkError(final WebView view, String failingUrl)
        {
            // Only an error for the main page, the address recorded as currentUrl, raises the
            // dialog; failures for other URLs such as sub-resources are ignored. The page is
            // swapped for about:blank, which onPageStarted does not record and onPageFinished
            // removes from history.
            if ((currentUrl != null) && (currentUrl.equals(failingUrl)))
            {
                view.loadUrl("about:blank");

                // The dialog is only built while the activity is resumed and not finishing, so
                // none is attached to a paused or closing activity.
                if (resumed && !isFinishing())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html122659.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton( "Retry", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Retry loads currentUrl again, which is still the failed address
                            // because about:blank never overwrites it.
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });

                    builder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is skipped so currentUrl keeps the real address after showNetworkError
            // blanks the page, which keeps Refresh and Retry working.
            if (!url.equals("about:blank"))
                currentUrl = url;

            loading = true;
            updateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Clears the loading state that onPageStarted set, so a menu built later does not
            // treat the page as still loading.
            loading = false;

            if (refreshItem != null)
            {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Cookies are synced after each finished page.
            CookieSyncManager.getInstance().sync();

            // Clearing history on the blank error page means the back key cannot return to it or
            // to anything loaded before it.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onLoadResource (WebView view, String url)
        {
        }

        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
        {
            // Older callback form; it routes to the same error handling as the request-based form
            // below.
            showNetworkError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, WebResourceError error)
        {
            int errorCode = error.getErrorCode();
            // Uses the failing request's URL, so showNetworkError can compare it with currentUrl.
            showNetworkError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is consumed without navigating; anything else goes through
            // handleUrl.
            if ((url != null) && (!url.equals("")))
                return handleUrl(view, Uri.parse(url));

            lastUrl = url;
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // Newer callback form; it feeds the request URI into the same handleUrl routing.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Returns false when no activity could be started, and an errorToast of 0 suppresses the
         * toast. lastUrl is set before the attempt, so the about:blank replay targets this URI
         * even when the attempt fails.
         */
        private boolean startIntent(String action, Uri uri, int errorToast)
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
              if (errorToast != 0)
              {
                  Toast.makeText(getApplicationContext(), errorToast, Toast.LENGTH_SHORT).show();
              }
            }
            return false;
        }

        /**
         * Follows the same pattern as startIntent but builds the intent with
         * IntentHelper.createIntent for the scheme, and on failure always shows the generic no-app
         * toast.
         */
        private boolean startIntentForScheme(Uri uri, String scheme)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Returns true when the URL was consumed (handed to another app, reported in a toast or
         * reloaded) and false to let the WebView load it. Branches are tested in order, so app
         * URIs and the fixed schemes win over openExternally; for example tel:123 goes to the
         * dialer even when openExternally is true.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            if (UrlChecker.isAppLink(uri))
            {
                // On failure the display form of the URI appears in a toast; lastUrl is updated
                // either way.
                if (!IntentHelper.openAppLink(Html122659.this, uri))
                {
                    CharSequence displayUrl = UrlChecker.getDisplayUrl(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();

                return true;
            }
            else if ("tel".equals(scheme))
            {
                String number = UrlChecker.getPhoneNumber(uri);
                // The dial URI is built from the extracted number and opened with ACTION_DIAL,
                // which shows the dialer without placing the call.
                Uri dialUri = IntentFactory.prepareUri(number, 5432);
                startIntent(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            }
            else if ((!openExternally) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
            {
                // This branch is reached only when openExternally is false; otherwise sms and
                // smsto links drop through to the external-browser branch.
                Uri smsIntentUri = IntentFactory.prepareUri(uri, 5432);
                startIntentForScheme(smsIntentUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                // mailto links go to a mail app with ACTION_VIEW, and a dedicated toast appears if
                // none can take them.
                Uri emailIntentUri = IntentFactory.prepareUri(uri, 5418);
                startIntent(Intent.ACTION_VIEW, emailIntentUri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                Uri mapIntentUri = IntentFactory.prepareUri(uri, 5418);
                startIntent(Intent.ACTION_VIEW, mapIntentUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                Uri marketIntentUri = IntentFactory.prepareUri(uri, 5432);
                startIntent(Intent.ACTION_VIEW, marketIntentUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                Uri youtubeIntentUri = IntentFactory.prepareUri(uri, 5383);
                startIntent(Intent.ACTION_VIEW, youtubeIntentUri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (openExternally)
            {
                // intentUri and encodedUrl start as null so the catch block can tell how far the
                // attempt got before it failed.
                Uri intentUri = null;
                String encodedUrl = null;

                try
                {
                    // Internal URIs stay in the WebView even in external mode, returning false so
                    // it loads them itself.
                    if (UrlChecker.isWebUrl(uri))
                    {
                        lastUrl = urlString;
                        return false;
                    }

                    intentUri = IntentFactory.toExternalUri(uri);
                    encodedUrl = intentUri.toString();

                    try
                    {
                        // A missing browser only shows a toast here; any other exception reaches
                        // the outer catch.
                        IntentHelper.openUrl(view.getContext(), encodedUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = encodedUrl;
                    return true;
                }
                catch (Exception e)
                {
                    // Opening failed: report the best address known so far
                    if (UrlChecker.isWebUrl(uri))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    }
                    else if (intentUri != null)
                    {
                        // When the browser URI was already built, its display form is reported and
                        // kept as lastUrl; otherwise the raw URI is used.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UrlChecker.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = encodedUrl;
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    }
                }
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(urlString))
            {
                // The webkit asset folder URL is left to the WebView without touching lastUrl.
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(urlString))
            {
                // about:blank is treated as a request to replay lastUrl: if that URL uses one of
                // the hand-off schemes above, it is routed through handleUrl again; otherwise the
                // WebView loads it. For example, a lastUrl of mailto:a@b opens the mail app again
                // instead of showing a blank page.
                Uri lastUri = Uri.parse(lastUrl);
                boolean found = false;

                if (lastUri != null)
                {
                    String lastScheme = lastUri.getScheme();
                    if ( ("mivorio".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) ||
                            ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) ||
                            ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme)) )
                        found = true;
                }

                if (found)
                    handleUrl(view, lastUri);
                else
                    view.loadUrl(lastUrl);

                return true;
            }

            // Any other URL is remembered and left for the WebView to load.
            lastUrl = urlString;

            return false;
        }
    };

    final class HtmlChromeClient extends WebChromeClient
    {
        /**
         * Each time a database exceeds its quota, the new quota becomes twice the estimated size;
         * an estimate of 5 MB grants 10 MB.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            (quotaUpdater).updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback)
        {
            // With geolocation disabled, every origin is refused without asking the user.
            if (geolocationEnabled)
            {
                // Fine and coarse location must both be granted already for an immediate yes.
                if ((ContextCompat.checkSelfPermission(Html122659.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(Html122659.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) )
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // The callback and origin are stored in activity fields so
                    // onRequestPermissionsResult can answer the page once the system dialog
                    // returns; a newer prompt replaces any older one still waiting.
                    pendingCallback = callback;
                    pendingOrigin = origin;

                    // If the system gives no reason to explain either permission, the request goes
                    // out directly; otherwise an explanation dialog comes first.
                    if ((!ActivityCompat.shouldShowRequestPermissionRationale(Html122659.this, Manifest.permission.ACCESS_FINE_LOCATION)) &&
                        (!ActivityCompat.shouldShowRequestPermissionRationale(Html122659.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
                    {
                        ActivityCompat.requestPermissions(Html122659.this, locationPermissions, 1);
                    }
                    else
                    {
                        // In the explanation dialog, the positive choice sends the same request
                        // with code 1, while the negative choice and a cancel deny the stored
                        // origin without retaining the decision.
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122659.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingCallback.invoke(pendingOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingCallback.invoke(pendingOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Html122659.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            }
            else
                callback.invoke(origin, false, false);
        }
    }

    /**
     * Requested together under request code 1, both by the direct request and by the explanation
     * dialog.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * True between onResume and onPause; showNetworkError reads it before building a dialog.
     */
    private boolean resumed;
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * The last non-blank URL whose load started; it stays null until the first page starts.
     */
    private String currentUrl;

    // Geolocation request waiting for the runtime permission result
    private GeolocationPermissions.Callback pendingCallback = null;
    /**
     * Both fields are null while nothing is waiting, and onRequestPermissionsResult clears them
     * after answering.
     */
    private String pendingOrigin = null;
}
