/*
 * Shows one WebView screen whose first content is chosen in this order: a bundled asset page named
 * by the launching intent, the saved WebView state, or a default URL from resources. onCreate
 * configures the WebView and installs two inner clients. ChromeViewClient answers geolocation
 * prompts and storage quota requests. PageViewClient tracks currentUrl and lastUrl, drives the
 * refresh menu item and routes non-web schemes to other apps. A geolocation prompt that needs the
 * runtime permission is parked in geoCallback and geoOrigin until onRequestPermissionsResult or
 * the rationale dialog answers it, and lifecycle methods forward pause and resume to the WebView
 * and start or stop cookie syncing.
 */
package com.mivorio.dev661033.app734710;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Html122649 extends MivorioActivity {

    int defaultIndex = -1;
    private int selectedIndex = -1;
    /**
     * When true, handleUrl hands ordinary web links to outside apps instead of loading them in
     * place, and sms/smsto links fall through to that hand-off too; with false, links load in the
     * WebView.
     */
    private boolean externalLinks = false;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
     * during a load still gets the loading state.
     */
    private boolean loading = false;
    /**
     * With false, onCreate leaves WebView geolocation off and ChromeViewClient denies every
     * prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Set to null in onRenderProcessGone, which is why later callers check it before use.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so code that touches it checks for null first.
     */
    MenuItem refreshItem;
    /**
     * Last page URL that started loading, other than about:blank; refresh and Retry reload it, and
     * showRetryDialog compares failing URLs against it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; showRetryDialog shows its dialog only while this is set.
     */
    private boolean resumed;

    /**
     * Both permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String [] LOCATION_PERMISSIONS = new String [] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    /**
     * Pending geolocation answer, set when a runtime permission request or rationale dialog is
     * started and cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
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
        return getString(R.string.Html122649_activity_title);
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
        setToolbarTitle(R.string.Html122649_activity_title);

        // CookieSyncManager.getInstance in onPause, onResume and onPageFinished requires this
        // instance to exist first.
        CookieSyncManager.createInstance(Html122649.this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeViewClient());

        // Geolocation in the WebView is only switched on when the flag is set; prompts are still
        // filtered again in ChromeViewClient.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web database files go under the app's own data folder, built from the package name.
        String databasePath = "/data/data/" + getPackageName() +"/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie settings exist only from API 21 on, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // The on-screen zoom buttons are always hidden, while pinch zoom follows zoomEnabled.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to another app with the server's MIME type; if no activity accepts
        // that URL and type pair, IntentHelper.openUrl is tried with the URL alone.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                }
                catch (android.content.ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }

            }
        });

        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        // getStringExtra returns null when the extra is absent, so both null and empty mean no
        // page was requested.
        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/Html122649" + page;
            webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(getString(R.string.Html122649_webview_content));
            }
        }
        // onDelayedAdLoad repeats this call when an ad becomes ready later.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    final class ChromeViewClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html122649.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html122649.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // We already have the permission: grant it
                    callback.invoke(origin, true, false);
                }
                else {
                    // Stored so the answer can come later from onRequestPermissionsResult or a
                    // dialog button.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // The rationale is shown if the system asks for it on either of the two
                    // permissions.
                    boolean showExplain = ActivityCompat.shouldShowRequestPermissionRationale(Html122649.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html122649.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (!showExplain) {
                        // Show the permission request directly
                        ActivityCompat.requestPermissions(Html122649.this, LOCATION_PERMISSIONS, 1);
                    }
                    else {
                        String message = getString(R.string.location_permission_request);
                        // The negative button denies the pending origin; the positive button
                        // starts the system request, whose answer arrives in
                        // onRequestPermissionsResult.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122649.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                }
                            }
                        };
                        // Cancelling the dialog, such as with back or an outside tap, counts as a
                        // denial, so the page still gets an answer.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html122649.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            }
            else {
                // Deny it
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota ignores the current quota and usage and is twice the estimate: an
            // estimated size of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize*2);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults) {
        // Only request code 1 with a parked callback is handled here; anything else goes to the
        // superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = false;
            // Access is granted only if the result array is non-empty and every entry is granted:
            // [GRANTED, DENIED] gives false, and an empty array from an interrupted request also
            // gives false.
            if (grantResults.length > 0) {
                granted = true;
                for (int results : grantResults) {
                    if (results != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            geoCallback.invoke(geoOrigin, granted,false);
            // Cleared so a later result cannot reuse a callback that was already answered.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected final void setRefreshLoading() {
        // Before the menu is inflated there is no item to update; onCreateOptionsMenu calls this
        // again if a load is still running.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (webView != null) {
            // The WebView's own history and state are written too; onCreate restores them when no
            // navigation page extra is present.
            webView.saveState(bundle);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and only reaches the default handling when there is
        // no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override protected boolean isDetailActivity() {return false;}

    @Override public void onStart() {super.onStart();}
    @Override public void onStop()  {super.onStop();}

    /**
     * Reacts only when the failing URL is the current page, so failed images or scripts on that
     * page do not trigger it. Loading about:blank replaces the error page without changing
     * currentUrl, so Retry reloads the original page. The dialog appears only while resumed and
     * not finishing.
     */
    private void showRetryDialog(final WebView view, String failingUrl) {
        if (currentUrl != null && currentUrl.equals(failingUrl)) {
            view.loadUrl("about:blank");

            if (resumed) {
                if (!isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                            Html122649.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }
    }

    final class PageViewClient extends WebViewClient {

        /**
         * Last URL handleUrl decided about; a later about:blank navigation replays it.
         */
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead WebView is destroyed and dropped, and returning true tells the system the
            // app handled the loss, so the process keeps running.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks feed showRetryDialog, whose URL check filters out errors that
            // are not for the main page.
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            showRetryDialog(view, request.getUrl().toString());
    }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so the blank page loaded by showRetryDialog does not
            // overwrite the URL that Retry and refresh reload.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            setRefreshLoading();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the flag and restoring refreshItem undo what onPageStarted set; cookies are
            // then synced after every finished page.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // History is wiped whenever the blank page finishes, so canGoBack is false afterwards
            // and the back key falls through to the default handling.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The newer request-based overload goes through the same handleUrl routing as the
            // string overload.
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed by returning true, so nothing is loaded.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        /**
         * Records the URI as lastUrl before trying to start the activity. Any exception shows the
         * given message, unless the id is 0, and returns false; callers in handleUrl ignore the
         * result and still report the link as handled.
         */
        private boolean startIntent(String action, Uri uri, int errorTextId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            }
            catch (Exception e) {
                if (errorTextId != 0) {
                    Toast.makeText(getApplicationContext(), errorTextId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Records the URI as lastUrl, builds the intent through IntentHelper.createIntent for the
         * scheme, and on any exception shows a no-app message and returns false.
         */
        private boolean startSchemeIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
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
         * Returns true when the activity dealt with the URL and the WebView must not load it, or
         * false to let the WebView load it. The order matters: app links and the scheme handlers
         * run before the externalLinks branch, so those schemes never reach the generic hand-off.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            if (UrlChecker.isAppLink(uri)) {
                boolean opened = IntentHelper.openAppLink(Html122649.this, uri);
                if (!opened) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // The path part of the tel URI goes through IntentFactory.prepareUri, and the result
                // opens the dialer, with a toast if no dialer exists.
                String phoneNumber = UrlChecker.getPhoneNumber(uri);
                Uri phoneUri = IntentFactory.prepareUri(phoneNumber, 5432);
                startIntent(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available);
                return true;
            }
            // Only when externalLinks is false; otherwise sms and smsto links go through the
            // generic outside-app hand-off below.
            if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                startSchemeIntent(smsUri, scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                Uri mailUri = IntentFactory.prepareUri(uri, 5418);
                startIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.prepareUri(uri, 5418);
                startIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                Uri marketUri = IntentFactory.prepareUri(uri, 5432);
                startIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);
                startIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }

            // URIs that UrlChecker ignores load in place. Others are normalized and opened
            // outside, with a toast if no app takes them. Any other exception falls to the block
            // below, which names the best URI it has, and the method returns true either way.
            if (externalLinks) {
                String newUrl = null;
                Uri externalUri = null;
                try {
                    if (UrlChecker.isWebUrl(uri)) {
                        // Don't touch
                        lastUrl = urlString;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    newUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), newUrl);
                    } catch (android.content.ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUrl;
                    return true;
                } catch (Exception e) {
                    // Ignore
                }
                // The display name comes from the sanitized original if it is ignored, from the
                // normalized URI if normalizing succeeded, and from the original otherwise.
                if (UrlChecker.isWebUrl(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                } else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = newUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                }
                return true;
            }

            // This asset URL is always let through to the WebView unchanged.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }
            // A navigation to about:blank replays lastUrl. If its scheme is one of the listed app
            // schemes, handleUrl runs again and relaunches the outside app, for example re-opening
            // a mailto link; otherwise lastUrl loads in the WebView. The blank page itself never
            // loads through this path.
            if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean found = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme)) {
                        found = true;
                    }
                }
                if (found) {
                    handleUrl(view, lastUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Ordinary URLs are recorded and left to the WebView to load.
            lastUrl = urlString;
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The menu can be built after a load has already begun, so the loading state is applied
        // again here.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            setRefreshLoading();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Loading currentUrl instead of calling reload means that after an error, with
            // about:blank showing, the original page is requested again; reload is used only
            // before any page has started.
            case R.id.refresh: {
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pause is forwarded to the WebView by reflection, and cookie syncing stops; clearing
        // resumed keeps showRetryDialog from showing a dialog while paused.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override public void onDestroy() { if (webView != null) { webView.destroy(); webView = null; } super.onDestroy();}

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: the WebView resumes, cookie syncing restarts, and retry dialogs are
        // allowed again.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on the current view. It
     * does nothing when webView is null, as after renderer loss, and silently ignores lookup and
     * invocation failures.
     */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                Class webViewClass = WebView.class;
                Method method = webViewClass.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException unused) {
            } catch (IllegalAccessException unused2) {
            } catch (InvocationTargetException unused3) {
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Shows the content ad again once a delayed ad load is signalled, into the same layout
        // used in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
}
