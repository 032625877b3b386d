/*
 * Shows HTML content in a WebView inside an MivorioActivity, with a toolbar refresh item and
 * content ads. onCreate configures the WebView and picks what to load: an asset page named by an
 * intent extra, saved WebView state, or a URL from a string resource. PageViewClient sends every
 * navigation through handleUri, which hands special schemes (and, when openLinksExternally is set,
 * ordinary links) to other apps and keeps lastUrl for the about:blank recovery path; it also
 * tracks currentUrl and loading, which the refresh menu and the error dialog read. ChromeClient
 * answers geolocation prompts, parking the callback in pendingGeoCallback and pendingGeoOrigin
 * until onRequestPermissionsResult settles it. The lifecycle methods pause and resume the WebView
 * and cookie syncing, and keep resumed current for the dialog check.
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

public class Html122652 extends MivorioActivity {
    /**
     * Last non-blank URL a page started loading. Refresh and Retry reload it, and the error path
     * compares failing URLs against it, so a failure on any other URL shows no dialog.
     */
    private String currentUrl;
    WebView webView;
    MenuItem refreshMenuItem;

    int savedIndex = -1;
    private int pendingIndex = -1;
    /**
     * When true, handleUri opens ordinary links and sms/smsto links outside the WebView; when
     * false, they load in place or go through the sms branch.
     */
    private boolean openLinksExternally = false;
    /**
     * Set true in onPageStarted and false in onPageFinished. onCreateOptionsMenu reads it because
     * the menu can be built after a load has already begun.
     */
    private boolean loading = false;
    /**
     * True between onResume and onPause. The connection-error dialog is shown only while this is
     * true.
     */
    private boolean resumed;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Together with pendingGeoOrigin, this holds the WebView's geolocation request while the
     * runtime permission is being asked. onRequestPermissionsResult handles request code 1 only
     * when both are non-null.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Requested together under request code 1. The geolocation prompt allows an origin straight
     * away only when both are already granted.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    private static ActivityHelper helper = new ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122652_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122652_activity_title);

        // Must run before onResume, onPause and onPageFinished call CookieSyncManager.getInstance,
        // which needs an instance to exist.
        CookieSyncManager.createInstance(this);

        String navigationPage = "";

        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, so navigationPage can be null
            // here; the check below treats null and empty alike.
            navigationPage = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        // Geolocation is switched on only when the flag is set; ChromeClient also denies every
        // prompt when it is not.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and the third-party cookie setting exist only from API 21, so older
        // devices skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }
        // zoomEnabled drives all four zoom and viewport settings together. The on-screen zoom
        // buttons stay hidden even when built-in zoom is on, leaving pinch zoom only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that can view that URL and MIME type; if none exists,
        // IntentHelper.openUrl gets the plain URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        if (navigationPage != null && !navigationPage.equals("")) {
            String prefix = "file:///android_asset/Html122652";
            String constructedUrl = prefix.concat(navigationPage);
            webView.loadUrl(constructedUrl);
        }
        else {
            if (savedInstanceState != null) {
                // Restores the back/forward list that onSaveInstanceState stored, so a recreated
                // activity returns to the same page without a fresh load.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html122652_webview_content));
            }
        }

        // The same ad slot is filled again in onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is null after onRenderProcessGone, so state is saved only while a view exists.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the request code both geolocation paths use; any other result, or one with no
        // pending callback, goes to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allGranted = true;
            // An empty grantResults array counts as a denial, as do any non-granted entries.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            } else {
                allGranted = false;
            }

            // Passing false for retain means the WebView won't remember the answer, so the origin
            // is asked again next time. The pending fields are then cleared so a later result with
            // code 1 falls through to super.
            pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both permissions already held: the origin is allowed at once without asking the
                // user.
                if (ContextCompat.checkSelfPermission(Html122652.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html122652.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking because the answer arrives later, in
                    // onRequestPermissionsResult or in the dialog handlers below.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // When the system says a rationale should be shown for either permission, a
                    // message dialog comes first; otherwise the permissions are requested
                    // directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html122652.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html122652.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Only the positive button leads to the system permission
                                        // request; the outcome then arrives in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Html122652.this, locationPermissions, 1);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE: {
                                        // Declining denies the stored origin without retaining the
                                        // decision.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    }
                                }
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html122652.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button counts as a refusal, the
                                // same as the negative button.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        }).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html122652.this, locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation disabled, every origin is refused.
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url_string, String db_name, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5 MB sets the quota to
            // 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }
    }

    final class PageViewClient extends WebViewClient {
        /**
         * URL most recently handed off or let through by handleUri. The about:blank branch reloads
         * it or dispatches it again; it starts empty.
         */
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true reports the lost renderer as handled, so the app process keeps
            // running. The dead view is destroyed and the field nulled, which the null checks
            // elsewhere rely on.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        private void showConnectionError(final WebView view, String failingUrl) {
            // Reacts only when the failing URL is the current page, not a subresource. The view is
            // blanked to replace the error page, and onPageFinished then clears the history for
            // that blank page.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // No dialog while paused or finishing, since the activity window may not be able
                // to show one.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122652.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new Dialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // currentUrl still names the failed page, because onPageStarted
                            // ignores the about:blank load that replaced it.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new Dialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            // Older callback with the failing URL as a string; both overloads end up in
            // showConnectionError.
            showConnectionError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();

            // Newer overload: the URL comes from the request instead.
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse response = super.shouldInterceptRequest(view, url);

            return response;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed (true), so the WebView loads nothing; lastUrl
            // records it as given.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUri(view, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24+ overload; it goes through the same handleUri path as the string version.
            return handleUri(view, request.getUrl());
        }

        /**
         * Records lastUrl before starting the activity. Returns false on any exception and shows
         * the toast only when errorMessageRes is non-zero; callers in handleUri ignore the result
         * and still report the URL as handled.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageRes) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);

                return true;
            }
            catch (Exception e) {
                if (errorMessageRes != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntent, but builds the intent with IntentHelper.createIntent and always
         * shows the generic "no app" toast on failure.
         */
        private boolean launchSchemeIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);

                startActivity(intent);

                return true;
            }
            catch(Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL was dealt with here and the WebView must not load it, and
         * false to let the WebView load it. The checks run in order: external URIs, then tel (in
         * either mode), sms only in internal mode, then mailto, geo, market and vnd.youtube, and
         * finally the external or internal branch.
         */
        private boolean handleUri(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // External URIs always leave the app; if opening fails, the user only gets a toast,
            // and the URL is still consumed.
            if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122652.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // A tel link is rebuilt from just the extracted phone number and opened in the
                // dialer, which doesn't place the call.
                uri = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
                return true;
            }
            // sms/smsto go through this branch only in internal mode; with openLinksExternally
            // set, they fall through to the external branch below.
            if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = IntentFactory.prepareUri(uri, 5432);
                launchSchemeIntent(uri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if(openLinksExternally) {
                String sanitizedUrl = null;
                Uri sanitizedUri = null;

                try
                {
                    // Intent-scheme URIs return false, so the WebView is left to handle them.
                    if(UrlChecker.isWebUrl(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    sanitizedUri = IntentFactory.toExternalUri(uri);
                    sanitizedUrl = sanitizedUri.toString();
                    // This inner catch handles only ActivityNotFoundException; any other exception
                    // reaches the outer catch.
                    try {
                        IntentHelper.openUrl(view.getContext(), sanitizedUrl);
                    }
                    catch(ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = sanitizedUrl;
                    return true;
                }
                catch(Exception e) {
                    // The message depends on how far the code got: a non-null sanitizedUri means
                    // sanitizing worked and opening threw. Every path through this catch returns
                    // true.
                    if(UrlChecker.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    }
                    else if (sanitizedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(sanitizedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = sanitizedUrl;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    }
                    return true;
                }
             }
             else {
                // Let the WebView handle the internal webkit asset URL itself
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                }

                // Reached when a load of about:blank is intercepted. If lastUrl uses a scheme
                // handleUri dispatches (for example mailto), it goes back through handleUri; a
                // plain http URL is loaded in the WebView instead. The blank load itself is always
                // consumed.
                if ("about:blank".equalsIgnoreCase(urlString)) {
                    // We need to open the previous link
                    Uri previousUri = Uri.parse(lastUrl);
                    if (previousUri != null) {
                        String previousScheme = previousUri.getScheme();
                        boolean schemeHandled = "mivorio".equals(previousScheme)
                                || "tel".equals(previousScheme)
                                || "mailto".equals(previousScheme)
                                || "geo".equals(previousScheme)
                                || "market".equals(previousScheme)
                                || "vnd.youtube".equals(previousScheme)
                                || "sms".equals(previousScheme)
                                || "smsto".equals(previousScheme);

                        if (schemeHandled) {
                            handleUri(view, previousUri);
                        }
                        else {
                            view.loadUrl(lastUrl);
                        }
                    }
                    return true;
                }

                // Any other URL loads in place and is remembered as lastUrl.
                lastUrl = urlString;
                return false;
            }
         }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so currentUrl keeps the real page for refresh and Retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            loading = true;

            // refreshMenuItem may still be null at this point; updateRefreshItem checks for that.
            updateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;

            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Flushes cookies after each finished page so they are written out before the app is
            // paused or killed.
            CookieSyncManager.getInstance().sync();
            // Clears the back list after the blank placeholder loads, so Back can't return to it
            // or to the page that failed before it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }
    }

    /**
     * Called while the menu may not exist yet. onCreateOptionsMenu calls it again if a load is
     * already underway, so the item still reflects a load that began earlier.
     */
    protected final void updateRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; default back handling runs only when there is
        // nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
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
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Cached so the page callbacks can update the refresh item later.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (loading) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loads currentUrl instead of reload(), so after the error path swaps in
                    // about:blank, refresh fetches the real page; reload() is used only when no
                    // page has started yet.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                    else {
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
        // Pauses the WebView through reflection, then stops cookie syncing; resumed goes false so
        // no error dialog appears while paused.
        callWebViewMethod("onPause");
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
        // Resumes the WebView and cookie syncing before marking the activity resumed again.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads into the same content ad slot that onCreate filled.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on the current view.
     * Lookup, access or invocation failures are ignored, and nothing happens when webView is null
     * after a lost renderer.
     */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
}
