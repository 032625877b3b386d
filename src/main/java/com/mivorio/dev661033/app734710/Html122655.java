/*
 * Shows bundled or remote HTML in a WebView with JavaScript, DOM storage, databases, zoom and
 * downloads enabled. The first page comes from an intent extra naming an asset path, then from
 * saved WebView state, then from a string resource. PageClient records the current URL for Refresh
 * and the Retry dialog, and sends special schemes to other activities instead of loading them;
 * lastUrl keeps the previous target so an about:blank navigation can replay it. ChromeHandler
 * answers geolocation prompts and parks the WebView callback until onRequestPermissionsResult
 * delivers the user's answer. The shared loading flag and refreshItem let the refresh item reflect
 * page loads whether the page or the menu appears first.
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
import android.support.v7.app.AlertDialog;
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

public class Html122655 extends MivorioActivity {

    /**
     * Requested together with request code 1; onRequestPermissionsResult grants the web page
     * location only if every returned entry is granted.
     */
    private static String[] locationPermissions = { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ActivityHelper reachabilityChecker = new ActivityHelper();

    /**
     * True between onResume and onPause; showConnectionError reads it so the dialog only opens
     * while the activity is in the foreground.
     */
    private boolean resumed;

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122655_activity_title);
    }

    WebView webView;
    MenuItem refreshItem;
    /**
     * Last non-blank URL seen by onPageStarted. It is the target of Refresh and Retry, and
     * showConnectionError only reacts to errors for this URL.
     */
    private String currentUrl;
    int currentIndex = -1;
    private int savedIndex = -1;

    /**
     * While false, sms and smsto links go to launchUriIntent and the external-opening branch of
     * handleUrlLoading is skipped, so other URLs fall through to the WebView rules at the end.
     */
    private boolean externalHandling = false;

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Read in onCreate to enable geolocation in WebSettings and in ChromeHandler, where false
     * makes every geolocation prompt deny at once.
     */
    private boolean geolocationEnabled = false;

    /**
     * One switch for pinch zoom, overview mode and wide viewport; the on-screen zoom buttons are
     * hidden either way.
     */
    private boolean zoomEnabled = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html122655_activity_title);
        // The sync manager must exist before the getInstance() calls in onPageFinished, onPause
        // and onResume.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeHandler());
        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases go into the app's own databases directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookies are API 21 settings, so older devices skip
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to another app as ACTION_VIEW with the URL and MIME type; if no
        // activity takes that pair, IntentHelper.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }

            }
        });

        String navigationUrl = "";
        Intent intent = getIntent();
        if(intent != null) {
            // getStringExtra gives null when the extra is absent, which the next check handles the
            // same as an empty string.
            navigationUrl = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        if(navigationUrl != null && !navigationUrl.equals("")) {
            navigationUrl = "file:///android_asset/" + "Html122655" + navigationUrl;

            webView.loadUrl(navigationUrl);
        } else if(savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html122655_webview_content));
        }

        // onDelayedAdLoad repeats this same call into the content ad layout.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null webView, as after render process loss, saves nothing, and onCreate then falls
        // back to the default page.
        if(webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * Filled by ChromeHandler while the runtime permission request is open and cleared once it is
     * answered; a second prompt before the answer overwrites the first.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the one ChromeHandler uses; other codes, or a result with nothing pending, go
        // to the superclass.
        if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null) {
            // An empty grantResults counts as denied; for [GRANTED, DENIED] the loop sets result
            // to false. The last argument false means the answer is not remembered for the origin.
            boolean result = grantResults.length > 0;
            if (grantResults.length > 0) {
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        result = false;
                        break;
                    }
                }
            }
            pendingLocationCallback.invoke(pendingLocationOrigin, result, false);
            // Clearing stops a later result from invoking a callback that was already answered.
            pendingLocationCallback = null;
            pendingLocationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * WebViewClient that tracks the current page, drives the refresh animation, shows the
     * connection dialog and decides which URLs the WebView may load.
     */
    final class PageClient extends WebViewClient {
        /**
         * Target of the latest navigation this client handled or let through; an about:blank
         * navigation replays it.
         */
        String lastUrl = "";

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The WebView is unusable once its renderer is gone, so it is destroyed and nulled;
            // returning true reports the loss as handled so the app process is not killed.
            if(webView != null) {
                webView.destroy();
                webView = null;
            }

            return true; // The app continues executing.
        }

        private void showConnectionError(final WebView view, String failingUrl) {
            // Failures for other URLs, such as a single image on the page, are ignored; only a
            // failure of the tracked page acts.
            if(currentUrl != null && currentUrl.equals(failingUrl)) {
                // The blank page replaces the browser's error page. onPageStarted ignores
                // about:blank, so currentUrl still holds the failed URL for Retry, and
                // onPageFinished clears the history on the blank page.
                view.loadUrl("about:blank");

                // The dialog needs an active window, so nothing is shown while paused or
                // finishing.
                if(!(resumed && !isFinishing())) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(Html122655.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(currentUrl != null) view.loadUrl(currentUrl);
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
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Keeping about:blank out of currentUrl leaves the real page as the Refresh and Retry
            // target.
            if(!url.equals("about:blank")) {
                currentUrl = url;
            }
            // The flag lets onCreateOptionsMenu restart the animation if the menu is built during
            // a load.
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if(refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Cookies are flushed to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            if(url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This overload reports subresource failures as well; showConnectionError compares
            // with currentUrl, so only main-page failures act.
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed (true cancels loading) before Uri.parse is reached.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                final Uri uri = Uri.parse(url);
                return handleUrlLoading(view, uri);
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload takes the same route as the string one.
            Uri uri = request.getUrl();
            return handleUrlLoading(view, uri);
        }

        /**
         * Returns true when an activity starts. On any exception it shows toastId unless that is
         * 0. Callers ignore the result and always return true, so these links never load in the
         * WebView.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int toastId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if(toastId != 0) Toast.makeText(getApplicationContext(), toastId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Like launchIntentWithFallback, but IntentHelper builds the intent from the URI and
         * scheme, and the failure toast is fixed.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch(Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns with shouldOverrideUrlLoading meaning: true keeps the WebView from loading the
         * URI, false lets it load. Every path records lastUrl, except the fixed asset URL and the
         * about:blank replay, which uses lastUrl.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            String urlString = uri.toString();

            // URIs UrlChecker treats as internal never load here; IntentHelper.openAppLink opens
            // them, and on failure a toast shows the display form of the URI.
            if(UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122655.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if("tel".equals(scheme)) {
                // The URI is turned into a dial URI and passed through IntentFactory.prepareUri
                // before ACTION_DIAL.
                Uri telUri = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432);
                launchIntentWithFallback(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            } else if(!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                launchUriIntent(smsUri, scheme);
                return true;
            } else if("mailto".equals(scheme)) {
                Uri mailTo = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, mailTo, R.string.no_email_clients_configured);
                return true;
            } else if("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if("market".equals(scheme)) {
                Uri marketUri = IntentFactory.prepareUri(uri, 5432);
                launchIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);
                launchIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            } else {
                // With externalHandling on, every other scheme either stays in the WebView when
                // isWebUrl says so, or is converted by IntentFactory.toExternalUri and
                // opened outside the app.
                if(externalHandling) {
                    Uri processedUri = null;
                    String processedUrlString = null;
                    try {
                        if(UrlChecker.isWebUrl(uri)) {
                            lastUrl = urlString;
                            return false;
                        }
                        processedUri = IntentFactory.toExternalUri(uri);
                        processedUrlString = processedUri.toString();

                        try {
                            // A missing handler is caught here so it shows its own toast and still
                            // returns true, while the outer catch covers the check and the
                            // conversion.
                            IntentHelper.openUrl(view.getContext(), processedUrlString);
                        } catch (android.content.ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = processedUrlString;
                        return true;
                    } catch (Exception e) {
                        // Fall through to the error toast below
                    }

                    // After a failure the toast names the original URI if it belongs in the
                    // WebView, the converted URI if conversion had finished, and the original
                    // otherwise.
                    if(UrlChecker.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    } else if(processedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(processedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = processedUrlString;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    }
                    return true;
                }
            }

            // This exact asset URL always loads in the WebView and leaves lastUrl unchanged.
            if("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if("about:blank".equalsIgnoreCase(urlString)) {
                // An about:blank navigation replays lastUrl. A lastUrl with one of the schemes
                // listed below, such as "tel:123", is routed again through handleUrlLoading and
                // reopens the dialer. Any other lastUrl is loaded directly in the WebView.
                final Uri lastTarget = Uri.parse(lastUrl);
                boolean shouldHandle = false;
                if(lastTarget != null) {
                    final String lastScheme = lastTarget.getScheme();
                    shouldHandle = ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
                }

                if(shouldHandle) {
                    handleUrlLoading(view, lastTarget);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            } else {
                // Ordinary URLs load in the WebView and become the replay target.
                lastUrl = urlString;
            }
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }
    }

    /**
     * Set in onPageStarted and cleared in onPageFinished.
     */
    private boolean loading = false;
    /**
     * Does nothing until the menu exists; onCreateOptionsMenu calls it again if a load is under
     * way.
     */
    protected final void startRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * WebChromeClient that grows the database quota and answers geolocation prompts, asking for
     * runtime permission when needed.
     */
    final class ChromeHandler extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Always grants twice the estimated size, whatever the current quota: an estimate of 5
            // MB yields 10 MB.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if(geolocationEnabled) {
                // Both the fine and the coarse permission must already be held to allow the prompt
                // without asking.
                if(ContextCompat.checkSelfPermission(Html122655.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html122655.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Ask permission...
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;

                    // With no rationale suggested for either permission, the request goes out
                    // directly; otherwise an explanation dialog comes first.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(Html122655.this, android.Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html122655.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html122655.this, locationPermissions, 1);
                    } else {
                        // Display an explanation, then request permission...
                        android.content.DialogInterface.OnClickListener actionHandler = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int result) {
                                // OK asks for the permissions, and onRequestPermissionsResult then
                                // answers the page; Cancel denies at once; any other button does
                                // nothing.
                                boolean allowed = false;
                                switch (result) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122655.this, locationPermissions, 1);
                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;

                                    default:
                                        return;
                                }
                                pendingLocationCallback.invoke(pendingLocationOrigin, allowed, false);
                            }
                        };

                        final String message = getString(R.string.location_permission_request);

                        AlertDialog.Builder builder = new AlertDialog.Builder(Html122655.this).setMessage(message).setPositiveButton(android.R.string.ok, actionHandler).setNegativeButton(android.R.string.cancel, actionHandler);
                        // Dismissing the dialog with Back or an outside touch denies the page
                        // location.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        });
                        builder.create().show();
                    }
                }
            } else {
                // With geolocation off, every origin is refused and the answer is not remembered.
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history before it leaves the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(webView != null && webView.canGoBack()) {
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

    /**
     * Called to set up menu contents
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // refreshItem is cached so page callbacks can animate it; a load already running when the
        // menu is built starts the animation now.
        refreshItem = menu.findItem(R.id.refresh);
        if(loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if(webView != null) {
                    // Loading currentUrl rather than reload() fetches the failed page again after
                    // an error left about:blank showing; reload() is used only before any page has
                    // started.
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

    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume; the resumed flag keeps the
        // error dialog from opening while paused.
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
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Calls the public no-argument WebView method with this name; a missing method or any failure
     * inside it is ignored, and a null webView is skipped.
     */
    private void invokeWebViewMethod(String methodName) {
        if(webView != null) {
            try {
                java.lang.reflect.Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // No such method - ignore it
            } catch (IllegalAccessException e) {
                // Illegal access - ignore it
            } catch (InvocationTargetException e) {
                // Error inside the invoked method - ignore it
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }
}
