/*
 * Hosts one WebView screen and keeps it working across the activity lifecycle. On start it loads
 * one of three things: a bundled asset page named by an intent extra, the saved back stack, or a
 * configured start URL. PageClient sees every navigation, turning special schemes into intents and
 * keeping ordinary links inside the WebView; when the current page fails it blanks the view and
 * offers a retry. The activity and PageClient share currentUrl, lastUrl and pageLoading, so
 * refresh and retry act on the last real page rather than about:blank. ChromeClientImpl links page
 * location requests to runtime permissions through geoCallback, geoOrigin and request code 1.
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
import android.support.v7.app.AlertDialog;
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
import java.lang.reflect.Method;

public class Html122934 extends MivorioActivity {

    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }
    protected String getActivityTypeForAnalytics() { return "HTML Archive"; }
    protected String getActivityTitleForAnalytics() { return getString(R.string.Html122934_activity_title); }
    protected boolean isDetailActivity() { return false; }
    protected boolean isToolbarEnabled() { return true; }
    protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * The menu may not be inflated yet when a page starts loading, so this is a no-op until then;
     * onCreateOptionsMenu replays it using pageLoading.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Both permissions are requested together, and onRequestPermissionsResult allows the page only
     * when every entry comes back granted.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

    /**
     * Set true in onResume and false in onPause; showRetryDialog checks it so no dialog is shown
     * while the activity is paused.
     */
    private boolean resumed;
    WebView webView;
    int pendingIndex = -1;
    /**
     * Last page URL that started loading, never about:blank, because the error path loads
     * about:blank itself. Refresh and Retry reload this instead of whatever the WebView is
     * showing.
     */
    private String currentUrl;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null.
     */
    MenuItem refreshItem;
    private int lastCode = -1;
    /**
     * When true, non-local links are opened in the browser and sms links fall through to that
     * path; when false, links stay in the WebView and sms links become intents.
     */
    private boolean useExternalHandlers = false;
    /**
     * True from onPageStarted to onPageFinished; lets a menu created mid-load show the refreshing
     * state at once.
     */
    private boolean pageLoading = false;
    /**
     * When false, the WebView setting stays off and every location request from a page is denied
     * immediately.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives zoom support, built-in zoom, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * A pending location request from the page: set before permissions are requested and answered,
     * then cleared, in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122934_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished, which fail if no instance was created.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClientImpl());
        if(geolocationEnabled) {
            //noinspection deprecation
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        //noinspection deprecation
        webView.getSettings().setLightTouchEnabled(true);
        //noinspection deprecation
        webView.getSettings().setDatabaseEnabled(true);

        //locate database path inside data folder
        //noinspection deprecation
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        // Enable HTML5 DOM storage
        webView.getSettings().setDomStorageEnabled(true);

        // Allow mixed content and third-party cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure subresources instead of
            // blocking all of them.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            //noinspection deprecation
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        // Pinch zoom still works through the built-in controls, but the on-screen zoom buttons are
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);// support zoom
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that can view the URL with its MIME type; if none
        // exists, the URL opens in the browser instead.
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
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, which is why the check below tests
        // for both null and empty.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }

        if ((navigationPage != null) && (!navigationPage.equals(""))) {
            final String uri = "file:///android_asset/Html122934" + navigationPage;
            webView.loadUrl(uri);
        }
        else if (savedInstanceState != null) {
            // Restores the back/forward list saved in onSaveInstanceState, so the user returns to
            // the page they were on.
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Html122934_webview_content));
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // The WebView's history is saved as well; the load choice in onCreate picks it up again
            // when no intent extra is present.
            webView.saveState(outState);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked callback belongs to the location flow; anything else
        // goes to the superclass.
        if ( (requestCode == 1) && (geoCallback != null) && (geoOrigin != null) ) {
            boolean granted = false;
            // An empty result array, as when the request is interrupted, counts as denied.
            // Otherwise one denial is enough: [GRANTED, DENIED] gives false.
            if (grantResults.length > 0) {
                granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            // The last argument asks the WebView not to retain the decision, so the page's next
            // request goes through this flow again.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // webView can be null after a renderer crash. Back steps through page history first and
        // only reaches the activity when there is none left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // If a page started loading before the menu existed, show the refreshing state now.
        if (pageLoading){
            startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // After an error the WebView shows about:blank, so reload() would only reload
                    // the blank page; loading currentUrl retries the real one.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                    else {
                        webView.reload();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPause() {
        super.onPause();
        // Pauses the WebView along with the activity; cookie syncing stops too until onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
     }

    /**
     * Looks up a public no-argument WebView method by name and calls it. Every failure is
     * swallowed, so the call is best effort and never throws to the lifecycle callbacks.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            }
            catch(NoSuchMethodException e) {}
            catch(IllegalAccessException e) {}
            catch(InvocationTargetException e) { return; }
        }
    }

    /**
     * Routes every navigation, tracks the current page and loading state, and turns load failures
     * into a blank page plus a retry dialog.
     */
    final class PageClient extends WebViewClient {
        /**
         * Last URL this client let load or handed off to another app; used to replay it when a
         * page asks to navigate to about:blank.
         */
        String lastUrl = "";

        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Only a failure of the page itself counts; failed subresources have other URLs and are
         * ignored. The blank page is loaded even when no dialog can be shown, and because
         * onPageStarted skips about:blank, Retry still reloads the failed URL.
         */
        private void showRetryDialog(final WebView view, String url) {
            if ((currentUrl != null) && (currentUrl.equals(url))){
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html122934.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        // Drop the crashed WebView so the app itself is not killed
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Every other use of webView checks for null, because after this point the field stays
            // null for the rest of the activity's life.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            // Skipping about:blank keeps currentUrl on the real page after showRetryDialog blanks
            // the view.
            if (!url.equals("about:blank")) currentUrl = url;
            pageLoading = true;
            startRefreshing();
        }

        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            //save cookies
            CookieSyncManager.getInstance().sync();

            // Clearing history when the blank error page finishes means Back then leaves the
            // screen instead of returning through older pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Pre-N error callback; the N and later variant below routes to the same check with the
         * request URL.
         */
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            // Fires for subresources too; showRetryDialog filters these out by comparing against
            // currentUrl.
            showRetryDialog(view, request.getUrl().toString());
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // An empty or null URL is consumed without loading anything.
            if ((url != null) && (!url.equals(""))) {
                return handleUrl(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }


        @TargetApi(android.os.Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // N and later variant; the URL comes from the request, so it goes straight to
            // handleUrl.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Records the target as lastUrl before trying, so a later about:blank navigation can
         * re-dispatch it. Any exception counts as failure; an errId of 0 suppresses the toast.
         * Callers ignore the result and consume the URL either way.
         */
        private boolean startIntent(String action, Uri data, int errId) {
            lastUrl = data.toString();

            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errId != 0) {
                    Toast.makeText(getApplicationContext(), errId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same as startIntent, but the intent is built by IntentHelper from the URI and scheme,
         * and failure always shows the generic no-app toast.
         */
        private boolean startIntentFromUri(Uri data, String scheme) {
            lastUrl = data.toString();

            try {
                Intent intent = IntentHelper.createIntent(data, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns what shouldOverrideUrlLoading needs: true means the WebView must not load the
         * URI itself. Checks run in order, so app URIs and the tel, sms, mailto, geo, market and
         * vnd.youtube schemes are decided before the external-handler choice.
         */
        private boolean handleUrl(WebView view, Uri data) {
            String scheme = data.getScheme();
            String url = data.toString();

            // App URIs are always consumed, even when opening them fails, so the WebView never
            // tries to load them.
            if (UrlChecker.isAppLink(data)) {
                if (!IntentHelper.openAppLink(Html122934.this, data)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(data)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = data.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // tel links always go to the dialer, whatever the external-handler setting.
                startIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(data), 5432), R.string.dialer_not_available);
                return true;
            }

            if (!useExternalHandlers) {
                // With external handlers on, sms links skip this branch and reach the browser path
                // below.
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    startIntentFromUri(IntentFactory.prepareUri(data, 5432), scheme);
                    return true;
                }
            }

            if ("mailto".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Local URIs still load in the WebView; everything else is converted and opened in the
            // browser, and the WebView stays on its page.
            if (useExternalHandlers) {
                Uri newData = null;
                String newUrl = null;
                try {
                    if (UrlChecker.isWebUrl(data)) {
                        lastUrl = url;
                        return false;
                    }

                    newData = IntentFactory.toExternalUri(data);
                    newUrl = newData.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUrl;
                    return true;
                } catch (Exception e) {
                    if (UrlChecker.isWebUrl(data)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(data))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    else if (newData != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(newData)), Toast.LENGTH_SHORT).show();
                        lastUrl = newUrl;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(data)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }

                    return true;
                }
            } else {
                // This exact asset URL loads in the WebView without replacing lastUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }

                // A page sending the view to about:blank replays lastUrl instead. If that was one
                // of the intent schemes, handleUrl runs again and relaunches the intent; for
                // example, after a mailto link the mail app opens again. Otherwise lastUrl reloads
                // in the WebView.
                if ("about:blank".equalsIgnoreCase(url)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean lastUrlFromApp = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        if ("mivorio".equals(lastScheme) ||
                                "tel".equals(lastScheme) ||
                                "mailto".equals(lastScheme) ||
                                "geo".equals(lastScheme) ||
                                "market".equals(lastScheme) ||
                                "vnd.youtube".equals(lastScheme) ||
                                "sms".equals(lastScheme) ||
                                "smsto".equals(lastScheme)) {
                            lastUrlFromApp = true;
                        }
                    }

                    if (lastUrlFromApp) {
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
                // Ordinary links are recorded and left for the WebView to load.
                lastUrl = url;
                return false;
            }
        }
    }

    /**
     * Answers page requests for storage quota and location permission.
     */
    final class ChromeClientImpl extends WebChromeClient {
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate; for example, an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both permissions must already be granted for the page to be allowed without
                // asking the user.
                if( (android.support.v4.content.ContextCompat.checkSelfPermission(Html122934.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (android.support.v4.content.ContextCompat.checkSelfPermission(Html122934.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                }
                else {

                    // Parked before any prompt so onRequestPermissionsResult or the dialog
                    // listeners can answer the page later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // A rationale is shown if either permission warrants one; only the positive
                    // button goes on to the system permission request.
                    if ( ActivityCompat.shouldShowRequestPermissionRationale(Html122934.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html122934.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122934.this,
                                                locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining the rationale denies the page directly,
                                        // without a system permission request.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the rationale dialog any other way also counts as a
                                // denial.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Html122934.this);
                        dialogBuilder
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener);

                        AlertDialog dialog = dialogBuilder.create();
                        dialog.show();
                    }
                    else {
                        // No rationale is needed, so the system request goes out directly and is
                        // answered in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html122934.this,
                                locationPermissions, 1);
                    }
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    }

}
