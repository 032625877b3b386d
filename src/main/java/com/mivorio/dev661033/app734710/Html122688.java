/*
 * Hosts a WebView screen that shows bundled HTML or a configured start page, and sends links whose
 * schemes belong to other apps (dialer, SMS, mail, maps, store, video, intent URLs) out through
 * intents instead of loading them. onCreate configures the view and picks the first page.
 * HtmlWebViewClient tracks the current and last-handled URLs, replaces failed main-page loads with
 * a blank page and a retry dialog, and turns a later blank-page navigation back into the last
 * link. HtmlChromeClient and onRequestPermissionsResult share geoCallback and geoOrigin, so a
 * page's location request can be answered after the runtime permission prompt. Lifecycle callbacks
 * pause and resume the WebView and cookie syncing, and keep the resumed flag that the error dialog
 * checks.
 */
package com.mivorio.dev661033.app734710;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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

public class Html122688 extends MivorioActivity {
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();
    /**
     * Both location permissions are always requested together under request code 1, which is the
     * code onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Answers the WebView's storage-quota and geolocation prompts for pages in this activity.
     */
    final class HtmlChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimated and ignores the other sizes. For example,
            // an estimated 5 MB database gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // geolocationEnabled starts false, so by default every origin is refused without any
            // prompt. The two false arguments deny the request and do not remember that choice.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // Location is allowed at once only when both permissions are already granted. The
            // final false means WebView does not keep the grant, so this prompt comes back on the
            // next request.
            if (ContextCompat.checkSelfPermission(Html122688.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(Html122688.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Stored so the answer can be given later, from the dialog buttons or from
                // onRequestPermissionsResult. A second prompt that arrives before then overwrites
                // the pending one.
                geoCallback = callback;
                geoOrigin = origin;
                // When the user has declined before, an explanation dialog is shown first.
                // Otherwise the system permission prompt is shown directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html122688.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Html122688.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The positive button starts the system request, whose answer arrives
                            // in onRequestPermissionsResult. The negative button denies the page
                            // immediately.
                            switch (i) {
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html122688.this, locationPermissions, 1);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    // Dismissing the dialog without pressing a button also denies, so the page is
                    // never left waiting for an answer.
                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122688.this);
                    builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(onCancelListener);
                    builder.create().show();
                } else {
                    ActivityCompat.requestPermissions(Html122688.this, locationPermissions, 1);
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return Html122688.parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Html122688_activity_title);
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

    /**
     * Set in onCreate. onRenderProcessGone destroys it and sets it to null, which the null checks
     * in the save, menu, pause and resume paths account for.
     */
    WebView webView;
    int savedIndex = -1;
    private int requestCode = -1;
    /**
     * When false, sms and smsto links take their own intent path. When true, every link not
     * matched by an earlier scheme check is sent to another app instead of being loaded here.
     */
    private boolean useExternalHandler = false;
    private MenuItem refreshItem;
    /**
     * True from onPageStarted until onPageFinished, so that onCreateOptionsMenu can restore the
     * refresh item's state when the menu is built during a load.
     */
    private boolean loading = false;
    /**
     * The last URL other than the blank page that started loading. Retry and refresh use it, and
     * showLoadError uses it to tell main-page failures from others.
     */
    private String currentUrl;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Set in onResume and cleared in onPause. The error dialog is only shown while it is true.
     */
    private boolean resumed;
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    final class HtmlWebViewClient extends WebViewClient {

        /**
         * The last URL that was handed out or allowed through. When the WebView navigates to the
         * blank page, handleUrl replays it. It starts empty.
         */
        String lastLoadedUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Once the renderer has died the view cannot be used. Destroying it and returning true
            // tells the system the crash was handled, so the app process is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        /**
         * Only failures of currentUrl count, so a failing image or script on a working page leaves
         * that page shown. Loading the blank page hides the error page, and its onPageFinished
         * then clears the back history.
         */
        private void showLoadError(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // A dialog cannot be shown on a paused or finishing activity, so in that case the
                // page simply stays blank.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122688.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    // Retry reloads currentUrl. The blank load never overwrote it, because
                    // onPageStarted skips the blank page.
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Keeping the blank page out of currentUrl is what lets retry and refresh return to
            // the real page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            updateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies to persistent storage after every finished page, so cookies the page
            // sets outlast the process.
            CookieSyncManager.getInstance().sync();
            // Clearing history at the blank page leaves nothing to go back to after an error, so
            // the back key falls through to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback. Both overloads route into showLoadError with the failing URL.
            showLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int i = error.getErrorCode();
            // Only the request URL is compared against currentUrl, so failures of subresources are
            // ignored.
            showLoadError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels the navigation, so null or empty URLs are never loaded.
            if (url == null || url.equals("")) {
                lastLoadedUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload that already has a Uri. Both overloads end in handleUrl.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Returns true when the WebView must not load the URL itself, because it was handed to
         * another app or dropped. Returns false when the page should load in place. Checks run in
         * this order: intent URLs, tel, then sms (only without the external handler), mailto, geo,
         * market, vnd.youtube, the external-handler catch-all, and finally the asset and
         * blank-page cases.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean retVal = false;
            String scheme = uri.getScheme();
            String url = uri.toString();
            // Intent URLs are never loaded in place, even when launching them fails. In that case
            // a toast names the target using getDisplayUrl.
            if (UrlChecker.isAppLink(uri)) {
                retVal = IntentHelper.openAppLink(Html122688.this, uri);
                if (!retVal) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // The tel link is normalized by UrlChecker.getPhoneNumber and passed through
                // IntentFactory.prepareUri, then opened with the dial action, which shows the number
                // without placing a call.
                Uri intentUri = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432);
                retVal = startExternalIntent(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
                return true;
            }
            // With useExternalHandler set, sms links skip this branch and reach the catch-all
            // below instead.
            if (!useExternalHandler) {
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    Uri intentUri = IntentFactory.prepareUri(uri, 5432);
                    retVal = startIntentForUri(intentUri, scheme);
                    return true;
                }
            }
            if ("mailto".equals(scheme)) {
                Uri intentUri = IntentFactory.prepareUri(uri, 5418);
                startExternalIntent(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                Uri intentUri = IntentFactory.prepareUri(uri, 5418);
                startExternalIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                Uri intentUri = IntentFactory.prepareUri(uri, 5432);
                startExternalIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                Uri intentUri = IntentFactory.prepareUri(uri, 5383);
                startExternalIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
                return true;
            }
            if (useExternalHandler) {
                String openUriStr = null;
                Uri openUri = null;
                try {
                    // URLs that isWebUrl accepts are recorded and left for the WebView to
                    // load.
                    if (UrlChecker.isWebUrl(uri)) {
                        lastLoadedUrl = url;
                        return false;
                    }
                    // A missing target app only produces a toast, and the link is still consumed
                    // and recorded.
                    openUri = IntentFactory.toExternalUri(uri);
                    openUriStr = openUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), openUriStr);
                    } catch (ActivityNotFoundException afe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastLoadedUrl = openUriStr;
                    return true;
                } catch (Exception e1) {
                    // fall through to the error messages below
                }
                // Any other exception, including one from toExternalUri, lands here. The message names
                // the original URI for fallback URLs, the converted URI when conversion succeeded,
                // and otherwise the original URI.
                if (UrlChecker.isWebUrl(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = url;
                } else if (openUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(openUri)), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = openUriStr;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = url;
                }
                return true;
            }
            // This one asset folder URL always loads in place.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // A blank-page navigation is not shown. If lastLoadedUrl has one of the listed app
            // schemes, it goes through handleUrl again, so a tel value reopens the dialer. Any
            // other value is loaded back into the view.
            if ("about:blank".equalsIgnoreCase(url)) {
                boolean lastLoadedIsApp = false;
                Uri lastLoadedUri = Uri.parse(lastLoadedUrl);
                if (lastLoadedUri != null) {
                    String lastScheme = lastLoadedUri.getScheme();
                    if ("mivorio".equals(lastScheme)) {
                        lastLoadedIsApp = true;
                    } else if ("tel".equals(lastScheme)) {
                        lastLoadedIsApp = true;
                    } else if ("mailto".equals(lastScheme)) {
                        lastLoadedIsApp = true;
                    } else if ("geo".equals(lastScheme)) {
                        lastLoadedIsApp = true;
                    } else if ("market".equals(lastScheme)) {
                        lastLoadedIsApp = true;
                    } else if ("vnd.youtube".equals(lastScheme)) {
                        lastLoadedIsApp = true;
                    } else if ("sms".equals(lastScheme)) {
                        lastLoadedIsApp = true;
                    } else if ("smsto".equals(lastScheme)) {
                        lastLoadedIsApp = true;
                    }
                }
                if (lastLoadedIsApp) {
                    handleUrl(view, lastLoadedUri);
                } else {
                    view.loadUrl(lastLoadedUrl);
                }
                return true;
            }
            // Ordinary links are recorded and then loaded in place.
            lastLoadedUrl = url;
            return false;
        }

        /**
         * lastLoadedUrl is saved before the launch, so it is recorded even when no app accepts the
         * intent. Any exception produces the toast, and a notFoundText of 0 silences it.
         */
        private boolean startExternalIntent(String action, Uri intentUri, int notFoundText) {
            boolean retVal = true;
            // save first
            lastLoadedUrl = intentUri.toString();
            try {
                Intent intent = new Intent(action, intentUri);
                startActivity(intent);
                retVal = true;
            } catch (Exception intentEx) {
                if (notFoundText != 0) {
                    Toast.makeText(getApplicationContext(), notFoundText, Toast.LENGTH_SHORT).show();
                }
                retVal = false;
            }
            return retVal;
        }

        /**
         * The intent is built from the scheme by IntentHelper.createIntent. Any failure shows the
         * generic no-app toast and returns false.
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
            boolean retVal = false;
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = com.mivorio.dev661033.app734710.IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                retVal = true;
            } catch (Exception e1) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return retVal;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122688_activity_title);

        // The instance has to exist before onPageFinished, onPause and onResume call getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeClient());
        // The WebView's geolocation setting follows the same flag that the chrome client checks.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, under the app's private data
        // directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and the third-party cookie setting are only applied on Lollipop and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives all four zoom and viewport settings together. The on-screen zoom
        // buttons are always hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to an app that handles its URL and MIME type. If none exists, the
        // raw URL goes to IntentHelper.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                i.setDataAndType(uri, mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException anfe) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // The start page is chosen in this order: a NAVIGATION_PAGE extra, appended directly to
        // the activity's asset folder path; otherwise the saved state; otherwise the URL from the
        // string resource. For example, the extra "/index.html" yields an asset path ending in
        // Html122688/index.html.
        String filename = "";
        Intent intent = getIntent();
        if (intent != null) {
            filename = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        if ((filename != null) && (filename.equals("") == false)) {
            String webFilename = "file:///android_asset/Html122688" + filename;
            webView.loadUrl(webFilename);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html122688_webview_content));
        }

        // The ad is loaded once the content is set up, and again from onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // This saved state is what onCreate restores when no navigation extra is present.
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers when a geolocation prompt is pending. Other request codes go to the
        // superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allGranted = true;
            // An empty result array counts as a denial, and so does any single permission that was
            // not granted.
            if (grantResults.length > 0) {
                for (int result: grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            } else {
                allGranted = false;
            }
            geoCallback.invoke(geoOrigin, allGranted, false);
            // Clearing both fields afterwards stops a stale callback from being answered a second
            // time.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history before it leaves the activity.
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
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be created after a load has already started, so the refresh item's loading
        // state is applied again here.
        if (loading) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            if (webView != null) {
                // Refresh reloads the last real URL rather than the blank page shown after an
                // error. reload() is used only when no page has started yet.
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

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing while the activity is not in the foreground.
        // onResume reverses both.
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
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method or a
     * failing call is ignored, and nothing happens once the view has been destroyed.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException e) {
                // do nothing
            } catch (InvocationTargetException e) {
                // do nothing
            }
        }
    }
}
