/*
 * Hosts a WebView screen that loads a bundled asset page chosen by a launch extra, a restored
 * session, or a default page from resources, and sends links to other apps according to their
 * scheme. WebPageClient keeps the page being shown in currentUrl and the last navigation target in
 * lastUrl. A load error blanks the view and offers to retry currentUrl, and any later
 * "about:blank" navigation replays lastUrl. WebChromeHandler answers page geolocation requests by
 * storing the callback and origin in shared fields until onRequestPermissionsResult settles them
 * under request code 1. Lifecycle callbacks pause and resume the WebView and cookie syncing, and
 * the refresh menu item follows the loading flag.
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
import java.lang.reflect.Method;

public class Html75264 extends MivorioActivity {
    /**
     * Fine and coarse location are always requested together, and onRequestPermissionsResult
     * grants the page access only when every result comes back granted.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Static, so every instance shares one helper; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    WebView webView;
    MenuItem refreshItem;
    /**
     * The last URL whose load started, never "about:blank". Refresh and retry reload it, and
     * showConnectionError acts only on errors for this exact URL.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the connection error dialog is shown only while this is
     * set.
     */
    private boolean isResumed;
    /**
     * -1 means not yet set, so onCreate looks the index up only when nothing has been assigned.
     */
    int navigationIndex = -1;
    private int selectedIndex = -1;
    /**
     * Stays false in this code. When true, sms links skip their own branch and every non-web URL
     * goes through the IntentFactory.toExternalUri catch-all in handleUrlScheme.
     */
    private boolean useExternalHandler = false;
    /**
     * Set when a page starts and cleared when it finishes, so a menu created in the middle of a
     * load can still start the indicator.
     */
    private boolean isLoading = false;
    /**
     * False by default, so WebView geolocation stays off and every page prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;

    /**
     * Only one geolocation request can wait at a time; a second prompt that arrives before the
     * result replaces the stored callback and origin.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html75264_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keeps any index already assigned and fetches it from StationNames only while the field
        // still holds -1.
        if (navigationIndex == -1) {
            navigationIndex = StationNames.getThemeId(this);
        }

        // Set the title
        setToolbarTitle(R.string.Html75264_activity_title);

        // Creates the sync manager before onPageFinished, onPause and onResume call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(Html75264.this);

        webView = (WebView) findViewById(R.id.webView1);

        // The chrome client is installed before any load, so quota and geolocation callbacks from
        // the first page are already handled.
        webView.setWebChromeClient(new WebChromeHandler());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Databases go under the app's private data directory, for example "/data/data/" + package
        // + "/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are set only on API 21 and higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons are always hidden by
        // the next line.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls( false );
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // The WebView saves no downloads itself. The URL and MIME type go to whichever app can
        // view them, and IntentHelper.openUrl is the fallback when no activity matches.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Determine the page to display
        String targetPage = "";

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            targetPage = launchIntent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }

        // getStringExtra returns null when the extra is missing, so this check treats both null
        // and an empty value as "no target".
        if (targetPage != null && !targetPage.equals("")) {
            String basePath = "file:///android_asset/" + "Html75264";
            String targetUrl = basePath + targetPage;

            webView.loadUrl(targetUrl);
        } else {
            // Saved state is restored only when no target page was passed, so an explicit target
            // always wins over the previous session.
            if (savedInstanceState != null) {
                // Restore the web view
                webView.restoreState(savedInstanceState);
            } else {
                // Get the default page
                webView.loadUrl(getString(R.string.Html75264_webview_content));
            }
        }

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call later.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        // Save the state of the web view
        if (webView != null) {
            // Stores the WebView's back/forward state so onCreate can restore it with
            // restoreState.
            webView.saveState(saveState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 while a geolocation callback is waiting; any other result
        // goes to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allowGrant = false;
            // An empty result array, as when the request is interrupted, leaves allowGrant false,
            // so the page is denied.
            if (grantResults.length > 0) {
                boolean allPermitted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allPermitted = false;
                        break;
                    }
                }

                if (allPermitted) {
                    allowGrant = true;
                }
            }

            // The last argument false means the decision is not kept, so the page will prompt
            // again next time.
            pendingGeoCallback.invoke(pendingGeoOrigin, allowGrant, false);
            // Clearing both fields keeps a later result from invoking an old callback a second
            // time.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Answers WebView requests for more storage and for location access on behalf of loaded pages.
     */
    final class WebChromeHandler extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size and ignores the current and total quotas: an
            // estimate of 5 MB becomes a 10 MB quota.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // The page is allowed at once only when both fine and coarse location are already
                // held.
                if (ContextCompat.checkSelfPermission(Html75264.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html75264.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking, because the answer arrives later in
                    // onRequestPermissionsResult and not here.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // If no rationale is needed for either permission, the system request is made
                    // directly. Otherwise the rationale message and these listeners are passed to
                    // a builder whose result is shown first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html75264.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html75264.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html75264.this, locationPermissions, 1);
                    } else {
                        String dialogMessage = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The positive choice goes on to the system request, with
                                        // the callback still stored.
                                        ActivityCompat.requestPermissions(Html75264.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // The negative choice denies the page without asking the
                                        // system.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the prompt also denies the page.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        (new android.support.v7.app.AlertDialog.Builder(Html75264.this))
                                .setMessage(dialogMessage)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    }
                }
            } else {
                // With geolocation disabled, every origin is refused.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Tracks page loads for the refresh indicator and cookie syncing, turns main-page load errors
     * into a retry prompt, and decides in handleUrlScheme which URLs stay in the WebView.
     */
    final class WebPageClient extends WebViewClient {
        /**
         * The last navigation target recorded by handleUrlScheme or the launch helpers; it is
         * replayed whenever the WebView is asked to load "about:blank".
         */
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the system the crash was handled, so the app process is not
            // killed. The dead WebView is destroyed and the field is cleared.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        private void showConnectionError(final WebView view, String failingUrl) {
            // Only errors for the main page count. A failing image URL differs from currentUrl and
            // is ignored.
            if (currentUrl == null || !currentUrl.equals(failingUrl)) {
                // Do nothing: the current URL is not the one that triggered the error
            } else {
                // onPageStarted skips "about:blank", so currentUrl still holds the failing URL for
                // Retry. onPageFinished then clears the history so Back cannot land on the blank
                // page.
                view.loadUrl("about:blank");

                // Display a dialog
                if (isResumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html75264.this);
                    dialogBuilder.setTitle("No Internet connection");
                    dialogBuilder.setMessage("Please check your connection and try again.");
                    dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reads currentUrl when it is clicked, not when the dialog was
                            // built.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    dialogBuilder.create().show();
                }
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // Skipping the blank page keeps currentUrl pointing at the real page for refresh and
            // retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            isLoading = true;
            startLoadingIndicator();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The indicator is reset only if the menu has been created and refreshItem exists.
            isLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Cookies are synced after every finished page, not only when the activity pauses.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // After a blank page the whole back list is cleared, so the Back key falls through
                // to the activity.
                view.clearHistory();
            }
        }

        /**
         * Both error callbacks pass the failing URL as a string to showConnectionError.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and lastUrl records it as
            // it is.
            if (url == null || url.equals("")) {
                lastUrl = url;

                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrlScheme(view, uri);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request overload skips the empty check and sends the URI straight to the scheme
            // handler.
            Uri uri = request.getUrl();
            return handleUrlScheme(view, uri);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Records lastUrl before trying, so an "about:blank" replay can find the target. Any
         * exception shows the given toast unless the id is 0, and false is returned; callers
         * ignore the result.
         */
        private boolean launchIntent(String action, Uri uri, int errorToastId) {
            lastUrl = uri.toString();

            try {
                Intent launchIntent = new Intent(action, uri);
                startActivity(launchIntent);

                return true;
            } catch (Exception ex) {
                if (errorToastId != 0) {
                    Toast.makeText(Html75264.this.getApplicationContext(), errorToastId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Like launchIntent, but IntentHelper builds the intent from the URI and the scheme, and
         * failure always shows the generic "no app" toast.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);

                startActivity(intent);

                return true;
            } catch (Exception ex) {
                Toast.makeText(Html75264.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Returns true when the URL is consumed and false to let the WebView load it. Branches are
         * tried in a fixed order, so with useExternalHandler true an sms link skips its own branch
         * and reaches the catch-all instead.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String absoluteUrl = uri.toString();

            if (UrlChecker.isAppLink(uri)) {
                // If no app opens it, a toast shows the display form of the URL; the link is
                // consumed either way.
                if (!IntentHelper.openAppLink(Html75264.this, uri)) {
                    String displayUrl = UrlChecker.getDisplayUrl(uri);
                    Toast.makeText(Html75264.this.getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The dial target is extracted, rebuilt by IntentFactory and sent with
                // ACTION_DIAL, which opens the dialer without placing a call.
                String phoneNumber = UrlChecker.getPhoneNumber(uri);

                uri = IntentFactory.prepareUri(phoneNumber, 0x1538);
                launchIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);

                return true;
            } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepareUri(uri, 0x1538);
                launchIntentForUri(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // mailto, geo, market and vnd.youtube are each rewritten by IntentFactory and
                // opened with ACTION_VIEW; only the failure toast differs between them.
                uri = IntentFactory.prepareUri(uri, 0x152A);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);

                return true;
            } else if ("geo".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 0x152A);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 0x1538);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 0x1507);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            } else if (useExternalHandler) {
                // Catch-all for every remaining scheme when useExternalHandler is set.
                String deepLinkUrl = null;
                Uri deepLinkUri = null;

                try {
                    // Web URLs still load inside the WebView even in this mode.
                    if (UrlChecker.isWebUrl(uri)) {
                        // Let the WebView load it
                        lastUrl = absoluteUrl;
                        return false;
                    }

                    // Any exception while converting or opening, other than a missing activity
                    // (which shows its own toast), skips to the toasts below.
                    deepLinkUri = IntentFactory.toExternalUri(uri);
                    deepLinkUrl = deepLinkUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), deepLinkUrl);
                    } catch (android.content.ActivityNotFoundException ignored) {
                        Toast.makeText(Html75264.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = deepLinkUrl;
                    return true;
                } catch (Exception ex)
                {
                }

                // The failure toast uses the most specific form reached: the formatted web URL,
                // the converted URI if conversion succeeded, or the raw URI.
                if (UrlChecker.isWebUrl(uri)) {
                    String displayUrl = UrlChecker.getDisplayUrl(uri);
                    Toast.makeText(Html75264.this.getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(displayUrl)), Toast.LENGTH_SHORT).show();
                    lastUrl = absoluteUrl;
                } else if (deepLinkUri != null) {
                    String displayUrl = UrlChecker.getDisplayUrl(deepLinkUri);
                    Toast.makeText(Html75264.this.getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
                    lastUrl = deepLinkUrl;
                } else {
                    String displayUrl = UrlChecker.getDisplayUrl(uri);
                    Toast.makeText(Html75264.this.getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
                    lastUrl = absoluteUrl;
                }

                return true;
            } else if ("file:///android_asset/webkit/".equals(absoluteUrl)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(absoluteUrl)) {
                // Get the last target
                Uri lastUri = Uri.parse(lastUrl);
                boolean shouldHandle = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();

                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        shouldHandle = true;
                    }
                }

                if (shouldHandle) {
                    // The recursion ends, because the replayed URI has one of the listed schemes
                    // and so cannot reach this "about:blank" branch again.
                    handleUrlScheme(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            } else {
                // Any other URL is recorded and left for the WebView to load.
                lastUrl = absoluteUrl;
                return false;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the web history first and reaches the activity only when no history is left.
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

        // If a page was already loading when the menu was built, onPageStarted found no item, so
        // the indicator is started here.
        refreshItem = menu.findItem(R.id.refresh);

        if (isLoading) {
            startLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // currentUrl is preferred over reload(), so after an error has blanked the view the
            // real page is fetched again rather than the blank one.
            if (webView != null) {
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

    /**
     * Has no effect until the options menu has supplied refreshItem.
     */
    protected final void startLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        // Looks up the public no-argument method by name; a missing method or an access failure is
        // ignored, and nothing happens while webView is null.
        Method method;
        if (webView != null) {
            try {
                method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Do nothing
            } catch (IllegalAccessException e) {
                // Do nothing
            } catch (InvocationTargetException e) {
                return;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the WebView and cookie syncing; clearing isResumed stops error dialogs from
        // appearing while paused.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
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

        // Mirrors onPause: resumes the WebView and cookie syncing, and allows error dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Delayed ad loading

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Repeats the ad setup from onCreate in the same container.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }


    //--- Activity type for Google Analytics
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
}
