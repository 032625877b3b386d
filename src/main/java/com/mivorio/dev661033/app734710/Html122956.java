/*
 * Shows pages packaged in the app's assets inside a WebView, and sends link taps either into that
 * view or out to other apps. onCreate sets up the view and attaches a ChromeClient, which handles
 * storage quotas and location prompts, and a PageClient, which handles loading state, load errors
 * and URL routing. It then picks the first page from an intent extra, from saved state or from a
 * string resource. PageClient callbacks write the shared fields currentUrl, loading and resumed,
 * and the refresh menu, the retry dialog and the lifecycle methods read them. A location prompt
 * keeps the WebView callback in geoCallback and geoOrigin until a dialog button or
 * onRequestPermissionsResult answers it.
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
import java.lang.reflect.Method;

/**
 * Its toolbar title and its analytics title both come from the same string resource, and every
 * page it shows is hosted in the single WebView found in onCreate.
 */
public class Html122956 extends MivorioActivity {

    /**
     * One resolver is shared by all instances; isParentReachable passes it this activity and the
     * key "material".
     */
    private static MivorioActivity.ActivityHelper parentResolver = new MivorioActivity.ActivityHelper();

    WebView webView;
    MenuItem refreshItem;
    /**
     * The last URL a page started loading, excluding about:blank. It is null until the first
     * onPageStarted. reportLoadError uses it to pick out main-page failures, and the Retry button
     * and the refresh item reload it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause. The connection error dialog is shown only while it is
     * true.
     */
    private boolean resumed;
    /**
     * The location request waiting for an answer. It is set when a system permission request or a
     * rationale dialog is pending, and cleared after onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    int defaultIndex = -1;

    private int selectedIndex = -1;
    /**
     * Never reassigned in this class, so it stays false. While it is false, sms links open through
     * launchIntentForScheme and the external-only branch of handleUrl never runs.
     */
    private boolean externalSchemesOnly = false;
    /**
     * True from onPageStarted to onPageFinished. onCreateOptionsMenu reads it so that a menu built
     * during a load still shows the loading state.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and the prompt handler. Because it
     * stays false, every location request from a page is refused at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Read only in onCreate. It turns built-in zoom, zoom support, overview mode and wide viewport
     * on or off together.
     */
    private boolean zoomEnabled = true;

    /**
     * Request code that links requestPermissions calls to the matching branch in
     * onRequestPermissionsResult.
     */
    private final static int LOCATION_REQUEST = 1;


