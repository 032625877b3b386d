/*
 * Shows bundled HTML pages in a WebView with a refresh menu item, an ad area, and runtime location
 * permission support. onCreate configures the WebView and picks the first page. It loads a page
 * named by an intent extra if that page lies in the asset folder; otherwise it restores saved
 * history or loads a default page from a string resource. WebClient routes every navigation:
 * special schemes and app links go to other apps, and the remaining URLs load in place.
 * ChromeClient answers geolocation prompts and can park the WebView callback in geoCallback and
 * geoOrigin until onRequestPermissionsResult supplies the user's answer. Both clients share
 * currentUrl, loading, resumed and refreshItem with the activity.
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

import java.io.File;
import java.lang.reflect.InvocationTargetException;

public class Html122935 extends MivorioActivity {
    /**
     * Both entries are requested together under request code 1, and the geolocation prompt treats
     * location as available only when both are granted.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * One helper is shared by every instance and is used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper checker = new MivorioActivity.ActivityHelper();
    int lastState = -1;
    private int pendingState = -1;
    WebView webView;
    /**
     * Picks the link policy in handleUrl. While false, sms links go to another app and other web
     * links load here. While true, web links load here and every other link is converted and
     * opened outside.
     */
    private boolean openInApp = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it so that a
     * menu built mid-load still shows the refresh state.
     */
    private boolean loading = false;
    /**
     * The last URL other than about:blank whose load started. Refresh reloads it, and
     * showLoadError reacts only to failures of this URL.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause, so the error dialog is never built for an activity
     * in the background.
     */
    private boolean resumed;
    /**
     * Starts false. While false, onCreate leaves the WebView geolocation setting alone and the
     * prompt handler denies every origin.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * The pending WebView geolocation request, held while the system permission dialog or the
     * rationale dialog is open. Both fields must be non-null for a code-1 result to be applied.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Null until onCreateOptionsMenu runs, so every caller checks it before use.
     */
    MenuItem refreshItem;

    @Override
    protected boolean isParentReachable() {
        return checker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Html122935_activity_title);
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The layout must provide the ids webView1 and contentAdLayout, which onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The cookie sync manager is created right after this because onResume, onPause and
        // onPageFinished all call getInstance on it.
        setToolbarTitle(R.string.Html122935_activity_title);
        // Create cookie sync manager
        CookieSyncManager.createInstance(this);

        // Set up the web view
        this.webView = (WebView)this.findViewById(R.id.webView1);
        // Both clients are installed before any load, so the first page already passes through
        // WebClient's URL routing.
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled)
        {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new WebClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookies exist only from API 21, so older releases
        // skip these calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // The four zoom settings all follow zoomEnabled, while the on-screen zoom buttons stay
        // hidden even when pinch zoom is on.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // A download is handed to whatever app handles its URL and MIME type. If none matches,
        // IntentHelper.openUrl gets the bare URL instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    Html122935.this.startActivity(intent);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    IntentHelper.openUrl(Html122935.this.webView.getContext(), url);
                }
            }
        });

        // Load the requested page or restore the previous state
        String file = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            file = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        // A missing intent and a missing or empty extra are treated alike. A saved bundle then
        // restores the back/forward history, and a first launch loads the default page.
        if ((file == null) || file.equals("")) {
            if (bundle != null) {
                this.webView.restoreState(bundle);
            } else {
                this.webView.loadUrl(this.getString(R.string.Html122935_webview_content));
            }
        } else {
            // The prefix is joined with no separator, so the extra must bring its own leading
            // slash to name a file inside the folder.
            file = "file:///android_asset/Html122935" + file;
            // A path that climbs out, such as "/../other.html", normalizes to
            // "/android_asset/other.html" and fails the check, so the default page loads instead.
            if (isInAssetFolder(file)) {
                this.webView.loadUrl(file);
            } else {
                this.webView.loadUrl(this.getString(R.string.Html122935_webview_content));
            }
        }

        // Load ads
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Checks where a URL really points after resolving "." and "..". Backslashes become forward
     * slashes, File.toURI().normalize() collapses the segments, and the result must still start
     * with the asset prefix. For example, ".../Html122935/a/../b.html" normalizes to
     * "/android_asset/Html122935/b.html" and passes. A URL without a path returns false.
     */
    private static boolean isInAssetFolder(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        String normalized = new File(path.replace('\\', '/')).toURI().normalize().getPath();
        return normalized != null && normalized.startsWith("/android_asset/Html122935");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView can be null after onRenderProcessGone. The saved history is what onCreate later
        // passes to restoreState.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending geolocation callback is handled here. Every other
        // result goes to the superclass.
        if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null)) {
            boolean granted = false;

            // An empty result array, such as from an interrupted request, counts as denied.
            // Otherwise every entry must be granted: [GRANTED, DENIED] gives false.
            if (grantResults.length > 0) {
                granted = true;
                // Verify granted permissions
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            // The last argument, false, keeps WebView from remembering the answer, so the next
            // request prompts again.
            geoCallback.invoke(geoOrigin, granted, false);

            // Cleared so that a later code-1 result cannot be applied to a stale callback.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Does nothing until the menu exists. onCreateOptionsMenu calls it again if a load is already
     * running.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back first steps through WebView history, and the activity handles the key only when
        // there is nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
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
        this.refreshItem = menu.findItem(R.id.refresh);

        // A page can start loading before the menu is built, so the refresh indicator catches up
        // here.
        if (loading) {
            startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.refresh: {
                if (webView != null) {
                    // Loads currentUrl instead of calling reload() because, after an error, the
                    // WebView shows about:blank and reload would only reload that blank page.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView's own pause and resume are called by name. A missing method or a failure inside
        // it is ignored.
        this.invokeWebViewMethod("onPause");
        // Cookie syncing runs only while the activity is in the foreground and restarts in
        // onResume.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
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
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads into the same container and placement as onCreate.
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. Does nothing while
     * webView is null, and swallows lookup, access and invocation failures.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class
                    .getMethod(methodName)
                    .invoke(webView);
            } catch (NoSuchMethodException e) {
                // Do nothing
            } catch (IllegalAccessException e) {
                // Do nothing
            } catch (InvocationTargetException e) {
                // Do nothing
            }
        }
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimated 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // The origin is allowed at once only if both the fine and the coarse permission
                // are already granted.
                if ((PackageManager.PERMISSION_GRANTED == android.support.v4.content.ContextCompat.checkSelfPermission(Html122935.this, locationPermissions[0])) &&
                    (PackageManager.PERMISSION_GRANTED == android.support.v4.content.ContextCompat.checkSelfPermission(Html122935.this, locationPermissions[1]))) {
                    // The permissions were already granted
                    callback.invoke(origin, true, false);
                } else {
                    // We have to ask for permission
                    geoCallback = callback;
                    // Stored so that the dialog buttons or onRequestPermissionsResult can answer
                    // this request later.
                    geoOrigin = origin;
                    // Asks the system directly when neither permission needs a rationale.
                    // Otherwise a dialog with the location_permission_request text comes first.
                    if (
                        !ActivityCompat.shouldShowRequestPermissionRationale(Html122935.this, locationPermissions[0]) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Html122935.this, locationPermissions[1])) {
                        // We can ask the system for permission
                        ActivityCompat.requestPermissions(Html122935.this, locationPermissions, 1);
                    } else {
                        // We have to show a rationale first
                        String question = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons, so it switches on which.
                                // Positive asks the system, whose answer arrives in
                                // onRequestPermissionsResult, and negative denies at once.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122935.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        // Dismissing the rationale dialog without a button counts as a denial.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html122935.this)
                            .setMessage(question)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                    }
                }
            } else {
                // With geolocation off, every origin is denied and the answer is not retained.
                callback.invoke(origin, false, false);
            }
        }

    }

    final class WebClient extends WebViewClient {
        /**
         * The last link this client handled, whether it loaded here or went to another app. A
         * navigation to about:blank replays it.
         */
        String lastUrl = "";

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Handle error by cleaning up old WebView and returning true
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        private void showLoadError(final WebView view, String url) {
            // Only failures of the main page react here, so failed subresources with other URLs
            // are ignored. about:blank replaces the error page, and onPageStarted skips that URL,
            // so currentUrl still holds the failed page for Retry.
            if ((currentUrl != null) && currentUrl.equals(url)) {
                view.loadUrl("about:blank");

                // The dialog is built only while resumed and not finishing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122935.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            // Reads currentUrl when the button is pressed, so Retry reloads the
                            // most recent main page.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            // Don't record an about:blank url as the current page to load
            if (!url.equals("about:blank")) {
                // about:blank is skipped so that refresh and Retry keep pointing at the real page.
                currentUrl = url;
            }

            // Mark as loading and update state
            loading = true;
            // Shows the refresh state, or does nothing if the menu is not built yet.
            startRefreshing();
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Update state
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flush the cookie store
            CookieSyncManager.getInstance().sync();

            // Clear the webview history
            if (url.equals("about:blank")) {
                // Drops history after the blank error page, so canGoBack returns false and Back
                // leaves the activity instead of revisiting earlier pages.
                webView.clearHistory();
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older WebView releases report main-frame errors only through this overload, with the
            // failing URL as a string.
            showLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request URL is turned into a string so that showLoadError can compare it with
            // currentUrl.
            showLoadError(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is recorded and consumed, so the WebView never tries to load it.
            if ((url == null) || url.equals("")) {
                this.lastUrl = url;
                return true;
            } else {
                // Returns the result of handleUrl: true means the link was handled here, and false
                // lets the WebView load it.
                return handleUrl(webView, Uri.parse(url));
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // Newer releases pass a request object. Its URL takes the same route through
            // handleUrl.
            return handleUrl(webView, request.getUrl());
        }

        /**
         * Records the URI before trying, so a later about:blank can replay it. Any exception while
         * starting shows the toast with resource id i, unless i is 0, and returns false. Callers
         * ignore the result.
         */
        private boolean launchIntent(String intentName, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(intentName, uri);
                startActivity(intent);
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Works like launchIntent, but IntentHelper builds the intent from the scheme and failure
         * always shows the same toast.
         */
        private boolean launchSchemeIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Routing order matters. App links come first, then fixed schemes, then the openInApp
         * policy, then special in-place URLs, and finally a plain load. Because tel is checked
         * before openInApp, tel links always open the dialer.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links always go to another app. They are consumed even when launching fails, and
            // a toast then names the link.
            if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122935.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();

                return true;
            }

            if ("tel".equals(scheme)) {
                this.launchIntent("android.intent.action.DIAL", IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // With openInApp set, sms links skip this step and reach the openInApp branch below,
            // where they are converted like other links that are not web links.
            if (!openInApp && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.launchSchemeIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }

            // These scheme branches return true even when launching fails, so the WebView never
            // tries to load a URL it cannot render.
            if ("mailto".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            if (openInApp) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    // Web links still load in the WebView under this policy.
                    if (UrlChecker.isWebUrl(uri)) {
                        this.lastUrl = url;
                        return false;
                    }
                    // Any other link is converted and sent outside. ActivityNotFoundException gets
                    // a toast and still counts as handled. Any other exception falls through to
                    // the report below.
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(webView.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    // Fall through and report the failure below
                }

                // The failure toast names the clearest URI available: the web link itself, else
                // the converted URI if conversion succeeded, else the original.
                if (UrlChecker.isWebUrl(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                } else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = externalUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                }
                return true;
            }

            // This exact asset URL is allowed to load in place.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // Replays lastUrl. If its scheme is one of the listed ones, it goes back through
            // handleUrl; for example, "tel:123" opens the dialer again. Any other value is loaded
            // directly.
            if ("about:blank".equalsIgnoreCase(url)) {
                boolean knownScheme = false;
                uri = Uri.parse(lastUrl);
                if (uri != null) {
                    scheme = uri.getScheme();
                    knownScheme = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
                }
                if (knownScheme) {
                    handleUrl(webView, uri);
                } else {
                    webView.loadUrl(lastUrl);
                }
                return true;
            }

            // Any other URL is recorded and left to the WebView to load.
            lastUrl = url;
            return false;
        }
    }
}
