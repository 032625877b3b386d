/*
 * Shows HTML content in a WebView inside a toolbar activity, loading a bundled asset page named by
 * an intent extra, a restored saved state, or a default URL from resources. PageClient tracks the
 * current and last URLs, hands non-web schemes to other apps through intents, and replaces a
 * failed main page with a blank one plus a retry dialog. ChromeClient answers storage quota and
 * geolocation prompts; when runtime location permission is missing it parks the prompt in
 * geoCallback and geoOrigin until onRequestPermissionsResult answers it. Lifecycle methods pause
 * and resume the WebView and cookie syncing, and the refresh menu item follows pageLoading.
 */
package com.mivorio.dev661033.app734710;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v7.app.AlertDialog.Builder;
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
import android.webkit.WebSettings.PluginState;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html122942 extends MivorioActivity
{
    WebView webView;
    MenuItem refreshItem;

    int pageIndex = -1;
    private int errorIndex = -1;
    private String currentUrl;

    /**
     * When false, sms and smsto links go to startSchemeIntent; when true, those and any other
     * unmatched URL take the custom branch in handleUrlOverride. Nothing in this class sets it to
     * true.
     */
    private boolean useCustomIntentHandler = false;
    /**
     * Set in onResume and cleared in onPause; showConnectionError builds its dialog only while
     * this is true.
     */
    private boolean resumed;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu created
     * mid-load still gets the loading update.
     */
    private boolean pageLoading = false;

    /**
     * Gates both the WebView geolocation setting and the prompt handler; while false, every origin
     * that asks for location is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives zoom support, built-in zoom, overview mode and wide viewport together, so
     * they are always on or off as a set.
     */
    private boolean zoomEnabled = true;
    private static String [] locationPermissions ={
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Holds a geolocation prompt across the asynchronous permission request; a newer prompt
     * overwrites an older one, and both fields are cleared only in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static ActivityHelper helper = new ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String [] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122942_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122942_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView= (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookies are set only on API 21 and above, because
        // these calls are not available on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugins are switched on only for API levels above 7.
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Zoom by gesture stays available through setBuiltInZoomControls while the on-screen zoom
        // buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that can view the URL with its MIME type; if no app
        // matches, IntentHelper.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);							
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });


        // Source priority: a non-empty NAVIGATION_PAGE extra wins even over saved state, then
        // saved state, then the default URL; getStringExtra yields null when the extra is absent,
        // which the check below covers.
        String page = "";
        Intent myIntent = getIntent();
        if (myIntent != null) {
            page = myIntent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }

        if ((page != null) && (!page.equals(""))) {
            String url = "file:///android_asset/Html122942" + page;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            // Restores the back/forward list written by onSaveInstanceState, used only when no
            // page extra came in.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html122942_webview_content));
        }

        // onDelayedAdLoad repeats this same call with the same layout and placement.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // webView can be null here after onRenderProcessGone has destroyed it.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    final class PageClient extends WebViewClient
    {
        /**
         * Last URL this client handled, loaded or passed to another app; the about:blank branch of
         * handleUrlOverride replays it.
         */
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The crashed WebView is destroyed and dropped; the null checks in
            // onSaveInstanceState, onOptionsItemSelected and invokeWebViewMethod depend on this.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            // Returning true reports the crash as handled so the framework does not kill the app
            // process along with the renderer.
            return true;
        }

        private void showConnectionError(final WebView view, String failingUrl) {
            // Only a failure of the page being shown reacts; errors for other resources have a
            // different URL and are ignored.
            if ((currentUrl != null) && currentUrl.equals(failingUrl)) {
                // Blanking hides the error page; onPageStarted never stores about:blank, so
                // currentUrl still points at the failed page for Retry.
                view.loadUrl("about:blank");

                // No dialog is built for a paused or finishing activity.
                if (resumed && !isFinishing()) {
                    Builder builder = new Builder(Html122942.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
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
                    builder.create().show();
                }
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request,
                WebResourceError error) {
            int code = error.getErrorCode();
            // Both onReceivedError variants funnel into showConnectionError with the failing URL.
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Cookies are synced after every finished page so they persist.
            CookieSyncManager.getInstance().sync();

            // Clearing history once the blank error page finishes keeps Back from landing on it or
            // on the failed page behind it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) 
        {
            // Keeping about:blank out of currentUrl lets Retry and the refresh item reload the
            // real page after an error.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            // Paired with the call on refreshItem in onPageFinished, which runs when loading ends.
            refreshMenuItem();
        }

        @Override
        public void onLoadResource(WebView view, String url) 
        {
        }

        /**
         * Records lastUrl before trying, so it changes even when the launch fails; an error of 0
         * means fail silently. Callers ignore the result and return true anyway.
         */
        private boolean startIntentActivity(String intentString, Uri uri, int error) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(intentString, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // Any exception from startActivity, not only a missing handler, shows the toast.
                if (error != 0) {
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like startIntentActivity, but the intent comes from IntentHelper.createIntent for the
         * given scheme and failure always shows the generic no-app toast.
         */
        private boolean startSchemeIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), 
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL was dealt with here and the WebView must not load it, false to
         * let the WebView load it. Branches are tried in order, so app links win over every scheme
         * check and the fixed schemes win over the custom handler.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {

            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are never loaded in the WebView; a failed open shows a toast naming the
            // link.
            if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122942.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                startIntentActivity(Intent.ACTION_DIAL,
                        IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!useCustomIntentHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startSchemeIntent(
                        IntentFactory.prepareUri(uri, 5432),
                        scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (useCustomIntentHandler) {
                Uri intentUri = null;
                String intentUrl = null;
                try {
                    // Returning false here lets the WebView load ordinary web pages itself.
                    if (UrlChecker.isWebUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    // If the conversion or opening throws anything other than
                    // ActivityNotFoundException, control drops to the toasts below, whose choice
                    // shows how far it got.
                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                } catch (Exception e) {
                }

                // Each failure toast names the most specific URI reached: the web URI, the
                // converted intent URI, or the raw URI.
                if (UrlChecker.isWebUrl(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (intentUri != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UrlChecker.getDisplayUrl(intentUri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = intentUrl;
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UrlChecker.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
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
                    // Only these schemes count as links handed to other apps; about is not among
                    // them, so the recursive call below cannot loop on about:blank.
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        shouldHandle = true;
                    }
                }
                // App schemes are re-dispatched through this method; anything else is loaded into
                // the WebView.
                if (shouldHandle) {
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Every URL not matched above is recorded and loaded by the WebView.
            lastUrl = url;
            return false;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            Uri uri = request.getUrl();
            return handleUrlOverride(view, uri);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is recorded and swallowed by returning true, so nothing loads.
            if (url != null && !url.equals("")) {
                return handleUrlOverride(view, Uri.parse(url));
            }

            lastUrl = url;

            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    final class ChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size: an estimate of 5 MB raises the quota to 10 MB.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Location is granted at once only when both fine and coarse permissions are held;
                // the last false means the choice is not remembered for the origin.
                if ((ContextCompat.checkSelfPermission(Html122942.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (ContextCompat.checkSelfPermission(Html122942.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // Saved for onRequestPermissionsResult or the dialog below to answer later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // When the system advises an explanation for either permission, a dialog comes
                    // first; otherwise the permission request starts directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html122942.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html122942.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Explain why permission is required
                        String msg = getString(R.string.location_permission_request);
                        // One listener serves both buttons: positive starts the request with code
                        // 1, negative denies the parked prompt.
                        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122942.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        AlertDialog dialog = new AlertDialog.Builder(Html122942.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, onClick)
                                .setNegativeButton(android.R.string.cancel, onClick)
                                .setOnCancelListener(onCancel)
                                .create();
                        dialog.show();
                    } else {
                        // Request code 1 is what onRequestPermissionsResult matches to answer the
                        // parked prompt.
                        ActivityCompat.requestPermissions(Html122942.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 with a parked prompt is handled here; every other result goes to the
        // superclass.
        if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null)) {
            boolean granted = true;
            // An empty grantResults, as when the request is interrupted, counts as a denial;
            // otherwise one denied permission is enough to deny.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }
            // The prompt is answered exactly once, then cleared so a later result cannot reuse it.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected final void refreshMenuItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Check to see if the Back button can navigate back through the displayed sub-pages
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        else    // If not, then revert back to the system behaviour (probably exit the activity)
        {
            return super.onKeyDown(keyCode, event);
        }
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can update the refresh item while loading.
        refreshItem = menu.findItem(R.id.refresh);
        // A page that began loading before the menu existed gets its loading update now.
        if (pageLoading) {
            refreshMenuItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loading currentUrl instead of reload() brings back the real page after an
                    // error left about:blank showing.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through invokeWebViewMethod before cookie syncing stops.
        invokeWebViewMethod("onPause");
        // stopSync here and startSync in onResume work on the instance created in onCreate.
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
        // Resumes the WebView paused in onPause; resumed becomes true only after the WebView and
        // cookie sync are running again.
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
        // Repeats the onCreate ad request with the same layout and placement.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Looks up a public no-argument WebView method by name at run time and calls it on webView; a
     * missing or inaccessible method, or any exception it throws, is silently ignored, and nothing
     * happens when webView is null.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException
                    | IllegalAccessException e) {
            } catch (InvocationTargetException ex) {
                // Exceptions thrown by the invoked method are ignored
            }
        }
    }
}
