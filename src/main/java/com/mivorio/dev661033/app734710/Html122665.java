/*
 * Hosts a WebView screen that opens a bundled asset page named by an intent extra, a restored
 * back-forward state, or a default URL resource, and keeps the WebView in step with the activity
 * lifecycle. ChromeClient answers storage-quota and geolocation prompts, and parks a pending
 * geolocation callback in shared fields until onRequestPermissionsResult or a dialog answers it.
 * PageClient updates currentUrl, loading and the refresh menu item, swaps in a blank page with a
 * retry dialog when the current page fails, and sends every link through handleUrl. handleUrl
 * passes special schemes to other apps and records lastUrl so that a later about:blank load can
 * resume from it.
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

public class Html122665 extends MivorioActivity {
    WebView webView;

    int savedIndex = -1;
    MenuItem refreshItem;
    private int lastCode = -1;
    /**
     * Never assigned, so it stays false: handleUrl sends sms and smsto links through
     * launchWithScheme.
     */
    private boolean customSchemeHandling = false;
    /**
     * Set when a page starts and cleared when it finishes. onCreateOptionsMenu reads it because
     * the menu may be built after a load has already begun.
     */
    private boolean loading = false;
    /**
     * Never assigned, so it stays false: onCreate leaves WebView geolocation off and ChromeClient
     * denies every prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the zoom, overview and wide-viewport settings in onCreate together. The on-screen
     * zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;

    /**
     * Static, so one helper is created when the class loads and all instances share it.
     */
    private static MivorioActivity.ActivityHelper parentChecker;
    static {
        parentChecker = new MivorioActivity.ActivityHelper();
    }

    /**
     * The last URL PageClient saw start, excluding about:blank. The refresh item and the Retry
     * button reload it, and showErrorDialog reacts only to failures of this URL.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause. showErrorDialog checks it so that no dialog is shown
     * while the activity is paused.
     */
    private boolean resumed;

    /**
     * Together with geoOrigin, holds a WebView geolocation request while the runtime permission
     * request is in flight. onRequestPermissionsResult answers the request and clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both location permissions are requested together under request code 1, the code that
     * onRequestPermissionsResult matches.
     */
    private final static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Html122665_activity_title);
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
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html122665_activity_title);

        // The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView)this.findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name under the app's data directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are set only on API 21 and later, where these
        // calls exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads go to any app that can view the URL with the reported MIME type. If no such
        // app exists, the raw URL goes to IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
                Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                downloadIntent.setDataAndType(uri, mimeType);

                try {
                startActivity(downloadIntent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }

        if (pageName != null && !pageName.equals("")) {
            String url = "file:///android_asset/Html122665" + pageName;
            webView.loadUrl(url);
        } else if (savedInstanceState != null)
        {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html122665_webview_content));
        }

        // The same ad placement is loaded again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history so that onCreate can restore it. The null check matters
        // because onRenderProcessGone can destroy the WebView and null the field.
        if (webView != null)
        {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1 with a pending geolocation callback is handled here. Any other
        // result goes to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (geoCallback != null && geoOrigin != null)
                {

                    // An empty array (a cancelled request) or any denied entry means denial. For
                    // example, {GRANTED, DENIED} gives false. The final false tells the WebView
                    // not to retain the decision.
                    boolean allowed = true;
                    // only enable location if all the permissions have been granted
                    if (grantResults.length > 0) {
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                allowed = false;
                                break;
                            }
                        }
                    } else {
                        allowed = false;
                    }
                    geoCallback.invoke(geoOrigin, allowed, false);
                    // Clearing the fields means a later code-1 result goes to the superclass and
                    // never reuses an answered callback.
                    geoCallback = null;
                    geoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * refreshItem is null until the menu is inflated, so onCreateOptionsMenu calls this again when
     * a load is already running.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back steps through the WebView history first, and leaves the activity only when the
        // WebView has no history left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            this.webView.goBack();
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
        // Kept so that PageClient can update the item as loads start and finish.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Loading currentUrl rather than calling reload() requests the failed page again after
            // an error has swapped in about:blank. reload() is used only when no page has started
            // yet.
            case R.id.refresh: {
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
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the WebView by a reflective lookup of its method, then stops cookie syncing.
        // onResume undoes both steps in the same order.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
        // Cleared so that error dialogs are suppressed while the activity is paused.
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
        // Resumes the WebView by name, then restarts cookie syncing.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on the current WebView. A
     * missing method, an access failure or an exception from the method itself is swallowed, so
     * the call then does nothing.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            Method m;
            try {
                m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // invoked method throws an exception - ignore
            }
        }
    }

    /**
     * Handles storage-quota and geolocation prompts from the WebView. Geolocation is allowed at
     * once when both location permissions are held, denied at once when geolocation is off, and
     * otherwise deferred through geoCallback and geoOrigin until the user answers.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size. For example, an estimate of 5 MB yields a 10 MB
            // quota, which leaves headroom before the next quota event.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // ask for permission if not granted
                if (!(ContextCompat.checkSelfPermission(Html122665.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html122665.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                {
                    // The callback is stored before asking because the answer arrives later, in
                    // onRequestPermissionsResult or in the dialog listeners.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // When the system says a rationale is due for either permission, a dialog
                    // explains the request first. The positive button starts the permission
                    // request, and the negative button or cancelling denies the prompt.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html122665.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html122665.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String prompt = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122665.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Deny the location request
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122665.this)
                                .setMessage(prompt)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        geoCallback.invoke(geoOrigin, false, false);
                                    }
                                });
                        builder.create().show();
                        return;
                    } else {
                        // No rationale is due, so permissions are requested directly and the
                        // result arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html122665.this, locationPermissions, 1);
                        return;
                    }
                }
                // Both permissions are already held, so the origin is allowed at once and nothing
                // is stored.
                callback.invoke(origin, true, false);
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Tracks page loads and errors and routes link navigation through handleUrl. lastUrl holds the
     * last URL that handleUrl loaded or launched, and an about:blank load uses it to resume.
     */
    final class PageClient extends WebViewClient {
        String lastUrl = "";

        @Override
        @TargetApi(Build.VERSION_CODES.O)
        public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
            // After a renderer crash the WebView is destroyed and the field nulled. Returning true
            // reports the crash as handled, so the app process is not killed.
            if (Html122665.this.webView != null) {
                Html122665.this.webView.destroy();
                Html122665.this.webView = null;
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // about:blank is skipped so that the blank page shown after an error does not
            // overwrite the URL that Retry and refresh reload.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            loading = true;
            showLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flushes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();

            // Clears the back-forward list once the blank error page has loaded. canGoBack then
            // returns false, so the back key leaves the activity.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
        {
            // The older callback and the API 24 overload both funnel into showErrorDialog with the
            // failing URL.
            showErrorDialog(webView, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This overload also fires for sub-resources, but showErrorDialog ignores every URL
            // that is not currentUrl.
            showErrorDialog(webView, request.getUrl().toString());
        }

        private void showErrorDialog(WebView webView, String failingUrl) {
            // Only a failure of the page itself counts. For example, a failing image at another
            // URL is ignored. When currentUrl fails, about:blank replaces the page, and
            // onPageStarted does not record it, so currentUrl still holds the URL to retry.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                webView.loadUrl("about:blank");

                // The dialog is shown only while the activity is resumed and not finishing.
                if (resumed && !isFinishing()) {
                    final WebView view = webView;

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122665.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    // Retry loads currentUrl again into the same WebView. Cancel only dismisses
                    // the dialog and leaves the blank page.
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
        public void onLoadResource(WebView webView, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            boolean result = false;
            // A null or empty URL is recorded and reported as handled, so the WebView does
            // nothing.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                result = handleUrl(webView, uri);
            } else {
                lastUrl = url;
                result = true; // ignore
            }

            return result;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            return handleUrl(webView, request.getUrl());
        }

        /**
         * Records the URI in lastUrl before trying, so the URI is remembered even when no app can
         * open it. Returns false on any exception, and shows the toast only when errorStringId is
         * non-zero. handleUrl ignores the return value.
         */
        private boolean launchIntent(String intentName, Uri intentUri, int errorStringId) {
            lastUrl = intentUri.toString();
            try {
                Intent intent = new Intent(intentName, intentUri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorStringId != 0) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                        errorStringId,
                        Toast.LENGTH_SHORT);
                    toast.show();
                }
                return false;
            }
        }

        /**
         * Works like launchIntent, but IntentHelper builds the intent from the URI and scheme, and
         * a failure always shows the generic no-app toast.
         */
        private boolean launchWithScheme(Uri schemeUri, String scheme) {
            lastUrl = schemeUri.toString();
            try {
                Intent intent = IntentHelper.createIntent(schemeUri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast toast = Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT);
                toast.show();
                return false;
            }
        }

        /**
         * Returns true when the URL was dealt with outside the WebView, so the WebView must not
         * load it, and false to let the WebView load it. The checks run in order. For example,
         * "tel:123" is dialled and returns true, while an https link reaches the final branch and
         * returns false.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // Direct-launch URLs always report handled, even when the launch fails. A failure only
            // shows a toast naming the URL.
            if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122665.this, uri)) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT);
                    toast.show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel URI is turned into a dial URI before ACTION_DIAL is sent.
                launchIntent(Intent.ACTION_DIAL,
                        IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchWithScheme(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (customSchemeHandling) {
                Uri browserUri = null;
                String browserUrl = null;
                try {
                    if (UrlChecker.isWebUrl(uri)) {
                        // let the WebView load this URL itself
                        lastUrl = uriString;
                        return false;
                    }

                    browserUri = IntentFactory.toExternalUri(uri);
                    browserUrl = browserUri.toString();
                    try {
                        IntentHelper.openUrl(webView.getContext(), browserUrl);
                    } catch (ActivityNotFoundException t) {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT);
                        toast.show();
                    }

                    lastUrl = browserUrl;
                    return true;
                } catch (Exception ex) {
                    if (UrlChecker.isWebUrl(uri)) {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        lastUrl = uriString;
                    } else if (browserUri != null) {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(browserUri)),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        lastUrl = browserUrl;
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        lastUrl = uriString;
                    }
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();

                    boolean shouldHandle =
                        "mivorio".equals(lastScheme) ||
                        "tel".equals(lastScheme) ||
                        "mailto".equals(lastScheme) ||
                        "geo".equals(lastScheme) ||
                        "market".equals(lastScheme) ||
                        "vnd.youtube".equals(lastScheme) ||
                        "sms".equals(lastScheme) ||
                        "smsto".equals(lastScheme);
                    if (shouldHandle) {
                        handleUrl(webView, lastUri);
                        return true;
                    }
                }

                // retry last URL
                webView.loadUrl(lastUrl);
                return true;
            } else {
                // Ordinary URLs are recorded in lastUrl and left for the WebView to load.
                lastUrl = uriString;
                return false;
            }
        }
    }
}
