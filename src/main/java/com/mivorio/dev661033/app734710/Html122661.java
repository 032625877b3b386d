/*
 * Shows an HTML page in a WebView inside a toolbar activity with a refresh menu item and a content
 * ad, starting from a bundled asset page, saved WebView state or a URL resource. PageViewClient
 * routes each link: mail, phone, SMS, map, store, video and custom-scheme links go out as intents,
 * and everything else loads in the WebView. ChromeViewClient grows storage quotas and turns page
 * geolocation prompts into runtime permission requests. The pending geolocation callback and
 * origin wait in fields until onRequestPermissionsResult answers them. currentUrl, loading and
 * refreshItem tie page loads to the refresh spinner, the Retry dialog and the refresh menu item.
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

public class Html122661 extends MivorioActivity
{
    int sentinel = -1;
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult checks for; the static block fills the array.
     */
    private static String[] locationPermissions = null;
    private int lastCode = -1;
    /**
     * When true, non-local links are converted with IntentFactory.toExternalUri and opened outside
     * the WebView, and sms/smsto links skip their own branch and take that path.
     */
    private boolean externalHandling = false;
    /**
     * Set true in onPageStarted and false in onPageFinished, so a menu built in the middle of a
     * load can still show the spinner.
     */
    private boolean loading = false;
    /**
     * Null until onCreateOptionsMenu inflates the menu, so every use checks for null first.
     */
    MenuItem refreshItem;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every page request for location is denied without asking the user.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives all five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the last URL whose load started, other than about:blank; error handling compares
     * failing URLs to it, and Refresh and Retry reload it.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; the error dialog is shown only while it is true.
     */
    private boolean resumed;
    /**
     * Holds the pending geolocation prompt while a permission request or rationale dialog is open;
     * onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    static
    {
        locationPermissions = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
    }
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    @Override
    protected boolean isParentReachable()
    {
        // Up navigation is offered only when the shared checker accepts this activity with the
        // "material" argument.
        return parentChecker.isReachable(this, "material");
    }
    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected boolean isDetailActivity()
    {
        return false;
    }
    @Override protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }
    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Html122661_activity_title);
    }
    @Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override protected void setContentView()
    {
        // The layout must contain the webView1 and contentAdLayout views that onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.webview_main);
    }

    WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122661_activity_title);
        // Creates the sync manager before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance.
        android.webkit.CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // The chrome client handles the database quota and geolocation callbacks; geolocation is
        // switched on in settings only when the flag allows it.
        webView.setWebChromeClient(new ChromeViewClient());
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        // JavaScript, script-opened windows, DOM storage and database storage are enabled so
        // script-heavy pages work; database quota overruns are handled by ChromeViewClient.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, compatibility mode lets secure pages load some insecure subresources,
        // and third-party cookies, off by default there, are accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7)
        {
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }
        // Pinch zoom works without on-screen buttons; overview mode and a wide viewport make a
        // page start zoomed out to the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that views the URL with its MIME type, and if none
        // exists, the URL goes to IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener()
        {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength)
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException ignored)
                {
                    IntentHelper.openUrl(Html122661.this.webView.getContext(), url);
                }
            }
        });

        // Start page priority: a non-empty navigation extra, then saved WebView state, then the
        // URL from resources.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            navigationPage = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals(""))
        {
            String url = "file:///android_asset/Html122661" + navigationPage;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null)
        {
            // Restores the WebView's back/forward history saved in onSaveInstanceState.
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Html122661_webview_content));
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // webView can be null after a render process crash, so its state is saved only when it
        // still exists.
        if (webView != null)
        {
            webView.saveState(bundle);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Only request code 1 with a pending prompt is handled here; any other result goes to the
        // superclass.
        if ((requestCode != 1) || (geoCallback == null) || (geoOrigin == null))
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Starts false so an empty result array, which comes from an interrupted request, counts
        // as a denial; with fine denied and coarse granted, the loop also gives false.
        boolean allGranted = false;
        if (grantResults.length > 0)
        {
            allGranted = true;
            for (int grantResult : grantResults)
            {
                if (grantResult != PackageManager.PERMISSION_GRANTED)
                {
                    allGranted = false;
                    break;
                }
            }
        }

        // Answers with retain false, so the page is asked again next time, then clears the pending
        // prompt so it is answered only once.
        geoCallback.invoke(geoOrigin, allGranted, false);
        geoCallback = null;
        geoOrigin = null;
    }

    protected final void showLoading()
    {
        // Expanding the refresh item's action view marks a load in progress; onPageFinished
        // collapses it.
        if (refreshItem != null) { MenuItemCompat.expandActionView(refreshItem); }
    }

    final class ChromeViewClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long quota, long estimatedDatabaseSize,
                                            long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Each time the quota is exceeded, the database gets twice its estimated size, so an
            // estimate of 5 MB is granted 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (!geolocationEnabled)
            {
                callback.invoke(origin, false, false);
                return;
            }
            int finePermissionState = ContextCompat.checkSelfPermission(Html122661.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
            int coarsePermissionState = ContextCompat.checkSelfPermission(Html122661.this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            // Both permissions must already be held to allow location at once.
            if ((finePermissionState == PackageManager.PERMISSION_GRANTED) && (coarsePermissionState == PackageManager.PERMISSION_GRANTED))
            {
                callback.invoke(origin, true, false);
                return;
            }
            // Saved before any request so the result callback or the dialog buttons can answer the
            // page later.
            geoCallback = callback;
            geoOrigin = origin;
            boolean fineLocationRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html122661.this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION);
            boolean coarseLocationRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html122661.this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION);
            // With no rationale to show, the system request goes out directly; otherwise the
            // explanation dialog comes first.
            if (!coarseLocationRationale && !fineLocationRationale)
            {
                ActivityCompat.requestPermissions(Html122661.this,
                        locationPermissions, 1);
                return;
            }
            String permissionRationale = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int button)
                {
                    // Negative denies the page at once; positive starts the permission request,
                    // whose answer arrives in onRequestPermissionsResult.
                    switch (button)
                    {
                        case android.content.DialogInterface.BUTTON_NEGATIVE:
                            geoCallback.invoke(geoOrigin, false, false);
                            break;
                        case android.content.DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html122661.this,
                                    locationPermissions, 1);
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Dismissing the dialog with back or an outside tap also denies the page.
                    geoCallback.invoke(geoOrigin, false, false);
                }
            };
            new AlertDialog.Builder(Html122661.this)
                    .setMessage(permissionRationale)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
        }
    }



    final class PageViewClient extends WebViewClient
    {
        /**
         * After the renderer dies, the WebView cannot be used again, so it is destroyed and
         * dropped; returning true tells the system the crash was handled, so the app process is
         * not killed.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            //destroy webview
            if (webView != null)
            {
                webView.destroy();
                webView = null;
            }

            //return true to let app continue
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl)
        {
            // Older error callback, reported for the main page only; both variants share the same
            // dialog logic.
            showErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req,
                                    WebResourceError rerr)
        {
            rerr.getErrorCode();
            // This variant also fires for subresources, so showErrorDialog keeps only failures
            // whose URL matches the current page.
            showErrorDialog(view, req.getUrl().toString());
        }

        private void showErrorDialog(WebView view, String failingUrl)
        {
            // Subresource or stale-page failures are ignored; only a failure of the page now
            // loading replaces the error page with about:blank.
            if (currentUrl != null && currentUrl.equals(failingUrl))
            {
                // Clear site from history
                view.loadUrl("about:blank");
                // The dialog is built only for a resumed, non-finishing activity, since a dialog
                // on a window that is going away can fail to show.
                if (resumed && !isFinishing())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            Html122661.this );
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // about:blank is never stored in currentUrl, so Retry reloads the page
                            // that failed.
                            if (currentUrl != null)
                            {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }


        @Override
        public void onPageFinished(WebView view, String url)
        {
            loading = false;
            if (refreshItem != null)
            {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Writes cookies set during this load to storage.
            CookieSyncManager.getInstance().sync();
            // At about:blank the load failed, so clear the history
            if (url.equals("about:blank"))
            {
                // Clearing history at the blank error page means Back does not return to the
                // failed page.
                view.clearHistory();
            }
        }

        /**
         * The last link URL that was routed; when the WebView later navigates to about:blank, this
         * URL is replayed or reloaded.
         */
        private String lastUrl = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Null or empty URLs are swallowed: returning true stops the WebView from loading
            // them.
            if (url != null && !url.equals(""))
            {
                return handleUrl(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }


        // API 24+
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // The API 24 variant uses the same routing as the string variant.
            return handleUrl(view, request.getUrl());
        }


        /**
         * Returns false and shows the toast on any launch failure (a message id of 0 skips the
         * toast); lastUrl is recorded first so an about:blank navigation can replay it.
         */
        private boolean launchIntent(String action, Uri url, int errorMessage)
        {
            lastUrl = url.toString();
            try
            {
                Intent intent = new Intent(action, url);
                startActivity(intent);
            }
            catch (Exception ignored)
            {
                if (errorMessage != 0)
                {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }


        /**
         * Intent building is left to IntentHelper for the given scheme; any failure shows the
         * no-app toast.
         */
        private boolean launchSchemeIntent(Uri url, String scheme)
        {
            lastUrl = url.toString();
            try
            {
                Intent intent = IntentHelper.createIntent(url, scheme);
                startActivity(intent);
            }
            catch (Exception ignored)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }


        /**
         * Returns true when the WebView must not load the URL and false when it should; the checks
         * run in order, so custom schemes win over the fixed schemes, which win over external
         * handling.
         */
        private boolean handleUrl(WebView view, Uri url)
        {
            String scheme = url.getScheme();
            String urlString = url.toString();
            if (UrlChecker.isAppLink(url))
            {
                // If custom scheme, let the system decide what to open the url in
                boolean schemeHandled = IntentHelper.openAppLink(Html122661.this, url);
                if (!schemeHandled)
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url.toString();
                return true;
            }

            if ("tel".equals(scheme))
            {
                Uri dialUri;
                // The tel URL is turned into a dial URI and opened with ACTION_DIAL, which only
                // fills in the dialer and places no call; the launch result is ignored, so the
                // WebView never loads it.
                dialUri = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(url), 5432);
                launchIntent(android.content.Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            }
            else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                Uri smsUri = IntentFactory.prepareUri(
                                    url, 5432);
                launchSchemeIntent(smsUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                // TODO: What happens with multiple destinations?
                Uri mailUri = IntentFactory.prepareUri(url, 5418);
                launchIntent(android.content.Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) // Map location
            {
                // Map locations open in whatever app views geo URIs, with a specific toast when
                // none exists.
                Uri geoUri = IntentFactory.prepareUri(url, 5418);
                launchIntent(android.content.Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) // Google play url
            {
                Uri marketUri = IntentFactory.prepareUri(url, 5432);
                launchIntent(android.content.Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) // Youtube
            {
                Uri youtubeUri = IntentFactory.prepareUri(url, 5383);
                launchIntent(android.content.Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalHandling)
            {
                String externalUrl = null;
                Uri externalUri = null;
                try
                {
                    if (UrlChecker.isWebUrl(url))
                    {
                        lastUrl = urlString;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(url);
                    externalUrl = externalUri.toString();
                    try
                    {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    }
                    catch ( ActivityNotFoundException noApp )
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = externalUrl;
                    return true;
                }
                catch (Exception e)
                {
                    // Fall through to the failure message below
                }
                // If conversion threw, the toast shows the formatted local URL, the converted URL
                // if one was made, or the original URL, and lastUrl matches what was shown.
                if (UrlChecker.isWebUrl(url))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                }
                else if (externalUri != null)
                {

                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = externalUrl;
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                }
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(urlString))
            {
                // Ignore
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(urlString))
            {
                // A navigation to about:blank replays the last link if it used one of the listed
                // schemes; for example, a lastUrl starting with "tel:" goes to the dialer again,
                // and any other lastUrl is reloaded to reset the page.
                Uri lastUrlUri = Uri.parse(lastUrl);
                boolean shouldHandle = false;
                if (lastUrlUri != null)
                {
                    String lastScheme = lastUrlUri.getScheme();
                    if ("mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            ||"mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme))
                    {
                        shouldHandle = true;
                    }
                }
                if (shouldHandle)
                {
                    handleUrl(view, lastUrlUri);
                }
                else
                {
                    // Reset history to last url
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Ordinary links are recorded and loaded in place.
            lastUrl = urlString;
            // Allow the webView to handle
            return false;

        }


        @Override
        public void onLoadResource(WebView view, String url)
        {
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Skipping about:blank keeps currentUrl pointing at a real page for Refresh and Retry.
            if (!url.equals("about:blank"))
            {
                currentUrl = url;
            }
            loading = true;
            showLoading();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            // The default returns no response, so every request loads normally.
            return super.shouldInterceptRequest(view, url);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first and leaves the activity only when there is
        // none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be built after a load has started, so the spinner is shown again here.
        if (loading)
        {
            showLoading();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                {
                    // Loading currentUrl instead of calling reload means that after an error,
                    // Refresh goes back to the failed page rather than reloading about:blank.
                    if (currentUrl != null)
                    {
                        webView.loadUrl(currentUrl);
                    }
                    else
                    {
                        webView.reload();
                    }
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
        // The WebView is paused, cookie syncing stops, and resumed is cleared so no error dialog
        // opens while the activity is in the background.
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
        // Mirrors onPause: the WebView resumes, cookie syncing restarts, and error dialogs are
        // allowed again.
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
        // A delayed ad fills the same content ad container used in onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }


    /**
     * Looks up the named no-argument WebView method by reflection and calls it; a missing method
     * or a failed call is silently ignored, and nothing happens once webView is null.
     */
    private void invokeWebViewMethod(String name)
    {
        if (webView != null)
        {
            try
            {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e)
            {
            }
            catch (IllegalAccessException e)
            {
            }
            catch (InvocationTargetException e)
            {
            }
        }
    }
}
