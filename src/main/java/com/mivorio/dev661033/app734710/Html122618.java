/*
 * Shows bundled HTML pages in a WebView and decides, link by link, whether a URL stays in the
 * WebView or is handed to another app through an Intent. LinkWebViewClient tracks the page being
 * loaded in currentUrl and the last routed link in lastUrl. The refresh menu item and the Retry
 * action rely on currentUrl, and the about:blank branch replays lastUrl. GeoChromeClient answers
 * geolocation prompts from the runtime location permissions, parking the prompt's callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it. onCreate
 * configures the WebView and picks the start page, while onPause and onResume forward the
 * lifecycle to the WebView and stop or start cookie syncing.
 */
package com.mivorio.dev661033.app734710;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Html122618 extends MivorioActivity {
    private static final int PERMISSION_REQUEST_GEOLOCATION = 1;
    /**
     * Both permission requests pass this pair, and onRequestPermissionsResult grants geolocation
     * only if every entry in the result is granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    WebView webView;
    int lastRequestCode = -1;
    /**
     * Stays null until onCreateOptionsMenu runs, and page events can arrive before that, so every
     * use checks for null first.
     */
    MenuItem refreshItem;

    /**
     * Static, so one helper instance serves every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122618_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private String currentUrl;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can restart the
     * refresh animation when a load is already in progress as the menu is built.
     */
    private boolean pageLoading = false;
    /**
     * True only between onResume and onPause; handleLoadError consults it before showing anything
     * to the user.
     */
    private boolean resumed;
    /**
     * When true, links that match none of the special schemes go to an external browser instead of
     * the WebView, and sms/smsto links skip their dedicated branch.
     */
    private boolean openLinksExternally = false;
    /**
     * When false, onCreate leaves WebView geolocation off and GeoChromeClient denies every prompt
     * without checking permissions.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives five zoom-related WebSettings calls in onCreate, so they are always switched
     * together.
     */
    private boolean zoomEnabled = true;
    private int pendingCode = -1;
    /**
     * Holds the WebView's answer callback while a permission request or rationale is open;
     * onRequestPermissionsResult invokes it once and then nulls it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Handles page events and URL loading for the WebView
    final class LinkWebViewClient extends WebViewClient {
        /**
         * Records the last URL that handleUrlScheme routed, whether to an Intent or to the
         * WebView, so a later about:blank can replay it.
         */
        String lastUrl = "";

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // With the renderer gone, the WebView cannot be used again, so it is destroyed and the
            // field is nulled. Returning true tells the platform the app handled the crash instead
            // of being killed. The null checks in onSaveInstanceState, onOptionsItemSelected and
            // invokeWebViewMethod cover this state.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void handleLoadError(final WebView view, final String url) {
            // Reacts only when the failing URL is the main page in currentUrl. For example, a
            // broken image on the current page fails with a different URL and leaves the page as
            // it is.
            if (currentUrl != null && currentUrl.equals(url)) {
                // onPageStarted ignores about:blank, so currentUrl still names the failed page for
                // Retry and for the refresh item, and onPageFinished then clears the history so
                // Back does not land on the blank page.
                view.loadUrl("about:blank");

                // Nothing is shown while the activity is paused or finishing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122618.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads currentUrl at click time, so a page started after the failure
                            // is the one that gets reloaded.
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
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Remember the URL for refresh and retry
            if (!url.equals("about:blank")) {
                // about:blank is excluded because handleLoadError loads it as a placeholder, and
                // overwriting currentUrl would make Retry and refresh reload the blank page.
                currentUrl = url;
            }

            // Set before the animation starts so that a menu created mid-load sees the flag and
            // starts the animation too.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                // Runs only once the menu has produced refreshItem.
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Sync any cookies from the web view to the Cookie Manager
            CookieSyncManager.getInstance().sync();

            // clear out "about:blank" state from history stack
            if (url.equals("about:blank")) {
                // Only a blank page's history is cleared, so Back from the next real page cannot
                // return to the placeholder left by a load error.
                view.clearHistory();
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older API callback; both error callbacks feed the same handler.
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Every error code takes the same path, since only the failing request URL is compared
            // with currentUrl.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Defers to the default, so no request is intercepted or replaced.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true consumes the navigation, so the WebView never tries to load a null or
            // empty URL.
            if (url == null || url.equals("")) {
                // Ignore null or empty URLs
                lastUrl = url;
                return true;
            }

            Uri parsedUri = Uri.parse(url);
            // Both overloads end here: true means the app handled the link, and false lets the
            // WebView load it itself.
            return handleUrlScheme(view, parsedUri);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlScheme(view, request.getUrl());
        }

        /**
         * lastUrl is updated before the attempt, so even a failed launch can be replayed from the
         * about:blank branch. Any exception, not only a missing activity, shows the fallback
         * toast, unless the resource id is 0, and yields false. handleUrlScheme ignores this
         * result and still returns true.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackStringResId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (fallbackStringResId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackStringResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same pattern as launchIntentWithFallback, but the Intent comes from
         * IntentHelper.createIntent and the toast is always the generic no-app message.
         */
        private boolean launchSchemeIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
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
         * Checks run in a fixed order and the first match wins. For example, "mailto:x@y" fires a
         * VIEW Intent and returns true so the WebView stays put, while an ordinary web link with
         * openLinksExternally false reaches the final else, is stored in lastUrl and returns false
         * so the WebView loads it.
         */
        private boolean handleUrlScheme(WebView view, Uri parsedUri) {
            String scheme = parsedUri.getScheme();
            String url = parsedUri.toString();

            // Check for magic Mivorio urls
            if (UrlChecker.isAppLink(parsedUri)) {
                // On failure the user sees a toast with the display form of the URI; lastUrl is
                // updated either way.
                boolean success = IntentHelper.openAppLink(Html122618.this, parsedUri);
                if (!success) {
                    Context context = getApplicationContext();
                    CharSequence text = getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(parsedUri));
                    int duration = Toast.LENGTH_SHORT;
                    Toast.makeText(context, text, duration).show();
                }
                lastUrl = parsedUri.toString();
            } else if ("tel".equals(scheme)) {
                // Dial numbers using the built-in dialer
                launchIntentWithFallback("android.intent.action.DIAL", IntentFactory.prepareUri(UrlChecker.getPhoneNumber(parsedUri), 5432), R.string.dialer_not_available);
            } else if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // This branch applies only while links stay internal; with openLinksExternally
                // true, sms and smsto links fall through to the external-browser branch.
                launchSchemeIntent(IntentFactory.prepareUri(parsedUri, 5432), scheme);
            } else if ("mailto".equals(scheme)) {
                // mailto and geo use the same VIEW action and differ only in the toast shown when
                // no app can handle them.
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(parsedUri, 5418), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(parsedUri, 5418), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                // Assume Android Market link, open it normally
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(parsedUri, 5432), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                // Scheme-specific links like this always go to an Intent, whatever
                // openLinksExternally says.
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(parsedUri, 5383), R.string.no_app_found_to_open_url);
            } else if (openLinksExternally) {
                // Attempt to open it outside the WebView
                String externalUrl = null;
                // Declared outside the try so the catch can tell whether the conversion to an
                // external URI succeeded before the failure.
                Uri externalUri = null;
                try {
                    // Internal URIs stay in the WebView even in external mode.
                    if (UrlChecker.isWebUrl(parsedUri)) {
                        lastUrl = url;
                        return false;
                    }

                    externalUri = IntentFactory.toExternalUri(parsedUri);
                    externalUrl = externalUri.toString();
                    try {
                        // A missing browser is caught here, shows a toast, and still records the
                        // URL; any other exception reaches the outer catch.
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                } catch (Exception e) {
                    // Show which URL failed to open
                    if (UrlChecker.isWebUrl(parsedUri)) {
                        Context context = getApplicationContext();
                        CharSequence text = getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(parsedUri)));
                        int duration = Toast.LENGTH_SHORT;
                        Toast.makeText(context, text, duration).show();
                        lastUrl = url;
                    } else if (externalUri != null) {
                        Context context = getApplicationContext();
                        CharSequence text = getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(externalUri));
                        int duration = Toast.LENGTH_SHORT;
                        Toast.makeText(context, text, duration).show();
                        lastUrl = externalUrl;
                    } else {
                        Context context = getApplicationContext();
                        CharSequence text = getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(parsedUri));
                        int duration = Toast.LENGTH_SHORT;
                        Toast.makeText(context, text, duration).show();
                        lastUrl = url;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Let the WebView load this URL itself
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // On about:blank, handle the last URL again or reload it
                parsedUri = Uri.parse(lastUrl);
                // If lastUrl has one of the listed Intent schemes, the link is routed again, so a
                // "tel:123" link followed by about:blank dials again. Any other lastUrl is simply
                // reloaded in the WebView.
                boolean handled = false;
                if (parsedUri != null) {
                    String parsedScheme = parsedUri.getScheme();
                    if ("mivorio".equals(parsedScheme) ||
                            "tel".equals(parsedScheme) ||
                            "mailto".equals(parsedScheme) ||
                            "geo".equals(parsedScheme) ||
                            "market".equals(parsedScheme) ||
                            "vnd.youtube".equals(parsedScheme) ||
                            "sms".equals(parsedScheme) ||
                            "smsto".equals(parsedScheme)) {
                        handled = true;
                    }
                }
                if (handled) {
                    // This recursion ends because parsedUri's scheme is in the list above, so it
                    // can never reach the about:blank branch again.
                    handleUrlScheme(view, parsedUri);
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                lastUrl = url;
                // Default: the WebView loads the URL itself, and it becomes the replay target for
                // a later about:blank.
                return false;
            }

            // The URL was handled here
            return true;
        }
    }

    /**
     * Answers storage-quota and geolocation requests from page scripts.
     */
    final class GeoChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, so an estimate of 5 MB allows 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // The final false keeps the WebView from remembering the denial, so the origin is
                // asked again next time.
                callback.invoke(origin, false, false);
            } else {
                // Check runtime location permissions
                final int finePermission = ContextCompat.checkSelfPermission(Html122618.this, Manifest.permission.ACCESS_FINE_LOCATION);
                final int coarsePermission = ContextCompat.checkSelfPermission(Html122618.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                // Geolocation is allowed only when both fine and coarse location are granted.
                if (finePermission == PackageManager.PERMISSION_GRANTED && coarsePermission == PackageManager.PERMISSION_GRANTED) {
                    // have location permission
                    callback.invoke(origin, true, false);
                } else {
                    // need to request permission
                    pendingGeoCallback = callback;
                    // Stored before any request because the answer arrives later, in
                    // onRequestPermissionsResult or in the listeners below.
                    pendingGeoOrigin = origin;
                    // check if we should show rationale first
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html122618.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html122618.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // One listener serves both buttons and branches on which one was pressed:
                        // positive starts the system request, while negative or cancelling denies
                        // the origin at once.
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122618.this, locationPermissions, PERMISSION_REQUEST_GEOLOCATION);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // if negative, we will pass along false immediately
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html122618.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create().show();
                    } else {
                        // Without a rationale the system request starts directly, and its result
                        // comes back through onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html122618.this, locationPermissions, PERMISSION_REQUEST_GEOLOCATION);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Setup WebView characteristics
        super.onCreate(savedInstanceState);
        // The order matters: the superclass sets up the content view first, then the title is set.
        setToolbarTitle(R.string.Html122618_activity_title);

        // Must run before any CookieSyncManager.getInstance() call, which onPageFinished, onPause
        // and onResume all make.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // The chrome client is installed even when geolocation is off, because it also denies
        // prompts and handles storage quotas.
        webView.setWebChromeClient(new GeoChromeClient());
        if (geolocationEnabled) {
            WebSettings webViewSettings = webView.getSettings();
            webViewSettings.setGeolocationEnabled(true);
        }

        // Routes every navigation through handleUrlScheme and tracks load state for the refresh
        // item.
        webView.setWebViewClient(new LinkWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so it points into this app's own data
        // directory.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        webView.getSettings().setDomStorageEnabled(true);

        // These two settings exist only from API 21 on, so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Display controls stay hidden even when zoom is on, so pinch zoom works without on-screen
        // buttons.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that can view its URL and MIME type; if none exists,
        // the URL is opened in a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgentString, String contentDisposition, String mimetype, long contentLength) {
                Intent intent;
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException t) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Read the page to show from the launching Intent
        String url = "";
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // The extra may be missing, which leaves url null and falls through to the other
            // sources.
            url = launchIntent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        if (url != null && !url.equals("")) {
            String fullUrl = "file:///android_asset/Html122618" + url;
            webView.loadUrl(fullUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            // Load the HTML content
            webView.loadUrl(getString(R.string.Html122618_webview_content));
        }

        // ad setup
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same call for the same layout.
        AdManager.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save web view configuration, so reloading the activity doesn't reset the page entirely
        if (webView != null) {
            // Skipped when the renderer crash has already nulled the WebView.
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Handles only the geolocation request, and only while a prompt is waiting; every other
        // result goes to the superclass.
        if (requestCode == PERMISSION_REQUEST_GEOLOCATION && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allPermsGranted = true;
            // An empty result array, which happens when the request is interrupted, counts as a
            // denial.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allPermsGranted = false;
                        break;
                    }
                }
            } else {
                allPermsGranted = false;
            }
            // Cleared right after the single invoke, so a late or repeated result finds no pending
            // callback and goes to the superclass.
            pendingGeoCallback.invoke(pendingGeoOrigin, allPermsGranted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            // Called from onPageStarted and from onCreateOptionsMenu; before the menu exists it
            // does nothing.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history and leaves the activity only when there is no
        // page to return to.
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
        // Saved so page callbacks can reach the menu item after the menu is built.
        refreshItem = menu.findItem(R.id.refresh);

        // Catches a load that started before the menu existed, when onPageStarted found
        // refreshItem null.
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Reloads currentUrl rather than calling reload(), because after a load error the
                // WebView shows about:blank while currentUrl still names the failed page.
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
        // Forwards the pause to the WebView through reflection.
        invokeWebViewMethod("onPause");
        // Paired with startSync in onResume, so cookies sync only while the activity is in the
        // foreground.
        CookieSyncManager.getInstance().stopSync();
        // Set after the other pause steps; from here on, load errors blank the page without
        // showing the Retry prompt.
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
        // Load errors may show the Retry prompt again from this point.
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Repeats the ad load from onCreate into the same content layout.
        AdManager.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * getMethod finds only public methods with no parameters, so a name that does not match one is
     * silently a no-op, as are access and invocation failures.
     */
    private void invokeWebViewMethod(String methodName) {
        // Called by reflection; failures are ignored
        if (webView != null) {
            try {
                java.lang.reflect.Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException exc) {
            } catch (IllegalAccessException exc) {
            } catch (InvocationTargetException exc) {
            }
        }
    }

}
