/*
 * Shows a web page in a WebView under a toolbar, with a content ad below it. The page comes from a
 * bundled asset named by the launching intent, from saved state, or from a configured start URL. A
 * chrome client answers geolocation prompts by checking or requesting both location permissions;
 * it parks the WebView callback and origin in fields until onRequestPermissionsResult delivers the
 * answer. A view client records the current URL for the refresh item and the error retry dialog,
 * and sends special URL schemes to other apps. It also remembers the last overridden URL so that a
 * later about:blank navigation can replay it. Lifecycle callbacks pause and resume the WebView and
 * cookie syncing.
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

public class Html122656 extends MivorioActivity {

    /**
     * Passed to requestPermissions under request code 1; onRequestPermissionsResult treats the
     * request as granted only when every entry is granted.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper navHelper = new MivorioActivity.ActivityHelper();
    WebView webView;
    /**
     * Set in onCreateOptionsMenu and null until the menu exists, which is why refreshMenuItemState
     * and onPageFinished check it before use.
     */
    MenuItem refreshMenuItem;
    int pendingState = -1;
    /**
     * Last non-blank URL reported by onPageStarted, and null until the first page starts. Refresh
     * reloads it, and handleLoadError uses it to tell a main-page failure from other failures.
     */
    private String currentUrl;
    private int unusedState = -1;
    /**
     * When false, sms and smsto links go to launchIntentForUri. When true, they and every other
     * URL not caught by an earlier check fall into the in-app branch of handleUrlScheme.
     */
    private boolean handleCustomSchemes = false;
    /**
     * True from onPageStarted to onPageFinished, so a refresh item created during a load can be
     * given the loading state at once.
     */
    private boolean pageLoading = false;
    /**
     * Read once in onCreate to configure the WebView and again on each prompt, so changing it
     * after onCreate does not re-apply the WebView setting.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
     */
    private boolean resumed;
    /**
     * Held across the asynchronous permission request together with geoOrigin, and cleared once
     * onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122656_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html122656_activity_title);

        //Initialize Cookies
        CookieSyncManager.createInstance(this);

        // The layout set in setContentView must contain webView1, because every setting below is
        // applied to this view.
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new PermissionChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());

        //Non-default settings
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Storage path built from the package name under the app's data directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and the third-party cookie switch exist only from Lollipop, so older
        // devices skip both calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        //Deprecated settings
        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        //Zoom settings
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        // Overview mode and wide viewport also follow zoomEnabled, so with zoom on, pages use
        // their own layout width and are scaled out to fit the screen.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        //Allow downloads
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Hands the download URL and its MIME type to another app; only when no activity
                // matches does the catch fall back to opening the bare URL.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    //no app available to handle the download, so fall back to opening the url
                    IntentHelper.openUrl(webView.getContext(), url);
                }

            }
        });

        // Start order: a navigation-page extra wins over saved state, which wins over the default
        // content URL. getStringExtra yields null when the extra is absent, which the check below
        // also covers.
        String requestedPage = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            requestedPage = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }

        if (requestedPage != null && !requestedPage.equals("")) {
            String url = "file:///android_asset/Html122656".concat(String.valueOf(requestedPage));
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(this.getString(R.string.Html122656_webview_content));
        }


        //Load Ad
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same call on the same layout.
        AdManager.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the back/forward history that onCreate restores when no page extra is given;
        // webView can be null here after the render process has died.
        if (webView != null) {
            webView.saveState(savedInstanceState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked callback and origin is answered here; every other
        // result goes to the superclass.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // An empty result array counts as denied, and otherwise every entry must be granted;
            // for example {GRANTED, DENIED} gives false.
            boolean userGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    userGranted = false;
                    break;
                }
            }
            // The last argument false keeps the WebView from retaining the decision, so the page
            // is asked again next time; clearing both fields stops a later result from reusing
            // this callback.
            geoCallback.invoke(geoOrigin, userGranted, false);
            geoCallback = null;
            geoOrigin = null;
        }
    }

    /**
     * Called when a load starts, and from onCreateOptionsMenu when a load is already running;
     * onPageFinished makes the matching opposite call on the same item.
     */
    protected final void refreshMenuItemState() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history and goes to the activity only when none is left;
        // after a blanked error page that history has been cleared.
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Cached so the page callbacks can update this item outside of menu creation.
        refreshMenuItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            refreshMenuItemState();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == R.id.refresh) {
            //refresh
            if (webView != null) {
                // Loading currentUrl instead of calling reload() brings back the original page
                // even after an error has replaced it with about:blank.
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
        // Invoked by name through reflection, and any lookup or invocation failure is ignored.
        callWebViewMethod("onPause");
        // Cookie syncing stops while the activity is paused and restarts in onResume.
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
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        // Set only after the WebView and cookie sync have resumed, and it lets handleLoadError
        // show its dialog again.
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // Same ad placement and layout as in onCreate.
        AdManager.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Looks up a public no-argument WebView method by name and invokes it; it does nothing once
     * the WebView has been destroyed and nulled.
     */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    final class PermissionChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            // Both permissions must already be granted to allow the page at once; otherwise the
            // callback and origin are parked for the asynchronous request.
            if (geolocationEnabled) {

                int fineLocPermssion = ContextCompat.checkSelfPermission(Html122656.this, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseLocPermssion = ContextCompat.checkSelfPermission(Html122656.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                if (fineLocPermssion == PackageManager.PERMISSION_GRANTED && coarseLocPermssion == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    //need to request permission
                    geoCallback = callback;
                    geoOrigin = origin;
                    // If the system suggests a rationale for either permission, a dialog comes
                    // first and the system request happens only from its button.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html122656.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html122656.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons, so which tells them apart: the
                                // positive button starts the system request, the negative one
                                // denies the page at once, and other values do nothing.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122656.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //deny
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without a button also denies the page.
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122656.this)
                                .setMessage(getString(R.string.location_permission_request))
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener);
                        builder.create().show();

                    } else {
                        //no need to show a rationale
                        ActivityCompat.requestPermissions(Html122656.this, locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation off, every prompt is denied without asking the user.
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each quota request is granted twice the estimated size; for example an estimate of 5
            // MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    final class PageWebViewClient extends WebViewClient {

        /**
         * Last URL this client consumed or let through. It starts empty and is replayed when an
         * about:blank navigation is intercepted.
         */
        String lastOverrideUrl = "";


        @Override
        public void onLoadResource(WebView view, String url) {
        }

        //called when the render process of the webview goes away
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The WebView can't be used after its renderer is gone, so it is destroyed and nulled;
            // this is why other code checks webView for null. Returning true reports the loss as
            // handled, so the app process keeps running.
            if (webView != null) {
                //render process died
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void handleLoadError(final WebView view, String url) {
            // Only a failure of the main page's own URL reacts; a failing resource with another
            // URL is ignored. The page is blanked first, and because onPageStarted skips
            // about:blank, currentUrl still holds the failing URL for Retry and refresh.
            if (currentUrl != null && currentUrl.equals(url)) {

                //blank out the page
                view.loadUrl("about:blank");

                // When the activity is in the background or finishing, the page is still blanked
                // but no dialog is shown.
                if (!resumed || Html122656.this.isFinishing()) {
                    return;
                }

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122656.this);

                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");

                // Retry reads currentUrl at click time, so it reloads whatever page last started.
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

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The newer overload passes the request URL, so both error callbacks share the same
            // handling.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps the failing URL in currentUrl after handleLoadError
            // blanks the page.
            if (!url.equals("about:blank")) {
                currentUrl = url;   //keep track of the current url so we can refresh the page
            }

            // Marked before the menu update, so a menu created during this load also picks up the
            // loading state.
            pageLoading = true;
            refreshMenuItemState();
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Cleared before the menu update so a menu created after this point starts in the idle
            // state.
            pageLoading = false;

            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Cookies are flushed after every finished page, not only on pause.
            CookieSyncManager.getInstance().sync();

            // Once the blank page finishes, all history is cleared, so Back leaves the activity
            // instead of returning to the blank or failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Records the URI before trying, so an about:blank replay sees it even if launching fails.
         * Any exception shows the toast when msgId is nonzero and returns false; callers in
         * handleUrlScheme consume the URL either way.
         */
        private boolean launchIntentWithFallback(String action, Uri data, int msgId) {
            lastOverrideUrl = data.toString();

            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (msgId != 0) {
                    Toast.makeText(getApplicationContext(), msgId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Same pattern, but the intent comes from IntentHelper.createIntent and any failure always
         * shows the generic toast.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastOverrideUrl = uri.toString();

            try {
                Intent urlIntent = IntentHelper.createIntent(uri, scheme);

                startActivity(urlIntent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        //Handle special schemes
        private boolean handleUrlScheme(WebView view, Uri uri) {
            // Returns true when the URL is consumed here and false when the WebView should load
            // it. The checks run in order: app URIs, tel, sms/smsto, mailto, geo, market,
            // vnd.youtube, then the custom-scheme branch, the webkit asset and about:blank. For
            // example, "mailto:a@b" opens ACTION_VIEW and returns true.
            boolean handled = true;
            String scheme = uri.getScheme();
            final String newUrl = uri.toString();

            // App URIs are always consumed; if opening fails, the toast shows the raw form of the
            // URL.
            if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122656.this, uri)) {
                    final String rawUrl = UrlChecker.getDisplayUrl(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, rawUrl), Toast.LENGTH_SHORT).show();
                }
                lastOverrideUrl = uri.toString();
                return true;    //always consume these URLs
            } else if ("tel".equals(scheme)) {
                // The tel URI is converted by UrlChecker.getPhoneNumber and opened with ACTION_DIAL,
                // which shows the number in the dialer without placing the call.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return handled;
            } else if (!handleCustomSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return handled;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return handled;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return handled;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return handled;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return handled;
            } else if (handleCustomSchemes) {
                String externalUrl = null;
                Uri externalUri = null;

                try {
                    if (UrlChecker.isWebUrl(uri)) {
                        //let the WebView load it
                        lastOverrideUrl = newUrl;
                        return false;
                    }

                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastOverrideUrl = externalUrl;
                    return handled;

                } catch (Exception e) {
                    // On any exception, the toast shows the original URL if it is a repeated URI,
                    // else the converted one if conversion got that far, else the original; the
                    // URL is consumed in every case.
                    if (UrlChecker.isWebUrl(uri)) {
                        final String rawUrl = UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri));
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, rawUrl), Toast.LENGTH_SHORT).show();
                        lastOverrideUrl = newUrl;
                    } else if (externalUri != null) {
                        final String rawUrl = UrlChecker.getDisplayUrl(externalUri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, rawUrl), Toast.LENGTH_SHORT).show();
                        lastOverrideUrl = externalUrl;
                    } else {
                        final String rawUrl = UrlChecker.getDisplayUrl(uri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, rawUrl), Toast.LENGTH_SHORT).show();
                        lastOverrideUrl = newUrl;
                    }

                    return handled;
                }
            } else if ("file:///android_asset/webkit/".equals(newUrl)) {
                //don't redirect
                return false;
            } else if ("about:blank".equalsIgnoreCase(newUrl)) {
                // Replays the last overridden URL instead of showing a blank page. If it used one
                // of the listed schemes, the scheme handling runs again; otherwise it is loaded in
                // the WebView. For example, after "tel:123" a following about:blank opens the
                // dialer again.
                Uri lastOverrideUri = Uri.parse(lastOverrideUrl);
                boolean usedAppScheme = false;
                if (lastOverrideUri != null) {
                    String overideScheme = lastOverrideUri.getScheme();
                    usedAppScheme = "mivorio".equals(overideScheme) ||
                            "tel".equals(overideScheme) ||
                            "mailto".equals(overideScheme) ||
                            "geo".equals(overideScheme) ||
                            "market".equals(overideScheme) ||
                            "vnd.youtube".equals(overideScheme) ||
                            "sms".equals(overideScheme) ||
                            "smsto".equals(overideScheme);
                }

                if (usedAppScheme) {
                    //special scheme: handle the last overridden URL again
                    handleUrlScheme(view, lastOverrideUri);
                } else {
                    //otherwise just load the last overridden URL
                    view.loadUrl(lastOverrideUrl);
                }

                return handled;
            }

            // Ordinary URLs are recorded so that a following about:blank can reload them, and the
            // WebView loads them itself.
            lastOverrideUrl = newUrl;
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading and is stored as the last overridden
            // URL.
            if (url != null && !url.equals("")) {
                //old
                return handleUrlScheme(view, Uri.parse(url));
            } else {
                lastOverrideUrl = url;
                return true;
            }
        }

        /**
         * Newer overload; it passes the request's Uri straight to the same scheme handling.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            //new
            return handleUrlScheme(view, request.getUrl());
        }
    }
}