    /**
     * Answers page requests for storage quota and location. The location path may hand its answer
     * off to a dialog or to the permission system.
     */
    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimated, so an estimate of 5 MB gives a 10 MB
            // quota. The current and total-used figures are ignored.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            // Answers come from one of three places: directly when location is off or both
            // permissions are already held, from the rationale dialog's cancel paths, or from
            // onRequestPermissionsResult after a system request.
            if (geolocationEnabled) {
                // Use the runtime permission model
                if (ContextCompat.checkSelfPermission(Html122956.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html122956.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Already got the needed permissions
                    callback.invoke(origin, true, false);
                } else {
                    // Save the callback details to return a status later
                    geoCallback = callback;
                    // Kept in fields because the answer arrives later. A second prompt that comes
                    // before the first is answered overwrites these fields.
                    geoOrigin = origin;

                    // Ask for the permission
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html122956.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html122956.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The grant result comes back through
                                        // onRequestPermissionsResult with LOCATION_REQUEST, which
                                        // then invokes the stored callback.
                                        ActivityCompat.requestPermissions(Html122956.this, locationPermissions, LOCATION_REQUEST);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog without pressing a button still answers the page
                        // with a refusal, the same as Cancel.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Html122956.this);
                        alertBuilder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        // When no rationale is needed, the system dialog is shown straight away.
                        // Its result arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html122956.this, locationPermissions, LOCATION_REQUEST);
                    }
                }
            } else {
                // Not allowed at the configuration level
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Tracks loading state, turns main-page failures into a retry dialog, and decides in handleUrl
     * whether a link loads in the view or goes to another app.
     */
    final class PageClient extends WebViewClient {
        /**
         * The last link handleUrl or the intent helpers dealt with. The about:blank branch of
         * handleUrl reads it to decide what to send or load again. It starts as an empty string.
         */
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Discard webView, and remove it from memory
            if (webView != null) {
                // The renderer behind this view is gone, so the view is destroyed and the field
                // cleared. Returning true tells the WebView framework the app has handled the loss
                // and should not be ended.
                webView.destroy();
                webView = null;
            }

            // Tell Android that we handled it
            return true;
        }

        /**
         * Acts only when the failing URL equals currentUrl, so failed images or scripts with other
         * URLs are ignored. Loading about:blank replaces the built-in error page. Because
         * onPageStarted never stores about:blank, currentUrl still names the failed page when
         * Retry runs.
         */
        private void reportLoadError(final WebView view, String url) {
            // Make sure this is for our current page
            if (currentUrl != null && currentUrl.equals(url)) {
                // Set a blank page to prevent the normal error page
                view.loadUrl("about:blank");

                // Only show the prompt if we're resumed
                if (resumed && !isFinishing()) {
                    // The dialog is built only while the activity is resumed and not finishing.
                    // Otherwise the failure leaves just the blank page.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html122956.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            if (currentUrl != null) {
                                // Loads currentUrl, which still names the failed page because
                                // about:blank is never stored there.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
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

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Remember current URL
            if (!url.equals("about:blank")) {
                // Skipping about:blank keeps the failed page in currentUrl after reportLoadError
                // blanks the view.
                currentUrl = url;
            }

            // Page is now loading
            loading = true;

            // Update the refresh menu item
            refreshMenuItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Page is done loading
            loading = false;

            // Update the refresh menu item
            if (refreshItem != null) {
                // Runs only after onCreateOptionsMenu has stored the item; before that refreshItem
                // is null.
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Sync in-memory cookies to cookie manager
            CookieSyncManager.getInstance().sync();

            // Drop the blank page to prevent re-visiting
            if (url.equals("about:blank")) {
                // Clears the back history once the blank error page has loaded, so Back cannot
                // return to that empty page.
                view.clearHistory();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Callback used by older platform versions. Both overloads share reportLoadError, so
            // the behaviour is the same on every version.
            reportLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N) @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request URL is compared against currentUrl inside reportLoadError, which ignores
            // failures from anything other than the main page.
            reportLoadError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL skips handleUrl, is recorded in lastUrl and is consumed;
            // returning true stops the WebView from loading it.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            }
            lastUrl = url;
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N) @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload. It goes straight to handleUrl without the empty-URL check the older
            // overload makes.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Records the target in lastUrl before trying, so a later about:blank request can send
         * this link round again. On any exception it returns false and shows the given message; a
         * resource id of 0 means no toast.
         */
        private boolean launchIntent(String action, Uri uri, int failMessageResource) {
            // View requested URI
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true; // Intent launched successfully
            } catch (Exception ex) {
                if (failMessageResource != 0) {
                    Toast.makeText(getApplicationContext(), failMessageResource, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Builds the intent with IntentHelper.createIntent, passing the original scheme so sms
         * and smsto links both work. On failure it always shows the no-app message.
         */
        private boolean launchIntentForScheme(Uri uri, String scheme) {
            // View requested URI
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true; // Intent launched successfully
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the link is dealt with here and the WebView must not load it, and
         * false to let the WebView load it. Checks run in a fixed order: app links, then the tel,
         * sms, mailto, geo, market and vnd.youtube schemes, then external-only mode, the webkit
         * asset URL, about:blank, and finally ordinary loads. The scheme branches return true even
         * when no app could be launched.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UrlChecker.isAppLink(uri)) {
                // Open the link in its app
                if (!IntentHelper.openAppLink(Html122956.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The number is taken out with UrlChecker.getPhoneNumber and then passed through
                // IntentFactory.prepareUri. ACTION_DIAL opens the dialer with the number filled in
                // and does not place the call.
                Uri telUri = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432);
                // Attempt to dial the phone number requested, if available
                launchIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            } else if (!externalSchemesOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);

                launchIntentForScheme(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // The remaining scheme branches follow one pattern: prepare the URI, launch it
                // with ACTION_VIEW and a message chosen for that scheme, then consume the link.
                Uri mailUri = IntentFactory.prepareUri(uri, 5418);

                launchIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.prepareUri(uri, 5418);

                launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri marketUri = IntentFactory.prepareUri(uri, 5432);

                launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri vndUri = IntentFactory.prepareUri(uri, 5383);

                launchIntent(Intent.ACTION_VIEW, vndUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (externalSchemesOnly) {
                String intentUrl = null;
                Uri intentUri = null;
                try {
                    // Internal links stay in the webview
                    if (UrlChecker.isWebUrl(uri)) {
                        lastUrl = url;
                        // Internal links are recorded and returned as false, so the WebView loads
                        // them itself.
                        return false;
                    }

                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();

                    try {
                        // Only ActivityNotFoundException is caught here. Any other failure from
                        // openUrl or toExternalUri goes to the outer catch, which picks the
                        // URL shown in the failure message.
                        IntentHelper.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                } catch (Exception ex) {
                    // Error
                    if (UrlChecker.isWebUrl(uri)) {
                        // Show failure message
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT).show();
                        // Save the current URL
                        lastUrl = url;
                    } else if (intentUri != null) {
                        // Show failure message
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(intentUri)),
                                Toast.LENGTH_SHORT).show();
                        // Save the intent URL
                        lastUrl = intentUrl;
                    } else {
                        // Show failure message
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)),
                                Toast.LENGTH_SHORT).show();
                        // Save the current URL
                        lastUrl = url;
                    }
                }
                // Managed to handle the click
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
                // This exact asset URL is always left to the WebView and is not recorded in
                // lastUrl.
                return false;
            }

            // about:blank was loaded, e.g. as a result of an error
            else if ("about:blank".equalsIgnoreCase(url)) {
                // Check if we can re-load the URL we came from
                Uri previous = Uri.parse(lastUrl);

                // Check if we were handling an external link
                boolean external = false;
                // For example, after a tel link lastUrl holds the prepared tel URI. When
                // about:blank is then requested, that URI goes back through handleUrl and opens
                // the dialer again instead of loading a blank page.
                if (previous != null) {
                    String previousScheme = previous.getScheme();
                    // Each check ORs into the flag, so any one of the listed schemes marks the
                    // previous link as external.
                    external |= "mivorio".equals(previousScheme);
                    external |= "tel".equals(previousScheme);
                    external |= "mailto".equals(previousScheme);
                    external |= "geo".equals(previousScheme);
                    external |= "market".equals(previousScheme);
                    external |= "vnd.youtube".equals(previousScheme);
                    external |= "sms".equals(previousScheme) || "smsto".equals(previousScheme);
                }

                // Send the Uri back round the handling chain if an external
                if (external) {
                    // The previous URI has one of the listed schemes, so the second pass takes
                    // that scheme's branch.
                    handleUrl(view, previous);
                } else {
                    // Otherwise the previous URL is loaded in the view in place of the blank page.
                    view.loadUrl(lastUrl);
                }

                // Intercepted the loading of about:blank
                return true;
            }

            // Save the current URL
            lastUrl = url;

            // Ordinary links are recorded and left to the WebView.
            return false;
        }
    }

    /**
     * Called from onPageStarted and onCreateOptionsMenu. It does nothing until the menu has been
     * created.
     */
    protected final void refreshMenuItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Both location permissions are requested together, matching the two checks in the prompt
     * handler. onRequestPermissionsResult needs every one of them granted.
     */
    static private String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * The result comes from the shared resolver, called with this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable() { return parentResolver.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // Always false: this screen is never treated as a detail screen.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Always true, so this screen is always shown with a toolbar.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122956_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Order matters. The cookie sync manager must exist before the page clients call sync, and the
     * clients and settings are set before any page is loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122956_activity_title);

        // Set-up the cookie sync manager
        CookieSyncManager.createInstance(this);

        // Find the webview
        webView = (WebView) findViewById(R.id.webView1);

        // Add clients for web browser capabilities
        webView.setWebChromeClient(new ChromeClient());
        // Geolocation in the view is switched on only when the configuration flag allows it; the
        // prompt handler checks the same flag.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        // PageClient is attached before the first loadUrl, so the starting page already passes
        // through its callbacks.
        webView.setWebViewClient(new PageClient());

        // Set custom options on the webview
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web database files go in the app's private databases folder, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        // DOM Storage
        webView.getSettings().setDomStorageEnabled(true);

        // Deal with insecure/mixed content support for >= Android L
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, mixed HTTP and HTTPS content is allowed in compatibility mode and
            // third-party cookies are accepted for this view.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin support
        if (Build.VERSION.SDK_INT > 7) {
            // The plugin setting is applied only above SDK 7.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Deal with zoom capability
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons are always hidden. When zoomEnabled is true, pinch zoom still
        // works through the built-in controls.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        // When zoomEnabled is true, pages are laid out at their own viewport width and start
        // zoomed out to fit. When it is false, both settings are turned off.
        if (zoomEnabled) {
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
        } else {
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setUseWideViewPort(false);
        }

        // Set-up download support
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // A download is handed to any app that handles its URL and MIME type. If none
                // does, IntentHelper.openUrl opens the plain URL instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // No app handles the download, fall back to opening the URL directly
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });



        // See if we've been launched with a default page
        String launchPage = "";

        Intent intent = getIntent();
        if (intent != null) {
            // The extra may be absent, which leaves launchPage null; the check below covers both
            // null and empty.
            launchPage = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }

        // Check if we have been navigated from a link
        if (launchPage != null && !launchPage.equals("") && isWithinArchive(launchPage)) {
            launchPage = "file:///android_asset/Html122956" + launchPage;
            webView.loadUrl(launchPage);
        } else if (savedInstanceState != null) {
            // Restore the last view from the instance saved data
            webView.restoreState(savedInstanceState);
        } else {
            // Used on a fresh start with no usable extra. A launch page takes priority over saved
            // state, and saved state takes priority over this default.
            webView.loadUrl(getString(R.string.Html122956_webview_content));
        }

        // Display the ad banner if configured
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the state of the web view if we have one
        if (webView != null) {
            // Saves the WebView's back history and current page into the bundle; onCreate later
            // restores them when no launch page is given.
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers only a location request that is still waiting. Other request codes, or a
        // location result with nothing pending, go to the superclass.
        if (requestCode == LOCATION_REQUEST && geoCallback != null && geoOrigin != null) {
            boolean allowed = true;

            // Every entry must be granted. For example, [GRANTED, DENIED] gives false. An empty
            // result array, which happens when the request is interrupted, also counts as refused.
            if (grantResults.length > 0) {
                for(int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            } else {
                allowed = false;
            }

            // Invoke the callback with the permission status
            geoCallback.invoke(geoOrigin, allowed, false);

            // Invalidate for GC
            geoCallback = null;
            // Clearing both fields means a repeated result cannot invoke the same callback a
            // second time.
            geoOrigin = null;
        } else {
            // Handle the other runtime permissions at the application level
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first moves through the WebView history. Only when there is no earlier page does
        // the key go to the superclass.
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

        // Store the refresh item for later use
        refreshItem = menu.findItem(R.id.refresh);

        // Update the refresh item if loading a page
        if (loading && refreshItem != null) {
            // Brings the new menu item into line with a page load that started before the menu
            // existed.
            refreshMenuItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // Reloads currentUrl when one is known, which reloads the real page even while the
            // view is showing the blank error page. Otherwise it falls back to a plain reload.
            case R.id.refresh:
                if (webView != null) {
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

    @Override
    public void onPause() {
        super.onPause();

        // Pause the webview
        invokeWebViewMethod("onPause");
        // Pauses the WebView and cookie syncing together. Clearing resumed afterwards stops the
        // error dialog from appearing while the screen is in the background.
        CookieSyncManager.getInstance().stopSync();

        // Remember we're not visible to display dialogs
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

        // Resume the webview
        invokeWebViewMethod("onResume");
        // Mirrors onPause: resumes the view and cookie syncing, and allows error dialogs again.
        CookieSyncManager.getInstance().startSync();

        // Remember we're visible to display dialogs
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the same content banner into the same layout as onCreate.
        super.onDelayedAdLoad();

        // Trigger the ads for this page
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Decodes the path first, so an encoded ".." is caught as well. It splits on both / and \ and
     * rejects any segment that is exactly "..". For example, "%2E%2E/x" decodes to "../x" and
     * returns false, while "/a/b.html" returns true.
     */
    private static boolean isWithinArchive(String page) {
        String path = Uri.decode(page);
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up a public method of WebView with no arguments by name and calls it on the current
     * view. Lookup and call failures are caught and ignored so the lifecycle carries on. Nothing
     * happens when webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException ex) {
            } catch (IllegalAccessException ex) {
            } catch (InvocationTargetException ex) {
            }
        }
    }
}
