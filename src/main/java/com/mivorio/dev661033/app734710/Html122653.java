/*
 * Hosts a WebView screen that shows bundled or remote HTML, picking the start page from a
 * navigation extra, the configured content URL or saved state. The inner PageClient records the
 * top-level URL in currentUrl and the loading flag; the refresh menu item and the connection-error
 * prompt both read these. PageClient also routes links by scheme, sending dial, SMS, mail, map,
 * store and video links to other apps while ordinary pages load in the view. ChromeClient answers
 * geolocation prompts and parks the WebView callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult delivers the user's answer. The lifecycle methods pause and resume
 * the WebView and cookie syncing in step with the activity.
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

public class Html122653 extends MivorioActivity {

    /**
     * Passed to requestPermissions with request code 1. onRequestPermissionsResult allows location
     * only if every entry in this array comes back granted.
     */
    private static String[] locationPermissions = {
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"
    };

    /**
     * Static, so all instances share it; it is used only to check whether the parent screen is
     * reachable.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    /**
     * Set to null after the render process dies (see onRenderProcessGone), which is why the save,
     * refresh and lifecycle code test it before use.
     */
    WebView webView;
    /**
     * Assigned only when the options menu is inflated and null before that, so the page-load
     * callbacks check it before touching the refresh item.
     */
    MenuItem refreshItem;
    /**
     * Last top-level URL that started loading, never about:blank. Refresh and Retry reload it, and
     * handleLoadError compares against it to tell a main-page failure from a subresource failure.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the connection-error prompt is shown only while this
     * holds.
     */
    private boolean resumed;

    int pendingCode = -1;

    private int pendingFlags = -1;

    /**
     * openExternally sends links that would otherwise load in the view out to other apps.
     * geolocationEnabled decides whether location prompts are answered at all, and zoomEnabled
     * drives every zoom and viewport setting in onCreate.
     */
    private boolean openExternally    = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can restart the
     * refresh animation when the menu is built during a load.
     */
    private boolean loading           = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled       = true;

    /**
     * Hold one pending geolocation request while the permission dialog is open;
     * onRequestPermissionsResult answers it and clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev661033.app734710.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev661033.app734710.R.string.Html122653_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev661033.app734710.R.layout.webview_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.mivorio.dev661033.app734710.R.string.Html122653_activity_title);

        // Must run before CookieSyncManager.getInstance() is used in onResume, onPause and
        // onPageFinished, because getInstance throws if no instance has been created.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(com.mivorio.dev661033.app734710.R.id.webView1);

        // Both clients are installed before any loadUrl or restoreState call, so the very first
        // navigation already goes through PageClient's routing and error handling.
        webView.setWebChromeClient(new ChromeClient());
        // geolocationEnabled starts false, so this setting stays off and ChromeClient denies every
        // origin unless the flag is changed.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);


        // Mixed-content mode and third-party cookie acceptance exist only from Lollipop on, hence
        // the API level guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works but the on-screen buttons stay hidden, and pages
        // are laid out at their viewport width and then scaled to fit the screen.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The view saves no downloads itself. The URL is handed to any app registered for its MIME
        // type, and IntentHelper.openUrl is the fallback when no app matches that type.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

// Handle page navigation (if specified by the launching page)
        String navigationPage     = "";
        Intent launchingIntent    = getIntent();
        if (launchingIntent != null) {
            navigationPage = launchingIntent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        if (navigationPage  != null && !navigationPage.equals("")) {
            String pageUrl = "file:///android_asset/Html122653" + navigationPage;
            webView.loadUrl(pageUrl);
        } else if (savedInstanceState == null) {
            webView.loadUrl(getString(com.mivorio.dev661033.app734710.R.string.Html122653_webview_content));
        } else {
            webView.restoreState(savedInstanceState);
        }

        // Add banner ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same banner load into the same layout.
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped when the view was destroyed after a render process crash.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
        // Only request code 1, the one ChromeClient uses, is handled here, and only while a
        // geolocation callback is waiting; every other result goes to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean permitted = true;
            // An empty results array means the request was interrupted, so it counts as a denial.
            // Otherwise a single denied permission denies the whole request.
            if (results.length > 0) {
                for (int result : results) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permitted = false;
                        break;
                    }
                }
            } else {
                permitted = false;
            }

            // The false third argument stops the WebView from remembering the answer, so the
            // origin is asked again on its next request.
            geoCallback.invoke(geoOrigin, permitted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, results);
        }
    }


    /**
     * Called from onPageStarted, and from onCreateOptionsMenu when a load is already under way as
     * the menu is built.
     */
    protected final void animateRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history and leaves the activity only when the view
        // has no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.mivorio.dev661033.app734710.R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            animateRefresh();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloading currentUrl, not calling reload(), brings back the last real page
                    // even when the view shows about:blank after a load error.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused through reflection, and cookie syncing stops until onResume starts
        // it again.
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

    /**
     * Handle delayed ad load
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    // Calls a WebView lifecycle method by reflection, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        // Skipped when the view has been destroyed after a render crash.
        if (webView == null) return;
        try {
            // The method is looked up by name at run time. If it is missing, NoSuchMethodException
            // is swallowed and nothing happens, and exceptions thrown inside the method are
            // ignored as well.
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize,
                                            long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota is exceeded it is set to double the estimate; for example, a 3
            // MB estimate gives a 6 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, every origin is denied at once and the answer is not
            // remembered.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // If both fine and coarse location are already granted, the origin is allowed without
            // asking the user.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html122653.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html122653.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Otherwise the callback is stored so that onRequestPermissionsResult, or the
                // rationale buttons, can answer it later.
                geoCallback = callback;
                geoOrigin = origin;

                // When a rationale is due for either permission, a message comes first.
                // clickCallback's positive button starts the permission request, and its negative
                // button or cancelCallback denies the origin.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html122653.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(
                        Html122653.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = getString(com.mivorio.dev661033.app734710.R.string.location_permission_request);
                    DialogInterface.OnClickListener clickCallback = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html122653.this, locationPermissions, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Html122653.this).setMessage(message).setPositiveButton(android.R.string.ok, clickCallback).setNegativeButton(android.R.string.cancel, clickCallback).setOnCancelListener(cancelCallback).
                            create().show();
                } else {
                    // No rationale needed: both permissions are requested directly with code 1.
                    ActivityCompat.requestPermissions(Html122653.this, locationPermissions, 1);
                }
            }
        }
    }

    final class PageClient extends WebViewClient {
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // A view whose renderer died can't be reused, so it is destroyed and the field is
            // nulled. Returning true tells the system the crash was handled, so the app process is
            // not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void handleLoadError(final WebView view, String failingUrl) {
            // Errors from images or scripts carry other URLs and are ignored; only a failure of
            // the page in currentUrl clears the view.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {// run some code only for top level failure
                // Loading about:blank hides the error page. onPageStarted skips about:blank, so
                // currentUrl still holds the failed page for Retry and refresh.
                view.loadUrl("about:blank");

                // The prompt needs a visible activity that is not finishing, hence the resumed and
                // isFinishing checks.
                if (resumed && !Html122653.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122653.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reloads whatever currentUrl holds at the moment of the click.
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

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads lead here, so the currentUrl filter applies the same way in
            // each.
            handleLoadError(view, failingUrl);
        }

        /**
         * This overload also reports subresource errors, so the request URL is passed on for
         * handleLoadError to filter.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            handleLoadError(webView, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // handleLoadError loads about:blank; skipping it here keeps currentUrl on the real
            // page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            animateRefresh();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are flushed to storage after every finished page.
            CookieSyncManager.getInstance().sync();
            // Clearing history while the blank error page shows stops Back from stepping into the
            // failed entry.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is stored in lastUrl and swallowed, because returning true stops
            // the view from loading it.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                return handleUrl(view, Uri.parse(url));
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload routes through the same handleUrl as the string version.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Records the URI in lastUrl before launching, so a later about:blank navigation can
         * replay it. Returns false if startActivity fails, showing errorResId unless it is 0.
         */
        private boolean launchIntent(String action, Uri uri, int errorResId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);

                return true;
            } catch (Exception ex) {
                if (errorResId != 0) {
                    Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Works like launchIntent, but the intent comes from IntentHelper.createIntent with the
         * scheme, and a failure always shows the generic no-app message.
         */
        private boolean launchSchemeIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);

                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), com.mivorio.dev661033.app734710.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when this code consumed the navigation, either by sending it to another app
         * or by replacing it, and false to let the WebView load the URL itself. Branches are tried
         * in order, so UrlChecker.isAppLink wins over every scheme check.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriStr = uri.toString();

            if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122653.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(com.mivorio.dev661033.app734710.R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                // lastUrl is updated whether or not the external launch succeeded.
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {// Intents for custom schemes
                // launchIntent's result is ignored in every scheme branch; each one falls through
                // to the final return true, so these links never load in the view.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), com.mivorio.dev661033.app734710.R.string.dialer_not_available);
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Reached only when openExternally is false; with it true, sms and smsto links
                // fall into the openExternally branch below.
                launchSchemeIntent(IntentFactory.prepareUri(uri, 5432), scheme);
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), com.mivorio.dev661033.app734710.R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), com.mivorio.dev661033.app734710.R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), com.mivorio.dev661033.app734710.R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), com.mivorio.dev661033.app734710.R.string.no_app_found_to_open_url);
            } else if (openExternally) {
                Uri alternateUri = null;
                String alternateUriStr = null;
                try {
                    // Internal links still load in the view (return false); all others are
                    // converted by IntentFactory.toExternalUri and opened outside.
                    if (UrlChecker.isWebUrl(uri)) {
                        lastUrl = uriStr;
                        return false;
                    } else {
                        alternateUri = IntentFactory.toExternalUri(uri);
                        alternateUriStr = alternateUri.toString();
                    }
                    try {
                        IntentHelper.openUrl(view.getContext(), alternateUriStr);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), com.mivorio.dev661033.app734710.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = alternateUriStr;
                    return true;
                } catch (Exception ex) {
                    if (UrlChecker.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(com.mivorio.dev661033.app734710.R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = uriStr;
                    } else if (alternateUri != null) {
                        Toast.makeText(getApplicationContext(), getString(com.mivorio.dev661033.app734710.R.string.failed_to_open_url, UrlChecker.getDisplayUrl(alternateUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = alternateUriStr;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(com.mivorio.dev661033.app734710.R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = uriStr;
                    }
                }
            } else {
                // This exact asset URL loads in the view without updating lastUrl.
                if ("file:///android_asset/webkit/".equals(uriStr)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(uriStr)) {
                    // Last URL handling
                    // Check for special URLs in last historical URL
                    boolean handleLoadedUrl = false;
                    // A navigation to about:blank replays lastUrl instead. The listed special
                    // schemes go through handleUrl again, and anything else is loaded directly;
                    // returning true keeps the blank page from loading.
                    Uri lastUri = Uri.parse(lastUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                                "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                                "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            handleLoadedUrl = true;
                        }
                    }
                    if (handleLoadedUrl) {
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                } else {
                    // Ordinary pages load in the view and become the new lastUrl.
                    lastUrl = uriStr;
                    return false;
                }
            }
            // Reached from the intent and scheme branches, all of which consume the navigation.
            return true;
        }
    }
}
