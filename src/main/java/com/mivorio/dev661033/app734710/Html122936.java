/*
 * Hosts one WebView screen that shows a bundled asset page, restored session state or a default
 * URL from resources, along with a toolbar refresh item and a content ad. NavigationClient decides
 * for each navigation whether the WebView loads it or another app receives it. It records the last
 * handled URL in lastUrl and the last non-blank page in currentUrl, and swaps failed page loads
 * for about:blank plus a retry prompt. ChromeClient answers storage-quota and geolocation
 * requests; a geolocation prompt that needs a runtime permission is parked in geoCallback and
 * geoOrigin until onRequestPermissionsResult answers it. Lifecycle callbacks pause and resume the
 * WebView and cookie syncing, and keep the resumed flag that gates the error prompt.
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

public class Html122936 extends MivorioActivity {

    /**
     * Requested together under request code 1; onRequestPermissionsResult reports the location
     * grant only when every entry here is granted.
     */
    private static String[] locationPermissions =  { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };

    /**
     * True between onResume and onPause; showConnectionError shows its prompt only while this
     * holds and the activity is not finishing.
     */
    private boolean resumed;

    /**
     * Set in onCreate; onRenderProcessGone destroys it and sets it to null, which is why several
     * later uses check for null first.
     */
    WebView webView;

    int unusedIndex = -1;

    /**
     * Null until onCreateOptionsMenu runs; startRefreshing and onPageFinished act on it only when
     * it is set.
     */
    MenuItem refreshItem;

    /**
     * URL of the last page whose load started, excluding about:blank so that swapping in the blank
     * error page does not overwrite it. Refresh and Retry reload it, and showConnectionError
     * compares failing URLs against it.
     */
    private String currentUrl;

    private int pendingIndex = -1;

    /**
     * When true, web links are handed to other apps instead of loading in the WebView, and
     * sms/smsto links skip their dedicated branch; it starts false, so ordinary links reach
     * handleUrl's final branch.
     */
    private boolean openExternally = false;

    /**
     * Set by onPageStarted and cleared by onPageFinished; lets onCreateOptionsMenu start the
     * refresh indicator when the menu is built in the middle of a load.
     */
    private boolean loading = false;

    /**
     * Gates both the WebView geolocation setting in onCreate and ChromeClient's prompt handling;
     * while false, every site request is denied.
     */
    private boolean geolocationEnabled = false;

    /**
     * Drives zoom support, built-in zoom gestures, overview mode and wide viewport together in
     * onCreate; the on-screen zoom buttons stay hidden regardless.
     */
    private boolean zoomEnabled = true;

    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Pending geolocation answer, held while the runtime permission request is in flight; set
     * together with geoOrigin and cleared by onRequestPermissionsResult after it is invoked.
     */
    private GeolocationPermissions.Callback geoCallback = null;

    private String geoOrigin = null;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122936_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html122936_activity_title);

        // Must run before CookieSyncManager.getInstance() is used in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new NavigationClient());

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);

        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie control exist only from Lollipop on, so older
        // versions keep their defaults.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the app; each one goes to the system as a view intent
        // carrying the reported MIME type.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No app handles this MIME type; fall back to opening the plain URL.
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Selection order: a non-empty navigation page from the launching intent comes first, then
        // saved WebView state, then the default content URL from resources.
        String page = "";

        Intent intent = this.getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, and the next check covers that
            // case.
            page = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/Html122936" + page;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // State is restored only when no explicit page was requested, so a relaunch that names
            // a page always loads that page.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html122936_webview_content));
        }


        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Routes every navigation through handleUrl, keeps currentUrl and the loading flag current for
     * the error prompt and refresh indicator, and clears history after about:blank pages.
     */
    final class NavigationClient extends WebViewClient {
        // Last URL handled here; used to recover when the WebView lands on about:blank.
        String lastUrl = "";

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

            // Returning true tells the WebView that the renderer crash was handled, so the app
            // process is not killed; the destroyed view is dropped so later null checks skip it.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        /**
         * Acts only when the failing URL equals currentUrl, so failures of images or scripts with
         * other URLs are ignored. The page is swapped for about:blank, whose load leaves
         * currentUrl untouched and clears history in onPageFinished.
         */
        private void showConnectionError(final WebView view, String failingUrl) {

            if (currentUrl != null && currentUrl.equals(failingUrl)) {

                view.loadUrl("about:blank");

                // Nothing is shown for a paused or closing screen; the blank page remains, and
                // refresh can still reload currentUrl.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122936.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Reads currentUrl at click time rather than when the prompt was
                            // built, so a navigation that starts in between changes what Retry
                            // loads.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    };

                    builder.setPositiveButton("Retry", onClickListener);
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

        /**
         * Pre-Android M signature; both onReceivedError overloads funnel into showConnectionError
         * with the failing URL.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {

            error.getErrorCode();

            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        /**
         * Null or empty URLs are swallowed: returning true blocks the load, and lastUrl records
         * the value.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            return handleUrl(view, request.getUrl());
        }

        /**
         * Returns whether an activity started; any exception, not only a missing handler, becomes
         * a toast when msgResId is non-zero. lastUrl is set first so that a following about:blank
         * can send this URI out again.
         */
        private boolean startActivityOrToast(String action, Uri uri, int msgResId) {
            lastUrl =  uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (msgResId != 0) {
                    Toast.makeText(getApplicationContext(), msgResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same pattern as startActivityOrToast, but the intent comes from
         * IntentHelper.createIntent with the given scheme, and a failure always shows the generic
         * no-app message.
         */
        private boolean startIntentForScheme(Uri uri, String scheme) {
            lastUrl =  uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself and false to let it load.
         * Branches are checked in order: app URIs, tel, sms/smsto (only when not opening
         * externally), mailto, geo, market, vnd.youtube, and then either external opening or
         * loading in the WebView.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            String scheme = uri.getScheme();

            String url = uri.toString();

            // Cleared when resolving the URI throws, which skips the external-open attempt below.
            boolean converted = true;

            if (UrlChecker.isAppLink(uri)) {

                if (!IntentHelper.openAppLink(Html122936.this, uri)) {

                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }

                // Recorded even when opening failed, so an about:blank that follows maps back to
                // this URI.
                lastUrl = uri.toString();
                return true;

            } else if ("tel".equals(scheme)) {

                int requestCode = 5432;

                // tel links open the dialer with ACTION_DIAL and only the phone number, so nothing
                // is called without the user.
                startActivityOrToast(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), requestCode), R.string.dialer_not_available);
                return true;

            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {

                int requestCode = 5432;
                startIntentForScheme(IntentFactory.prepareUri(uri, requestCode), scheme);
                return true;

            } else if ("mailto".equals(scheme)) {

                int requestCode = 5418;
                startActivityOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, requestCode), R.string.no_email_clients_configured);
                return true;

            } else if ("geo".equals(scheme)) {

                int requestCode = 5418;
                startActivityOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, requestCode), R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {

                int requestCode = 5432;
                startActivityOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, requestCode), R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {

                int requestCode = 5383;
                startActivityOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, requestCode), R.string.no_app_found_to_open_url);
                return true;

            } else if (openExternally) {

                // External mode: URLs the checker marks as WebView URLs still load in place, and
                // everything else is resolved and handed to another app.
                String resolved = null;

                Uri resolvedUri = null;

                try {

                    if (UrlChecker.isWebUrl(uri)) {

                        lastUrl = url;
                        return false;
                    }

                    resolvedUri = IntentFactory.toExternalUri(uri);

                    resolved = resolvedUri.toString();

                } catch (Exception e) {

                    converted = false;
                }

                // Only try to open externally when the URI could be resolved.
                if (converted) {

                    try {

                        try {
                            // A missing handler only shows a toast; the branch still returns true,
                            // so the WebView never loads the link.
                            IntentHelper.openUrl(view.getContext(), resolved);
                        } catch (ActivityNotFoundException e2) {

                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = resolved;
                        return true;

                    } catch (Exception e) {
                    }
                }

                // Reached when resolving threw, or when opening threw something other than
                // ActivityNotFoundException; the toast names the most specific URL available.
                if (UrlChecker.isWebUrl(uri)) {

                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))),
                            Toast.LENGTH_SHORT).show();

                    lastUrl = url;

                } else if (resolvedUri != null) {

                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(resolvedUri)),
                            Toast.LENGTH_SHORT).show();

                    lastUrl = resolved;

                } else {

                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();

                    lastUrl = url;
                }

                return true;

            } else {

                // In-WebView mode: the root of the asset webkit folder loads normally.
                if ("file:///android_asset/webkit/".equals(url)) {

                    return false;

                } else if ("about:blank".equalsIgnoreCase(url)) {

                    // An about:blank navigation is redirected. If lastUrl used one of the schemes
                    // sent to other apps above, that URI is dispatched again; otherwise lastUrl is
                    // reloaded in the WebView. Example: after tel:123 goes to the dialer, a
                    // following about:blank runs the tel branch again instead of leaving a blank
                    // page.
                    boolean isOther = false;

                    Uri lastUri = Uri.parse(lastUrl);

                    if (lastUri != null) {

                        String lastScheme = lastUri.getScheme();

                        isOther = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
                                "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    }

                    if (isOther) {

                        handleUrl(view, lastUri);

                    } else {

                        view.loadUrl(lastUrl);
                    }

                } else {

                    // Every other link loads in the WebView and becomes lastUrl.
                    lastUrl = url;
                    return false;
                }
            }
            // Only the about:blank branch reaches here, and returning true keeps the blank page
            // from loading.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Skipping about:blank keeps currentUrl pointing at the page that Retry and refresh
            // should reload after the error swap.
            if (!url.equals("about:blank")) {

                currentUrl = url;
            }

            loading = true;

            startRefreshing();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flushes cookies from the finished load to storage.
            CookieSyncManager.getInstance().sync();

            // History is cleared once the blank placeholder finishes, so onKeyDown finds no entry
            // to go back to and Back leaves the screen instead of returning to the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }
    }

    /**
     * Called from onPageStarted and onCreateOptionsMenu; does nothing before the menu exists.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    final class ChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url,
                                                  String databaseIdentifier, long currentQuota, long estimatedSize,
                                                  long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota and
            // leaves room for growth before the next quota callback.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            if (geolocationEnabled) {

                // Both fine and coarse location must already be granted for an immediate answer;
                // if either one is missing, the callback is parked and a runtime request follows.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html122936.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                        || android.support.v4.content.ContextCompat.checkSelfPermission(Html122936.this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    // Overwrites any earlier pending callback, so only the latest origin gets an
                    // answer from onRequestPermissionsResult.
                    geoCallback = callback;
                    geoOrigin = origin;

                    boolean showMessage = false;
                    
                    // A rationale message comes first only when the system reports that one is due
                    // for either permission.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html122936.this,
                            "android.permission.ACCESS_FINE_LOCATION")
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html122936.this,
                            "android.permission.ACCESS_COARSE_LOCATION")) {

                        showMessage = true;
                    }

                    if (showMessage) {

                        String warningMessage = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Starts the real request with code 1; the answer arrives in
                                    // onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122936.this,
                                                locationPermissions,
                                                1);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Negative and cancel both deny the site without asking
                                        // the system; in these cases geoCallback and geoOrigin
                                        // stay set.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html122936.this)
                                .setMessage(warningMessage)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(onCancelListener)
                                .create()
                                .show();

                    } else {

                        ActivityCompat.requestPermissions(Html122936.this,
                                locationPermissions,
                                1);
                    }
                } else {

                    // The false last argument means the grant is not retained, so the WebView asks
                    // again on later requests from this origin.
                    callback.invoke(origin, true, false);
                }
            } else {

                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Only code 1 with a parked callback and origin is answered here; every other result goes
        // to the base class.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // If request is canceled, the result arrays are empty.
        if (grantResults.length > 0) {

            // Granted only if every result is granted; for example [GRANTED, DENIED] gives false
            // because the loop stops at the first denial.
            boolean granted = true;

            for (int i : grantResults) {

                if (i != PackageManager.PERMISSION_GRANTED) {

                    granted = false;
                    break;
                }
            }

            geoCallback.invoke(geoOrigin, granted, false);

        } else {

            geoCallback.invoke(geoOrigin, false, false);
        }

        // Cleared so that a later result with code 1 is not matched to this prompt.
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // After a renderer crash the view is gone and nothing is saved, so onCreate falls back to
        // the requested or default page.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first steps through the WebView history, and the activity handles it only when no
        // entries are left.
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
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);

        // A load that started before the menu existed turns the indicator on here.
        if (loading) {

            startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != R.id.refresh) {

            return super.onOptionsItemSelected(item);
        }

        if (webView != null) {

            // Refresh reloads the last started non-blank URL, which also recovers from the
            // about:blank error page; reload() serves only before any page has started.
            if (currentUrl != null) {
                webView.loadUrl(currentUrl);
            } else {
                webView.reload();
            }
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the WebView through reflection, so a missing method is tolerated; stopping cookie
        // sync and clearing resumed also suppresses the error prompt while paused.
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

        // Mirrors onPause: the WebView resumes, cookie sync restarts, and error prompts are
        // allowed again.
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

        // Loads the content ad into the same layout and placement that onCreate uses.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    // Calls a no-argument WebView method by name via reflection, ignoring failures.
    private void invokeWebViewMethod(String name) {
        // Becomes a no-op once onRenderProcessGone has destroyed the view; exceptions thrown by
        // the invoked method are swallowed along with lookup failures.
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
}
