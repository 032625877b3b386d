/*
 * Hosts a WebView screen that loads either a bundled asset page named by an intent extra or a
 * configured start URL, and sends every navigation through a client that hands non-web schemes to
 * other apps. The chrome client allows geolocation only once runtime permission is held, keeping
 * the origin and callback in fields until onRequestPermissionsResult answers them. Page-load
 * callbacks record lastUrl and the loading flag, which the refresh menu item and the
 * connection-error dialog then read. Lifecycle callbacks pause and resume the WebView and cookie
 * syncing, and the WebView's state is saved and restored across recreation.
 */
package com.mivorio.dev661033.app734710;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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

public class Html122690 extends MivorioActivity {
    /**
     * Both location permissions are requested together under request code 1.
     * onRequestPermissionsResult treats the prompt as granted only if every entry in the result
     * was granted.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();
    int errorState = -1;
    /**
     * Private and never assigned true in this class. So onCreate never enables geolocation in the
     * settings, and the chrome client always denies through its final branch.
     */
    private boolean geolocationEnabled = false;
    MenuItem refreshItem;
    /**
     * Held between the geolocation prompt and the permission result. Both this and
     * pendingGeoOrigin must be set for onRequestPermissionsResult to answer, and both are cleared
     * after it does.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    private int lastError = -1;
    /**
     * The most recent non-blank URL whose load started. Refresh reloads it, and showErrorDialog
     * reacts only to errors for this URL.
     */
    private String lastUrl;
    /**
     * Private and never assigned in this class. Because of that, sms links always go to
     * launchIntentForUri and the custom-handler branch of handleUrl is not reached.
     */
    private boolean useCustomLinkHandler = false;
    /**
     * True from onPageStarted until onPageFinished. onCreateOptionsMenu reads it so that a menu
     * built during a load still gets refreshMenuItem applied.
     */
    private boolean loading = false;
    /**
     * One flag drives built-in controls, zoom support, overview mode and wide viewport together in
     * onCreate. The on-screen zoom buttons are hidden either way.
     */
    private boolean zoomEnabled = true;
    /**
     * Set in onResume and cleared in onPause. The error dialog is built only while this is true.
     */
    private boolean isResumed;
    WebView webView;

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122690_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    final class AppWebChromeClient extends WebChromeClient {

        private AppWebChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time a database outgrows its quota, the quota is set to double the estimated
            // size. For example, an estimate of 5 MB raises it to 10 MB.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When geolocation is off, control skips to the final invoke, which denies the origin
            // without asking.
            if (Html122690.this.geolocationEnabled) {
                // Only when both fine and coarse location are already held is the origin allowed at
                // once, and the false third argument means the grant is not retained.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html122690.this, "android.permission.ACCESS_FINE_LOCATION") == android.content.pm.PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html122690.this, "android.permission.ACCESS_COARSE_LOCATION") == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before any dialog or request is shown, so the dialog buttons, the cancel
                // listener and onRequestPermissionsResult can all answer this same origin later.
                Html122690.this.pendingGeoCallback = callback;
                Html122690.this.pendingGeoOrigin = origin;
                // If the system asks for a rationale for either permission, a dialog explains
                // first. Otherwise the permissions are requested directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html122690.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html122690.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122690.this);
                    builder.setMessage(Html122690.this.getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // BUTTON_NEGATIVE denies the pending origin. BUTTON_POSITIVE requests
                            // both permissions under code 1.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html122690.this.pendingGeoCallback.invoke(Html122690.this.pendingGeoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html122690.this, Html122690.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Same switch as the first listener, so this dialog button gives the
                            // same outcome for the same button code.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html122690.this.pendingGeoCallback.invoke(Html122690.this.pendingGeoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html122690.this, Html122690.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog without choosing counts as a denial, so the
                            // page always gets an answer for its request.
                            Html122690.this.pendingGeoCallback.invoke(Html122690.this.pendingGeoOrigin, false, false);
                        }
                    }).create().show();
                } else {
                    // No rationale is needed here. The answer arrives later in
                    // onRequestPermissionsResult with request code 1.
                    ActivityCompat.requestPermissions(Html122690.this, Html122690.locationPermissions, 1);
                }
                return;
            }
            callback.invoke(origin, false, false);
        }
    }

    final class AppWebViewClient extends WebViewClient {

        /**
         * The last URL this client handled or let load. It starts empty and is replayed when an
         * about:blank navigation arrives.
         */
        String lastHandledUrl;

        private AppWebViewClient() {
            this.lastHandledUrl = "";
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys the WebView and drops the reference once its renderer is gone. Returning
            // true reports the loss as handled, and later uses such as onSaveInstanceState,
            // refresh and invokeWebViewMethod check webView for null.
            if (Html122690.this.webView != null) {
                Html122690.this.webView.destroy();
                Html122690.this.webView = null;
            }
            return true;
        }

        private void showErrorDialog(final WebView view, String failingUrl) {
            // Only failures of the page last started are handled. Errors for other URLs, such as
            // resources the page loads, are ignored.
            if (Html122690.this.lastUrl != null && Html122690.this.lastUrl.equals(failingUrl)) {
                // The error page is replaced by a blank one. onPageStarted does not record
                // about:blank, so lastUrl still holds the failed URL for Retry and refresh.
                view.loadUrl("about:blank");
                // The dialog is built only for a resumed activity that is not finishing. In the
                // background the blank page is still loaded, but no dialog appears.
                if (Html122690.this.isResumed && !Html122690.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122690.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Retry reads lastUrl when it is clicked, which may differ from
                            // failingUrl if another page has started since.
                            if (Html122690.this.lastUrl != null) {
                                view.loadUrl(Html122690.this.lastUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank stands in for error pages and is never recorded, so refresh and Retry
            // still aim at the real page.
            if (!url.equals("about:blank")) {
                Html122690.this.lastUrl = url;
            }
            // Marks the load as running and applies refreshMenuItem. onPageFinished clears the
            // flag and makes the matching call on the item.
            Html122690.this.loading = true;
            Html122690.this.refreshMenuItem();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Html122690.this.loading = false;
            // The item stays null until onCreateOptionsMenu has run.
            if (Html122690.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html122690.this.refreshItem);
            }
            // Pushes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();
            // Clearing history when the blank page finishes leaves onKeyDown's back handling with
            // no earlier pages to return to.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older callback. Both variants pass only the failing URL to showErrorDialog.
            showErrorDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request URL is passed so the lastUrl comparison in showErrorDialog works the
            // same way as in the older callback.
            showErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed. Returning true stops the WebView from loading
            // anything.
            if (url == null || url.equals("")) {
                this.lastHandledUrl = url;
                return true;
            }
            // handleUrl returns false to let the WebView load the URL itself, and true when the
            // URL was handled elsewhere or blocked.
            return handleUrl(view, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * The URI is recorded before launching so a later about:blank can replay it. An
         * errorStringId of 0 suppresses the toast, and any exception yields false, though
         * handleUrl ignores that result.
         */
        private boolean launchIntentWithFallback(String intentAction, Uri uri, int errorStringId) {
            this.lastHandledUrl = uri.toString();
            try {
                Html122690.this.startActivity(new Intent(intentAction, uri));
                return true;
            } catch (Exception e) {
                if (errorStringId != 0) {
                    Toast.makeText(Html122690.this.getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Used for sms and smsto links, with the intent built by IntentHelper.createIntent.
         * Unlike launchIntentWithFallback, the failure toast text is fixed.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            this.lastHandledUrl = uri.toString();
            try {
                Html122690.this.startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Html122690.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Decides whether a navigation stays in the WebView. Branches are tried in order: internal
         * links, each external scheme, the custom handler, the bundled webkit asset, about:blank
         * replay, then anything else loads in place. For example, "geo:0,0" matches the geo
         * branch, is transformed and opened with ACTION_VIEW, and the true result keeps the
         * current page.
         */
        private boolean handleUrl(WebView view, Uri url) {
            String scheme = url.getScheme();
            String fullUrl = url.toString();
            // Internal links are opened through IntentHelper.openAppLink. On failure a toast shows
            // the link's display form, and either way the WebView does not load it.
            if (UrlChecker.isAppLink(url)) {
                if (!IntentHelper.openAppLink(Html122690.this, url)) {
                    Toast.makeText(Html122690.this.getApplicationContext(), Html122690.this.getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                }
                this.lastHandledUrl = url.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The dial URI comes from UrlChecker.getPhoneNumber before the transform. True is
                // returned even when no dialer exists, so a tel: link never loads in the WebView.
                launchIntentWithFallback("android.intent.action.DIAL", IntentFactory.prepareUri(UrlChecker.getPhoneNumber(url), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html122690.this.useCustomLinkHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentFactory.prepareUri(url, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(url, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(url, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(url, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(url, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html122690.this.useCustomLinkHandler) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    if (UrlChecker.isWebUrl(url)) {
                        this.lastHandledUrl = fullUrl;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(url);
                    externalUrl = externalUri.toString();
                    String targetUrl = externalUrl;
                    // A missing browser is reported here and still counts as handled. The outer
                    // catch therefore sees only other exceptions, from the checker or the
                    // conversion.
                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(Html122690.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastHandledUrl = targetUrl;
                    return true;
                } catch (Exception e3) {
                }
                // Opening externally failed: report the URL that could not be opened
                if (UrlChecker.isWebUrl(url)) {
                    // The toast names the best form of the URL available: the formatted display
                    // form when the URL belongs in the WebView, the converted URI if conversion
                    // got that far, and otherwise the original.
                    Toast.makeText(Html122690.this.getApplicationContext(), Html122690.this.getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
                    this.lastHandledUrl = fullUrl;
                } else if (externalUri != null) {
                    Toast.makeText(Html122690.this.getApplicationContext(), Html122690.this.getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                    this.lastHandledUrl = externalUrl;
                } else {
                    Toast.makeText(Html122690.this.getApplicationContext(), Html122690.this.getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                    this.lastHandledUrl = fullUrl;
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(fullUrl)) {
                return false;
            } else {
                // A blank page after a handled link: re-handle the previous link or reload it
                if ("about:blank".equalsIgnoreCase(fullUrl)) {
                    boolean doSchemeHandling = false;
                    Uri lastUri = Uri.parse(this.lastHandledUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        // Replays the previous link. If it used one of the schemes handed to other
                        // apps, it is dispatched through handleUrl again; otherwise it is loaded
                        // into the WebView. The blank page itself never loads here.
                        if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            doSchemeHandling = true;
                        }
                    }
                    if (doSchemeHandling) {
                        // The scheme list leaves out about, so this call cannot land back in the
                        // about:blank branch.
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(this.lastHandledUrl);
                    }
                    return true;
                }
                // Any other URL loads normally and becomes the replay target for a later
                // about:blank.
                this.lastHandledUrl = fullUrl;
                return false;
            }
        }
    }

    class WebDownloadListener implements DownloadListener {

        @Override
        public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // A download goes to an app that can view the URL with its MIME type. If none exists,
            // the URL goes to a browser through IntentHelper.openUrl.
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(Uri.parse(url), mimetype);
            try {
                Html122690.this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                IntentHelper.openUrl(Html122690.this.webView.getContext(), url);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122690_activity_title);
        // Must run before onPageFinished, onPause and onResume call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        // Clients and settings are installed before any load below, so the very first navigation
        // already passes through handleUrl.
        this.webView.setWebChromeClient(new AppWebChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new AppWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from this app's package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // The mixed-content and third-party-cookie settings exist only from API 21, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new WebDownloadListener());
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("") && !isAssetUrl("file:///android_asset/Html122690" + navigationPage)) {
            navigationPage = null;
        }
        // With no usable extra, a recreated activity restores the saved WebView state, and a fresh
        // start loads the start URL from resources. A valid extra loads its asset page even on
        // recreation, in place of the saved state.
        if (navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Html122690_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Html122690" + navigationPage);
        }
        // The ad is loaded into contentAdLayout. onDelayedAdLoad repeats the same call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After onRenderProcessGone webView is null, and no WebView state is saved.
        if (this.webView != null) {
            this.webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is answered here. Any other result goes to the
        // superclass.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            boolean granted = false;
            // An empty result array counts as denied. Otherwise a single entry not equal to 0
            // (PERMISSION_GRANTED) denies the origin.
            if (grantResults.length > 0) {
                granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != 0) {
                        granted = false;
                        break;
                    }
                }
            }
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            // Both fields are cleared after answering, so a later result cannot answer the same
            // prompt twice.
            this.pendingGeoOrigin = null;
            this.pendingGeoCallback = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Called when a load starts, and from onCreateOptionsMenu when the menu is built during a
     * load. The null check covers loads that begin before the menu exists.
     */
    protected final void refreshMenuItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history while any remains, and only then falls to the default
        // handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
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
        // The item is kept for the page-load callbacks. The menu can be created after a load has
        // started, hence the loading check.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            refreshMenuItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            // Refresh loads lastUrl rather than the current page. When the blank error page is
            // showing, this retries the failed URL; with no URL recorded, the page reloads in
            // place.
            if (this.lastUrl != null) {
                this.webView.loadUrl(this.lastUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused by method name. Cookie syncing stops along with it, and both
        // restart in onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // With this false, showErrorDialog skips its dialog.
        this.isResumed = false;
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
        // Mirrors onPause: the WebView resumes, cookie syncing restarts, and the error dialog may
        // be shown again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.isResumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Same ad call as in onCreate, for ads whose loading was deferred.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    // Checks that a file URL points into the asset folder without leaving it.
    private static boolean isAssetUrl(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // Requires the file scheme, a path, and a path that begins with the asset folder prefix.
        if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith("/android_asset/Html122690")) {
            return false;
        }
        for (String segment : uri.getPathSegments()) {
            // Each decoded segment is split again on forward and back slashes, and each piece is
            // trimmed. So a ".." hidden in an encoded segment, joined with backslashes, or padded
            // with spaces is also rejected.
            for (String part : segment.split("[/\\\\]")) {
                if ("..".equals(part.trim())) {
                    return false;
                }
            }
        }
        return true;
    }

    // Calls a no-argument WebView method by reflection, ignoring any failure.
    private void invokeWebViewMethod(String name) {
        if (this.webView != null) {
            try {
                // The method is looked up by name on every call. getMethod finds only public
                // methods, and here only onPause and onResume are passed.
                WebView.class.getMethod(name, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e2) {
            } catch (IllegalAccessException e3) {
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to analytics, alongside the title from
        // getActivityTitleForAnalytics.
        return "HTML Archive";
    }
}
