/*
 * Shows a WebView that loads either a bundled HTML page chosen by an intent extra or a configured
 * start page, and decides for each tapped link whether it stays in the view or goes to another
 * app. onCreate configures the view and attaches PageClient and ChromeClient. PageClient keeps
 * currentUrl, lastUrl and pageLoading up to date, and the refresh menu and retry dialog read those
 * fields. ChromeClient keeps a pending geolocation callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult or a dialog button answers it. onPause and onResume pause the WebView
 * and cookie sync and switch resumed, which decides whether the retry dialog may appear.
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

public class Html122667 extends MivorioActivity {
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so every indicator call checks it for null first.
     */
    MenuItem refreshItem;
    /**
     * Holds the last URL a page load started on, never about:blank. Refresh and Retry reload it,
     * and showRetryDialog uses it to ignore errors from other resources.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; the retry dialog is built only while it is true.
     */
    private boolean resumed;
    int pendingCode = -1;
    private int savedIndex = -1;

    /**
     * Grants extra web storage and answers location prompts from pages, asking the user for
     * runtime location permission when needed.
     */
    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the estimated size the page asked for, so an estimate of 5 MB
            // gives 10 MB. The current quota and totalQuota are not used.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // geolocationEnabled starts false and nothing in this class sets it, so as written
            // every origin is refused at once.
            if(geolocationEnabled) {
                // Both fine and coarse location must already be granted. The origin is then
                // allowed, with false as the third argument so the choice is not retained.
                if(ContextCompat.checkSelfPermission(Html122667.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) ==
                      PackageManager.PERMISSION_GRANTED &&
                   ContextCompat.checkSelfPermission(Html122667.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) ==
                              PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);

                    return;
                }

                // The answer arrives later, in onRequestPermissionsResult or a dialog listener, so
                // the callback and origin are parked here. A second prompt before that answer
                // replaces them.
                geoCallback = callback;
                geoOrigin = origin;

                // When the system reports that a rationale should be shown, an explanation dialog
                // comes before the permission request; otherwise the request goes out directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html122667.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Html122667.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    String message = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            // Positive asks for both permissions with request code 1, negative
                            // refuses the origin, and any other button does nothing.
                            switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html122667.this, locationPermissions, 1);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                            }
                        }
                    };

                    // Cancelling the dialog also refuses the origin, so the page still gets an
                    // answer.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Html122667.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create().show();
                } else {
                    // Request code 1 is the code onRequestPermissionsResult matches against.
                    ActivityCompat.requestPermissions(Html122667.this, locationPermissions, 1);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static parentChecker, passing the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True from onPageStarted until onPageFinished. If the menu is inflated during a load,
     * onCreateOptionsMenu uses this flag to start the indicator late.
     */
    private boolean pageLoading = false;

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Html122667_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    /**
     * When true, handleUrl hands ordinary links to other apps unless UrlChecker says they belong
     * in the WebView. sms and smsto links then take that same route.
     */
    private boolean useExternalHandler = false;
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Both permissions are requested together and both must be granted.
     */
    private static String[] locationPermissions = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 1 with a pending callback is handled here; every other result goes to
        // super.
        if(requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = false;

            // An empty results array, which comes from an interrupted request, counts as refused.
            // Otherwise every entry must be granted, so two results of granted and denied give
            // false.
            if(grantResults.length > 0) {
                granted = true;

                for(int r : grantResults) {
                    if(r != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            geoCallback.invoke(geoOrigin, granted, false);
            // Clearing the pair ensures each callback is answered only once.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Tracks load state for the refresh indicator, shows a retry dialog when the current page
     * fails, and in handleUrl returns false to let the WebView load a URL or true when it has
     * dealt with the URL itself.
     */
    final class PageClient extends WebViewClient {
        /**
         * The URL most recently dealt with, whether loaded or handed off. A later navigation to
         * about:blank replays this URL.
         */
        String lastUrl = "";

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true reports the renderer crash as handled so the app is not killed. The
            // dead view is destroyed, and methods that check webView for null then skip it.
            if(webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        private void showRetryDialog(final WebView view, String url) {
            // Only a failure of currentUrl counts, so a broken image or script on a page that
            // otherwise loads does not blank it. The page is replaced by about:blank, and the
            // dialog appears only while the activity is resumed and not finishing.
            if(currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");

                if(resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122667.this);

                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // currentUrl still names the failed page at this point, because
                            // onPageStarted skips about:blank.
                            if(currentUrl != null) {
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

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state, stops the indicator and writes cookies to storage.
            pageLoading = false;

            if(refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();

            // Clearing the whole history once the blank page has finished makes Back leave the
            // activity instead of returning to the blank or failed page.
            if(url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps the page that failed, for Retry and
            // Refresh.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;

            startRefreshIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        /**
         * This variant also fires for subresource requests; showRetryDialog filters those out by
         * comparing with currentUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();

            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                WebResourceRequest request) {
            // Newer variant; it passes the request URI straight to handleUrl, while the String
            // variant below first screens out null or empty URLs.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                String urlString) {

            // A null or empty URL is consumed without loading and stored as lastUrl.
            if(urlString == null || urlString.equals("")) {
                lastUrl = urlString;

                return true;
            }

            Uri uri = Uri.parse(urlString);

            return handleUrl(view, uri);
        }

        /**
         * Stores the URI in lastUrl before starting the activity, so a later about:blank can
         * replay it. Returns true when the activity starts. On any exception it shows the message,
         * unless messageResource is 0, and returns false. handleUrl ignores this return value.
         */
        private boolean launchIntent(String action, Uri intentUri, int messageResource) {

            lastUrl = intentUri.toString();

            try {
                Intent intent = new Intent(action, intentUri);

                startActivity(intent);
                return true;
            } catch(Exception e) {
                if(messageResource != 0) {
                    Toast.makeText(getApplicationContext(),
                            messageResource,
                            Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Works like launchIntent, but IntentHelper builds the intent from the URI and scheme, and
         * the failure message is fixed.
         */
        private boolean launchSchemeIntent(Uri intentUri, String scheme) {

            lastUrl = intentUri.toString();

            try {
                Intent intent = IntentHelper.createIntent(intentUri, scheme);
                startActivity(intent);
                return true;

            } catch(Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * The order of checks decides the outcome: internal links first, then the scheme handlers,
         * then the external-handler branch, then the special cases. For example, a tel link is
         * consumed and sent to the dialer even when no dialer exists, because a toast replaces the
         * load.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            String scheme = uri.getScheme();

            String urlString = uri.toString();

            // Internal links are always consumed, whether or not IntentHelper manages to open
            // them.
            if (UrlChecker.isAppLink(uri)) {
                boolean opened = IntentHelper.openAppLink(Html122667.this, uri);
                if (!opened) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();

                return true;
            }

            if ("tel".equals(scheme)) {
                Uri telUri = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432);

                launchIntent("android.intent.action.DIAL",
                        telUri,
                        R.string.dialer_not_available);
                return true;
            }

            // SMS links are handled here only without the external handler; with it, they reach
            // the external branch below.
            if (!useExternalHandler &&
                    ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);

                launchSchemeIntent(smsUri, scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                Uri emailUri = IntentFactory.prepareUri(uri, 5418);

                launchIntent(Intent.ACTION_VIEW,
                        emailUri,
                        R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.prepareUri(uri, 5418);

                launchIntent(Intent.ACTION_VIEW,
                        geoUri,
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                Uri marketUri = IntentFactory.prepareUri(uri, 5432);

                launchIntent(Intent.ACTION_VIEW,
                        marketUri,
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                Uri youTubeUri = IntentFactory.prepareUri(uri, 5383);

                launchIntent(Intent.ACTION_VIEW,
                        youTubeUri,
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // Everything that reaches this branch returns true, except URLs that
            // isWebUrl accepts.
            if (useExternalHandler) {
                Uri externalUri = null;
                String externalUrl = null;

                try {
                    if (UrlChecker.isWebUrl(uri)) {
                        lastUrl = urlString;

                        return false;
                    }

                    // Any exception here other than ActivityNotFoundException skips to the
                    // messages below.
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = externalUrl;

                    return true;
                } catch (Exception e) {
                    // fall through to the failure message below
                }

                // The message names the most specific URL known. A non-null externalUri means the
                // conversion worked and only opening it failed.
                if (UrlChecker.isWebUrl(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))),
                            Toast.LENGTH_SHORT).show();

                    lastUrl = urlString;
                } else if(externalUri != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(externalUri)),
                            Toast.LENGTH_SHORT).show();

                    lastUrl = externalUrl;
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();

                    lastUrl = urlString;
                }

                return true;
            }

            // This asset folder URL loads in the WebView without updating lastUrl.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }

            // A navigation to about:blank is never loaded. A lastUrl with one of the handed-off
            // schemes is routed through handleUrl again; any other lastUrl is loaded in the
            // WebView, so after visiting a normal page that page reloads.
            if ("about:blank".equalsIgnoreCase(urlString)) {

                Uri lastUri = Uri.parse(lastUrl);

                boolean overrideLoad = false;

                if(lastUri != null) {
                    scheme = lastUri.getScheme();

                    overrideLoad = "mivorio".equals(scheme) ||
                            "tel".equals(scheme) ||
                            "mailto".equals(scheme) ||
                            "geo".equals(scheme) ||
                            "market".equals(scheme) ||
                            "vnd.youtube".equals(scheme) ||
                            "sms".equals(scheme) ||
                            "smsto".equals(scheme);
                }

                if(overrideLoad) {
                    handleUrl(view,lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // Ordinary links are recorded and then left for the WebView to load.
            lastUrl = urlString;

            return false;
        }

    }

    @Override
    protected void setContentView() {
        // This layout must contain webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html122667_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);

        // Clients are attached before any load so that the first page's callbacks reach them.
        webView.setWebChromeClient(new ChromeClient());

        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // These two settings require API 21, so older devices skip them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden in every
        // case.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // A download is offered to an app that views its MIME type; if none exists, the
                // URL is opened through IntentHelper instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(i);
                } catch(android.content.ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });


        String url = "";

        Intent intent = getIntent();

        if(intent != null) {
            url = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }

        if(url != null && !url.equals("")) {
            url = "file:///android_asset/Html122667" + url;

            webView.loadUrl(url);
        } else if(savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html122667_webview_content));
        }

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadAd(this,
                    contentAdLayout,
                    AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back history so onCreate can restore it when no navigation extra is
        // present.
        if(webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * Does nothing until the menu exists; onCreateOptionsMenu catches up through pageLoading.
     */
    protected final void startRefreshIndicator() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; the default behaviour runs only when there is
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

        // The menu may be created after a load has begun, so pageLoading restarts the indicator
        // here.
        refreshItem = menu.findItem(R.id.refresh);

        if(pageLoading) {
            startRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if(webView != null) {
                    // Loading currentUrl instead of reload() means that after an error replaced
                    // the page with about:blank, refresh retries the failed page rather than
                    // reloading the blank one.
                    if(currentUrl != null) {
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

    /**
     * Static, so one helper serves every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method, an
     * access error and any exception the method throws are all ignored, and nothing happens when
     * webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if(webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException |
                    IllegalAccessException nse) {
                // method not available on this WebView; ignore
            } catch (InvocationTargetException ite) {
            }
        }
    }

    @Override
    public void onPause() {
        // Pauses the WebView and cookie syncing, and clears resumed so no retry dialog opens while
        // the activity is hidden.
        super.onPause();

        invokeWebViewMethod("onPause");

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
        // Reverses onPause: resumes the WebView and cookie syncing, and lets the retry dialog
        // appear again.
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

        // Loads the content ad again into the same layout that onCreate used.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadAd(this,
                adLayout,
                AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
