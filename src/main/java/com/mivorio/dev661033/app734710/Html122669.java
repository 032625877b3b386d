/*
 * Shows an HTML page in a WebView inside a toolbar activity and routes links that are not web
 * pages to other apps. onCreate sets up the WebView and picks what to load: an asset path from the
 * launching intent, the saved history, or a default URL from resources. HtmlWebViewClient records
 * currentUrl and lastUrl as pages start and links are clicked, sends non-web schemes out through
 * intents, and offers a retry dialog when the page being shown fails. HtmlChromeClient answers
 * geolocation prompts; when runtime permission is needed it keeps the WebView callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult returns the outcome.
 * The lifecycle methods pause and resume the WebView by reflection and start or stop cookie
 * syncing, and the loading flag lets a menu created during a page load still show the refresh
 * indicator.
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

public class Html122669 extends MivorioActivity {

    /**
     * Both permissions are always requested together under request code 1, and a page is granted
     * geolocation only when both are held.
     */
    private static String[] locationPermissions = new String[] { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
    WebView webView;
    private String currentUrl;
    /**
     * True between onResume and onPause; the connection-error dialog is built only while this is
     * true.
     */
    private boolean resumed;
    int defaultIndex = -1;
    private int fallbackIndex = -1;
    /**
     * When true, sms and smsto links are not sent to an app, and handleUrlOverride instead opens
     * every non-web URL outside the WebView. When false, as set here, sms links go to an app and
     * other URLs load in place.
     */
    private boolean externalSmsEnabled = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it because the
     * menu can be built after a load has begun, while refreshItem was still null.
     */
    private boolean loading = false;
    /**
     * While false, the WebView's geolocation setting is never turned on and every location prompt
     * is denied without asking the user.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives five zoom and viewport settings in onCreate, so they are turned on or off
     * together.
     */
    private boolean zoomEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static ActivityHelper navigationHelper = new ActivityHelper();
    /**
     * Set only when a location prompt needs a runtime permission request. Both fields are cleared
     * once the result is delivered, so a later result with no waiting callback is passed on to
     * super.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * The parent class names come from a string-array resource rather than from code.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return Html122669.this.getString(R.string.Html122669_activity_title);
    }

    protected boolean isDetailActivity() {
        return false;
    }
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html122669_activity_title);

        // createInstance must run before the getInstance calls in onPause, onResume and
        // onPageFinished, so it is called before anything can load.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);

        // Both clients are attached before any loadUrl call, so they receive the callbacks for the
        // first page.
        webView.setWebChromeClient(new HtmlChromeClient());
        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from this app's package name, so each app gets its own
        // databases folder.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are set only on API 21 and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The WebView never downloads anything itself. A download is handed to whichever app
        // handles ACTION_VIEW for that URL and MIME type, and if no app resolves it the URL opens
        // in a browser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch(ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                    return;
                }
            }
        });

        // Load order: a non-empty NAVIGATION_PAGE extra wins, then the saved WebView state, then
        // the default URL resource. A missing extra comes back as null and counts as empty.
        String pageContent = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageContent = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        if((pageContent == null) || (pageContent.equals(""))) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html122669_webview_content));
            }
        } else {
            String webViewContent = "file:///android_asset/Html122669" + pageContent;
            webView.loadUrl(webViewContent);
        }

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(webView != null) {
            // Saves the back/forward list so that onCreate can restore it when no page extra is
            // supplied.
            webView.saveState(outState);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only request code 1 with a callback still waiting is handled here; any other result goes
        // to super.
        if((requestCode == 1) && (pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
            boolean granted = true;
            // An empty results array counts as denied, and so does any single entry that is not
            // PERMISSION_GRANTED. The final false passed to invoke means the WebView does not
            // remember the decision.
            if(grantResults.length > 0) {
                for (int grantResult : grantResults){
                    if(grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }

            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;

            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected final void startLoadingIndicator() {
        // refreshItem stays null until the menu is inflated; onCreateOptionsMenu calls this method
        // again if a load is already under way.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first steps through the WebView history, and only when there is no earlier page
        // does it reach the activity's default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Assigned in onCreateOptionsMenu and read by the loading indicator and by onPageFinished.
     */
    MenuItem refreshItem;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = Html122669.this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if(loading) {
            startLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // currentUrl is used instead of reload() because after a connection error the
                // WebView shows about:blank while currentUrl still holds the failed page, so
                // reload() would only reload the blank page.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();

        // The WebView's onPause and onResume are looked up and called by name. If the lookup or
        // the call fails, the step is skipped.
        this.invokeWebViewMethod("onPause");

        // Cookie syncing stops while the activity is paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    public void onDestroy() {
        if(webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();

        this.invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    final class HtmlChromeClient extends WebChromeClient {
        public void onExceededDatabaseQuota(
            String url,
            String databaseIdentifier,
            long currentQuota,
            long estimatedSize,
            long totalUsedQuota,
            WebStorage.QuotaUpdater quotaUpdater) {
            // The current quota is ignored and twice the estimated size is granted; an estimate of
            // 5 MB gives a quota of 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The decision goes in order: if the feature is off, deny. If both permissions are
            // held, grant without asking. Otherwise keep the callback and request the permissions,
            // first showing an explanation dialog when the system says one is due.
            if(geolocationEnabled) {
                boolean haveLocationPermissions = (android.support.v4.content.ContextCompat.checkSelfPermission(Html122669.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED)
                && (android.support.v4.content.ContextCompat.checkSelfPermission(Html122669.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED);
                if(haveLocationPermissions) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback is stored before the request is made so that
                    // onRequestPermissionsResult can answer it. A second prompt that arrives
                    // before the result replaces the first.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    boolean showRequestPermissionsRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html122669.this, locationPermissions[0])
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html122669.this, locationPermissions[1]);
                    if(!showRequestPermissionsRationale) {
                        ActivityCompat.requestPermissions(Html122669.this, locationPermissions, 1);
                    } else {
                        final String message = getString(R.string.location_permission_request);
                        // The positive button starts the real permission request, whose answer
                        // comes back through onRequestPermissionsResult. The negative button, like
                        // cancelling the dialog, denies at once.
                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122669.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html122669.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    final class HtmlWebViewClient extends WebViewClient {
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The WebView is destroyed and the field set to null, so later code that checks
            // webView for null skips it. Returning true tells the framework the crash was handled,
            // so the app process keeps running.
            if(webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        private void showConnectionError(final WebView view, final String url) {
            // Only a failure of the page being shown triggers this. For example, when an image at
            // a different URL fails, currentUrl does not match and nothing happens.
            if(currentUrl != null && currentUrl.equals(url)) {
                // about:blank replaces the WebView's own error page. onPageStarted does not record
                // it as currentUrl, and onPageFinished clears the history when it loads.
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122669.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (currentUrl != null) {
                                // Retry reloads the failed URL, which onPageStarted recorded
                                // before the error arrived.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }});
                    builder.create().show();
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // no-op
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            // about:blank is skipped so that currentUrl keeps the last real page for Refresh and
            // Retry.
            if(!url.equals("about:blank")) {
                currentUrl = url;
            }

            loading = true;
            startLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url){

            loading = false;
            if(refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Cookies are flushed to storage after every finished page.
            CookieSyncManager.getInstance().sync();
            if(url.equals("about:blank")) {
                // History is cleared when the blank page loads, so Back cannot return to the blank
                // error replacement.
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads pass the failing URL to showConnectionError, so old and new API
            // levels behave the same.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {

            int code = rerr.getErrorCode();

            showConnectionError(view, req.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is dropped: it is recorded in lastUrl and never loaded.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrlOverride(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrlOverride(view, uri);
        }

        private String lastUrl = "";
        private boolean launchActivityForUrl(String action, Uri uri, int failureMessageStringId) {
            // The URL is recorded before the attempt so that a later about:blank navigation can
            // dispatch it again. Callers ignore the boolean result and always report the link as
            // handled.
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception e) {
                // A message id of 0 means the failure is silent.
                if(failureMessageStringId != 0) {
                    Toast.makeText(getApplicationContext(), failureMessageStringId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private boolean launchSchemeIntent(Uri uri, String scheme) {
            // Any failure to build or start the intent shows the generic "no app found" message.
            lastUrl = uri.toString();
            try {
                Intent i = IntentHelper.createIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch(Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URL itself, because it was handled
         * elsewhere or dropped, and false to let it load. Checks run in a fixed order: intent
         * URLs, tel, sms and smsto (only while externalSmsEnabled is false), mailto, geo, market,
         * vnd.youtube, and then the branch chosen by that flag.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if(UrlChecker.isAppLink(uri)) {
                if(!IntentHelper.openAppLink(Html122669.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if("tel".equals(scheme)) {
                // The phone number is extracted and rebuilt first. ACTION_DIAL opens the dialer
                // with the number filled in but does not place the call.
                Uri dialUri = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432);
                launchActivityForUrl(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            }

            if (!externalSmsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = IntentFactory.prepareUri(uri, 5432);
                launchSchemeIntent(uri, scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5418);
                launchActivityForUrl(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5418);
                launchActivityForUrl(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5432);
                launchActivityForUrl(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5383);
                launchActivityForUrl(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            }

            // In this mode web URLs load in place. Anything else is converted by toExternalUri and
            // opened in a browser. If an exception occurs, the message shows the web URL, the
            // converted URI, or the original URI, depending on how far the conversion got.
            if(externalSmsEnabled) {

                String externalUrl = null;
                Uri externalUri = null;
                try {
                    if(UrlChecker.isWebUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch(ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = externalUrl;
                    return true;
                }
                catch(Exception ex) {
                    if(UrlChecker.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    else if(externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    return true;
                }

            } else {
                // The WebView's internal asset page is always allowed to load.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }

                // For example, after a mailto link, lastUrl holds that mailto URI, and a following
                // about:blank dispatches it again. If lastUrl held an ordinary web page, that page
                // is loaded instead of the blank one.
                if ("about:blank".equalsIgnoreCase(url)) {
                    // A blank page re-dispatches the last intercepted URL if it had a handled scheme.
                    uri = Uri.parse(lastUrl);
                    boolean useLastUrl = false;
                    if (uri != null) {
                        scheme = uri.getScheme();

                        if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) ||
                                "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) ||
                                "sms".equals(scheme) || "smsto".equals(scheme)
                                ) {
                            useLastUrl = true;
                        }
                    }

                    if(useLastUrl) {
                        handleUrlOverride(view, uri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }

                // Any other URL is recorded as lastUrl and loads normally in the WebView.
                lastUrl = url;
                return false;
            }
        }
    }

    private void invokeWebViewMethod(String methodName) {

        // Nothing is called once onRenderProcessGone has set webView to null. Only public methods
        // with no arguments are looked up.
        if(webView != null){
            // Failures of the reflective call are ignored.
            try {
                Class webViewClass = WebView.class;
                Method method = webViewClass.getMethod(methodName);
                method.invoke(webView);
            } catch(NoSuchMethodException e) {
            } catch(IllegalAccessException e) {
            } catch (InvocationTargetException e) {
                return;
            }
        }
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad is loaded into the same layout and placement used in onCreate.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
}
