/*
 * Shows one web page in a WebView inside the app's activity base class, starting from a bundled
 * asset page named by an intent extra, a saved WebView state, or a configured start address.
 * PageClient records the current and last addresses as pages start and fail. It swaps failed pages
 * for a blank page with a retry dialog, and sends links with phone, mail, map, store, video and
 * app-link schemes to other apps. ChromeClient grants storage quota and handles location prompts,
 * parking the pending callback and origin in fields that onRequestPermissionsResult completes
 * later. Lifecycle methods pause and resume the WebView and cookie syncing, and the menu's refresh
 * item reloads the current address.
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

public class Html122957 extends MivorioActivity {
    /**
     * Static helper shared by every instance of this activity; isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Instance field; the parameter of the same name in onRequestPermissionsResult hides it inside
     * that method.
     */
    int requestCode = -1;
    private int unusedIndex = -1;

    /**
     * When false, sms and smsto links go through launchIntentFor and other schemes fall through to
     * the in-view path. When true, every remaining non-web URI is resolved and handed to another
     * app, and web URLs load in the view.
     */
    private boolean handleIntentUrls = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created while a page is still
     * loading can start the refresh item's animation at once.
     */
    private boolean loading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and ChromeClient denies every location
     * prompt without asking for permissions.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the fixed key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activity classes, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122957_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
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

