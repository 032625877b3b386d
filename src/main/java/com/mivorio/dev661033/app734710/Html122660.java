/*
 * Shows a bundled HTML archive in a WebView inside a toolbar activity with a refresh menu item and
 * an ad slot. onCreate configures the WebView and picks the first page: an in-archive page named
 * by the launching intent, then saved state, then the configured start URL. It also installs two
 * clients. ArchiveWebViewClient tracks currentUrl and the loading flag, sends special schemes to
 * other apps, and replaces failed main-page loads with a blank page and a retry dialog.
 * ArchiveChromeClient answers storage quota and geolocation prompts, parking a pending geolocation
 * answer in geoCallback and geoOrigin until onRequestPermissionsResult delivers it. The lifecycle
 * methods pause and resume the WebView and cookie syncing and keep the resumed flag that gates the
 * error dialog.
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
import java.util.List;

public class Html122660 extends MivorioActivity {
    WebView webView;
    int initialIndex = -1;
    private int currentIndex = -1;
    /**
     * When true, handleUrl opens ordinary links outside the app and sms links skip their own
     * route; nothing in this class sets it, so links stay in the WebView.
     */
    private boolean useExternalHandler = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * created mid-load still shows the loading state.
     */
    private boolean loading = false;
    /**
     * Last non-blank URL reported to onPageStarted. Refresh and the dialog's Retry reload it, and
     * showOfflineDialog reacts only to errors for this URL, so a failing image or script raises no
     * dialog.
     */
    private String currentUrl;
    /**
     * Null until onCreateOptionsMenu runs, which is why every use checks it first.
     */
    MenuItem refreshItem;
    /**
     * True only between onResume and onPause; showOfflineDialog skips its dialog while it is
     * false.
     */
    private boolean resumed;

    /**
     * False here, so onCreate leaves WebView geolocation off and ArchiveChromeClient denies every
     * location prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for five zoom and viewport settings in onCreate, so they always change together.
     */
    private boolean zoomEnabled = true;
    /**
     * Both location permissions are requested together with request code 1, the only code
     * onRequestPermissionsResult handles itself.
     */
    private static String[] permissionNames = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    /**
     * Holds the WebView's geolocation answer while a permission request or rationale dialog waits
     * for the user; onRequestPermissionsResult answers it and resets both fields to null.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Static, so one helper serves every instance of this activity.
     */
    private static ActivityHelper reachabilityChecker = new ActivityHelper();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122660_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        setToolbarTitle(R.string.Html122660_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new ArchiveWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage for pages is placed under this app's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On Lollipop and later, secure pages may load insecure content in compatibility mode, and
        // third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
		// Pinch zoom follows zoomEnabled, while the on-screen zoom buttons always stay hidden;
		// overview mode and a wide viewport let pages zoom out to fit the screen width.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can view the URL with its MIME type; when no such
        // app exists, the URL is opened externally instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // No app available to open this file, so hand the URL off instead
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, so the check below tests for null
        // as well as the empty string.
        String urlOverride = "";
        Intent intent = getIntent();
        if (intent != null)
            urlOverride = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        if (urlOverride != null && !urlOverride.equals("")
                && isInsideArchive("file:///android_asset/Html122660" + urlOverride)) {
            webView.loadUrl("file:///android_asset/Html122660" + urlOverride);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html122660_webview_content));
        }

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history goes into outState so that onCreate can restore it when no
        // override page is given.
        if (webView != null)
            webView.saveState(outState);
    }

    // Checks that a page URL points into this archive's asset folder
    private static boolean isInsideArchive(String url) {
        // The URL must have the file scheme, no authority, and a path that starts
        // android_asset/Html122660. getPathSegments returns decoded segments, so an encoded %2F or
        // %5C shows up as a separator inside a segment and is rejected, as are "." and "..".
        Uri uri = Uri.parse(url);
        if (!"file".equals(uri.getScheme()))
            return false;
        String authority = uri.getAuthority();
        if (authority != null && !authority.equals(""))
            return false;
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !"android_asset".equals(segments.get(0)) || !"Html122660".equals(segments.get(1)))
            return false;
        for (String segment : segments) {
            if ("..".equals(segment) || ".".equals(segment) || segment.contains("/") || segment.contains("\\"))
                return false;
        }
        return true;
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending callback and origin is answered here; every other
		// result goes to the superclass unchanged.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
        }

        // The answer is a grant only if at least one result came back and every result is granted;
        // an empty array, as from an interrupted request, counts as a denial.
        boolean granted = false;
        if (grantResults.length > 0) {
            granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED)
                    granted = false;
            }
        }
        // The third argument false means the WebView does not remember the decision and will ask
        // again next time; clearing both fields ends the pending state.
        geoCallback.invoke(geoOrigin, granted, false);
        geoCallback = null;
        geoOrigin = null;
	}

    final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Last URL that handleUrl routed or launched; when the WebView later navigates to
         * about:blank, this URL is replayed.
         */
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // A WebView whose renderer is gone cannot be used again, so it is destroyed and the
            // field nulled; the null checks in refresh and invokeWebViewMethod then skip it.
            // Returning true keeps the app process alive.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true; // Returning true means that we handled it
        }

        private void showOfflineDialog(final WebView view, String failingUrl) {
            // Errors for anything other than the current page are ignored. The failed page is then
            // swapped for about:blank, and onPageFinished clears the history once that blank page
            // finishes.
            if (currentUrl == null || !currentUrl.equals(failingUrl))
                return;

            view.loadUrl("about:blank");
            // The blank page is still loaded, but no dialog is built once the activity is paused
            // or finishing.
            if (!resumed || isFinishing())
                return;

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122660.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // currentUrl still holds the failing URL because onPageStarted ignores
                    // about:blank, so Retry loads the page that failed.
                    if (currentUrl != null) {
                        view.loadUrl(currentUrl);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        public void onLoadResource(WebView view, String url) {
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The blank error page must not overwrite currentUrl, or Retry and refresh would
            // reload the blank page.
            if (!url.equals("about:blank"))
                currentUrl = url;
            // Show the loading state on the refresh item
            loading = true;
            refreshLoadingState();

        }

        public void onPageFinished(WebView view, String url) {
            loading = false;

            // Clear the loading state on the refresh item
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies set by the finished page are flushed to storage.
            CookieSyncManager.getInstance().sync();
            // Clearing history once the blank error page finishes means Back cannot walk through
            // it into the failed load.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL never reaches handleUrl; it is stored in lastUrl and the load is
            // cancelled by returning true.
            if (url != null && !url.equals(""))
                return handleUrl(view, Uri.parse(url));

            lastUrl = url;
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Returns true if an activity started. On any exception it shows the errorId toast, unless
         * errorId is 0. The callers in handleUrl ignore this result and return true anyway, so the
         * WebView never loads these schemes itself.
         */
        private boolean launchIntent(String action, Uri uri, int errorId) {
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception e) {
                if (errorId != 0)
                    Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Like launchIntent, but the intent comes from IntentHelper.createIntent with the scheme,
         * and every failure shows the generic no-app toast.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent i = IntentHelper.createIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Returning true stops the WebView from loading the URI; returning false lets it load. The
         * checks run in a fixed order: the external check, then the scheme table, then
         * external-handler mode, then internal and blank pages. The local currentUrl shadows the
         * activity field, which this method never changes.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String currentUrl = uri.toString();

            // URIs that UrlChecker marks as external always leave the app; a failed open only
            // produces a toast, and the WebView still never loads them.
            if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122660.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            }

            // Each known scheme is converted by IntentFactory and launched as an intent. True is
            // returned even when no app was found, so the WebView does not show an unknown-scheme
            // error page.
            if ("tel".equals(scheme)) {
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // In this mode, blocked URIs are returned as false so the WebView loads them itself.
            // Every other URI is converted to a fallback URI and opened outside the app.
            if (useExternalHandler) {
                String fallbackUrl = null;
                Uri fallbackUri = null;
                try {
                    if (UrlChecker.isWebUrl(uri)) {
                        lastUrl = currentUrl;
                        return false;
                    }

                    fallbackUri = IntentFactory.toExternalUri(uri);
                    fallbackUrl = fallbackUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), fallbackUrl);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fallbackUrl;
                    return true;
                } catch (Exception ex) {
                    // The toast names the most specific URI available: the sanitized original if
                    // it is blocked, the fallback if one was built, and otherwise the original.
                    // True is still returned in every case.
                    if (UrlChecker.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = currentUrl;
                    } else if (fallbackUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = fallbackUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = currentUrl;
                    }
                    return true;
                }
            }

            if ("file:///android_asset/webkit/".equals(currentUrl)) {
                // Ignore browser internal navigation
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(currentUrl)) {
                // If the last URL was one of the helpers, route it through again.  Otherwise, load the URL again.
                Uri parsedLastUri = Uri.parse(lastUrl);
                boolean routed = false;
                if (parsedLastUri != null) {
                    String lastScheme = parsedLastUri.getScheme();
                    if ("mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme)) {
                        routed = true;
                    }
                }

                if (routed)
                    handleUrl(view, parsedLastUri);
                else
                    view.loadUrl(lastUrl);

                return true;
            }

            // Everything else loads inside the WebView and is remembered as the URL to replay
            // after a blank navigation.
            lastUrl = currentUrl;
            return false;
        }
    }

    final class ArchiveChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The database may grow to twice the estimated size; an estimate of 5 MB grants a 10
            // MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The callback is answered at once and never stored, so onRequestPermissionsResult
            // finds nothing pending.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both fine and coarse location must already be granted before the page gets location
            // without a prompt.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html122660.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(Html122660.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // The callback is stored before any request starts so that onRequestPermissionsResult
            // can answer it later.
            geoCallback = callback;
            geoOrigin = origin;

            // When the system says a rationale is due, a dialog explains the request first. Its
            // positive button requests the permissions, and its negative button or a cancel denies
            // the page. Otherwise the permissions are requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html122660.this, Manifest.permission.ACCESS_FINE_LOCATION)
                || ActivityCompat.shouldShowRequestPermissionRationale(Html122660.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                String prompt = getString(R.string.location_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(Html122660.this, permissionNames, 1);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };
                android.support.v7.app.AlertDialog.Builder prompter = new android.support.v7.app.AlertDialog.Builder(Html122660.this)
                        .setMessage(prompt)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener);
                prompter.create().show();
            } else {
                // Request both location permissions together
                ActivityCompat.requestPermissions(Html122660.this, permissionNames, 1);
            }
        }
    }

    /**
     * Puts the refresh item into its loading display; before the menu exists this does nothing,
     * and onCreateOptionsMenu calls it again later.
     */
    protected final void refreshLoadingState() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Go back in the WebView's history when the Back key is pressed and possible
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            // Back steps through the WebView's page history before it falls through to the
            // activity's own handling.
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        // A page that started loading before the menu was created still gets the loading display.
        if (loading)
            refreshLoadingState();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here. Loading currentUrl rather than calling reload
        // retries the failed page after an error, because the WebView itself is showing
        // about:blank at that point.
        if (item.getItemId() != R.id.refresh)
            return super.onOptionsItemSelected(item);

        if (webView != null) {
            if (currentUrl != null)
                webView.loadUrl(currentUrl);
            else
                webView.reload();
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused, cookie syncing stops, and resumed turns false so error dialogs
        // are suppressed until onResume.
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
        // Mirrors onPause: the WebView resumes, cookie syncing restarts, and error dialogs are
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

        // Loads an ad into the same container that onCreate filled.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    // Calls a no-argument WebView method by reflection, ignoring failures
    private void invokeWebViewMethod(String name) {
        // getMethod finds public methods only. A missing method or a failed call is ignored, so
        // the lifecycle step is skipped silently; after a renderer crash nulls webView, nothing is
        // called.
        if (webView != null) {
            final Method method;
            try {
                method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
}