//--------------------------------------------------------------------

    private static String[] LOCATION_PERMISSIONS = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };

    /**
     * Last non-blank address a page started on. Refresh reloads it, and handleLoadError reacts
     * only to errors for exactly this address.
     */
    private String currentUrl;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem;
    /**
     * Called from onPageStarted and onCreateOptionsMenu, and does nothing until the menu has
     * supplied refreshItem.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
    /**
     * Set in onCreate and set to null by onRenderProcessGone; onSaveInstanceState, refresh and
     * callWebViewMethod check for null.
     */
    WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122957_activity_title);

        // The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) this.findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        // PageClient takes over link routing, error handling and load tracking for this view.
        webView.setWebViewClient(new PageClient());
        WebSettings settings = webView.getSettings();
        // JavaScript, popups, database and DOM storage are enabled so scripted pages keep their
        // local data between visits.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLightTouchEnabled(true);
        settings.setDatabaseEnabled(true);

        // The path is built from the package name, so a package "x.y" stores databases under
        // "/data/data/x.y/databases/".
        settings.setDatabasePath("/data/data/" + this.getPackageName()
                + "/databases/");
        settings.setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie settings exist only from Lollipop, so older
        // devices skip them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        }

        // Plugin state is set only on SDK levels above 7.
        if (Build.VERSION.SDK_INT > 7) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in zoom follows zoomEnabled while the on-screen zoom buttons stay hidden, which
        // leaves pinch zoom only.
        settings.setBuiltInZoomControls(zoomEnabled);
        settings.setDisplayZoomControls(false);

        settings.setSupportZoom(zoomEnabled);
        // With zoomEnabled true, pages use the wide viewport and open zoomed out to fit the screen
        // width.
        settings.setLoadWithOverviewMode(zoomEnabled);
        settings.setUseWideViewPort(zoomEnabled);
        // Downloads first go to any app that can view the URL with its MIME type; if none exists,
        // IntentHelper.openUrl receives the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        // getStringExtra returns null when the extra is absent, so the check below treats both
        // null and empty as "no asset page".
        String assetPage = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            assetPage = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        if (assetPage != null && !assetPage.equals("")) {
            String page = assetPage;
            String url = "file:///android_asset/Html122957" + page;
            webView.loadUrl(url);
        } else {
            // Saved state is used only when no asset page was named, so an asset page extra wins
            // over the WebView's restored history.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else
                webView.loadUrl(getString(R.string.Html122957_webview_content));
        }

        // Loads a content ad into the layout's ad container; onDelayedAdLoad repeats this call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Writes the WebView's history into the bundle that onCreate later passes to restoreState.
        if (webView != null) {
            webView.saveState(savedInstanceState);
        }
    }

    /**
     * Hold a location prompt that is waiting on the system permission dialog. ChromeClient sets
     * both, and onRequestPermissionsResult consumes and clears them.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 1 matches the requestPermissions calls in ChromeClient; any other code, or no
        // pending prompt, goes to the base class.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean geoEnabled = false;
            // Location is allowed only if the result is non-empty and every entry is granted. An
            // empty array counts as denial, and so does {GRANTED, DENIED}.
            if (grantResults.length > 0) {
                geoEnabled = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        geoEnabled = false;
                        break;
                    }
                }
            }
            // The last argument false means the WebView does not remember the decision and asks
            // again on the next prompt.
            geoCallback.invoke(geoOrigin, geoEnabled, false);
            // Clearing both fields makes a later code-1 result with no pending prompt go to the
            // base class.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Chrome client for storage quota and location prompts; it reads and writes the activity's geo
     * fields.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimate the page asks for, so a 5 MB estimate yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if(geolocationEnabled) {
                // The page gets location at once only when both fine and coarse location are
                // already granted.
                if ((ContextCompat.checkSelfPermission(Html122957.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(Html122957.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking so onRequestPermissionsResult or the dialog listeners
                    // can answer this prompt later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // If the system says a rationale should be shown for either permission, an
                    // explanation dialog comes before the request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            Html122957.this,
                            "android.permission.ACCESS_FINE_LOCATION") ||
                            ActivityCompat.shouldShowRequestPermissionRationale(
                                    Html122957.this,
                                    "android.permission.ACCESS_COARSE_LOCATION")) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Positive answer starts the system request, and its
                                        // result arrives in onRequestPermissionsResult with code
                                        // 1.
                                        ActivityCompat.requestPermissions(Html122957.this, LOCATION_PERMISSIONS, 1);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Negative answer denies the page location without asking
                                        // the system.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a choice denies location as well.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        (new android.support.v7.app.AlertDialog.Builder(Html122957.this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        // No rationale needed, so the system dialog is shown directly.
                        ActivityCompat.requestPermissions(Html122957.this, LOCATION_PERMISSIONS, 1);
                    }


                }
            } else {
                // Location is switched off for this activity, so every prompt is denied.
                callback.invoke(origin, false, false);
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's own history first and leaves the activity only when no
        // earlier page exists.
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
        // Keeps the refresh item so the page callbacks can start and stop its animation.
        refreshItem = menu.findItem(R.id.refresh);
        // A load that began before the menu existed starts the animation now.
        if (loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loads currentUrl rather than reloading, because after an error the view
                    // shows about:blank, and reload would only reload the blank page.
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

    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
     */
    private boolean resumed;

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through reflection so no compile-time reference to the method is
        // needed.
        callWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume.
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
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad when the base class reports a delayed ad load.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }


    // Invokes a no-argument WebView method by reflection, ignoring failures
    private void callWebViewMethod(String name) {
        // Looks up a public no-argument method by name and calls it on the view. A missing method
        // or a failing call is ignored, so the lifecycle goes on.
        if (webView != null) {
            try {
                java.lang.reflect.Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * WebView client that tracks addresses, handles load errors and chooses which links leave the
     * view.
     */
    final class PageClient extends WebViewClient {
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The WebView is destroyed and dropped after its renderer dies. Returning true tells
            // the system the app handled the crash, so the app process keeps running.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void handleLoadError(final WebView view, String url) {
            // Errors for any address other than currentUrl are ignored.
            if ((currentUrl != null) && (currentUrl.equals(url))) {
                // A blank page replaces the error page. onPageStarted leaves currentUrl alone for
                // about:blank, and onPageFinished clears history so Back cannot return to it.
                view.loadUrl("about:blank");

                // The dialog appears only while the activity is in the foreground and not closing.
                if ((resumed) && (!isFinishing())) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122957.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    // Retry loads the failed address again from currentUrl.
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Last address that handleUri or a launch helper recorded; a later about:blank request
         * uses it to reload or re-dispatch.
         */
        String lastUrl = "";

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank never replaces currentUrl, so refresh and retry still target the real
            // page.
            if (url.equals("about:blank") == false) {
                currentUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the load flag and hands the refresh item, when present, to the menu helper.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are flushed to storage after every finished page.
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank error page keeps Back from landing on it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This overload also fires for subresources; handleLoadError's match against
            // currentUrl filters them out.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        // To handle older Android versions
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty address is swallowed, so nothing loads, and lastUrl takes that
            // value.
            if (url == null || url.equals("")) {
                lastUrl = url;

                return true;
            } else {
                Uri uri = Uri.parse(url);
                return handleUri(view, uri);
            }
        }

        // To handle Android 7+
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The newer overload shares the same routing through handleUri.
            Uri uri = request.getUrl();

            return handleUri(view, uri);
        }

        /**
         * On any exception it shows the given message if the id is nonzero and returns false. The
         * callers here ignore the result and report the link as handled anyway.
         */
        private boolean startActivityForIntent(String action, Uri uri, int errorMessageResourceId) {
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
            } catch (Exception e) {
                if (errorMessageResourceId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Builds the intent through IntentHelper for the given scheme. Any failure shows the
         * generic "no app found" message and returns false.
         */
        private boolean launchIntentFor(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent i = IntentHelper.createIntent(uri, scheme);
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Returns true when the WebView must not load the URI, and false when it should. Checks
         * run in order: app links, special schemes, intent mode, the webkit asset path,
         * about:blank, and finally a normal load that records lastUrl.
         */
        private boolean handleUri(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links always stay out of the view; if no app opens them, a message names the
            // address.
            if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122957.this, uri)) {
                    String message = getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            // Hand common schemes over to other apps
            if ("tel".equals(scheme)) {
                // The number is extracted from the URI and rebuilt before going to the dialer,
                // which only fills in the number and places no call.
                String phoneNumber = UrlChecker.getPhoneNumber(uri);
                Uri newUri = IntentFactory.prepareUri(phoneNumber, 5432);
                startActivityForIntent(Intent.ACTION_DIAL, newUri, R.string.dialer_not_available);
                return true;
            } else if (handleIntentUrls == false && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri newUri = IntentFactory.prepareUri(uri, 5432);
                launchIntentFor(newUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri newUri = IntentFactory.prepareUri(uri, 5418);
                startActivityForIntent(Intent.ACTION_VIEW, newUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri newUri = IntentFactory.prepareUri(uri, 5418);
                startActivityForIntent(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri newUri = IntentFactory.prepareUri(uri, 5432);
                startActivityForIntent(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri newUri = IntentFactory.prepareUri(uri, 5383);
                startActivityForIntent(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_url);
                return true;
            }

            // In intent mode, web URLs load in the view, and every other URI is resolved and
            // opened outside it.
            if (handleIntentUrls) {
                String resolvedUrl = null;
                Uri resolvedUri = null;
                try {
                    if (UrlChecker.isWebUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    // If resolving or opening throws anything other than
                    // ActivityNotFoundException, control jumps to the failure messages below.
                    resolvedUri = IntentFactory.toExternalUri(uri);
                    resolvedUrl = resolvedUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), resolvedUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = resolvedUrl;
                    return true;
                } catch (Exception e) {
                    // Falls through to the failure message below
                }
                // The failure message shows the formatted web address, else the resolved URI if
                // resolving worked, else the original URI.
                if (UrlChecker.isWebUrl(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (resolvedUri != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(resolvedUri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = resolvedUrl;
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                return true;
            }

            // This exact asset address always loads inside the view.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // The blank page does not load itself. Instead the previous address is loaded again
            // or, if it used a special scheme, sent out again.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean skipped = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    // For example, a lastUrl of "tel:123" is passed back to handleUri and dials
                    // again instead of being loaded into the view.
                    if ("mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme)) {
                        skipped = true;
                    }
                }
                // Reload the last address, or hand a special scheme over again
                if (!skipped) {
                    view.loadUrl(lastUrl);
                } else {
                    handleUri(view, lastUri);
                }
                return true;
            } else {
                // Any other address loads in the view and becomes lastUrl.
                lastUrl = url;
                return false;
            }
        }
    }
}
