/*
 * Hosts a WebView that shows bundled HTML pages or a default page, with a toolbar refresh item,
 * banner ads and Back-key history navigation. PageClient tracks the page URL in currentUrl and the
 * last intercepted link in lastUrl. It sends special schemes such as tel, mailto, sms, geo, market
 * and vnd.youtube to outside apps, and on a page-load error it swaps in about:blank and offers a
 * Retry dialog. ChromeClient answers geolocation prompts by running the runtime permission flow;
 * the pending callback and origin it stores are finished later in onRequestPermissionsResult. The
 * lifecycle methods pause and resume the WebView and cookie syncing, and update the resumed flag
 * the error dialog checks.
 */
package com.mivorio.dev661033.app734710;

import android.Manifest.permission;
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
import android.support.v4.view.MenuItemCompat;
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

public class Html122948 extends MivorioActivity {

    /**
     * Stays null until onCreateOptionsMenu runs, so every use of it is null-checked.
     */
    MenuItem refreshItem;

    WebView webView;
    int pendingCode = -1;
    private int pendingId = -1;
    /**
     * When true, links the WebView would not load itself go to an outside app, and sms/smsto links
     * take that path instead of their own branch.
     */
    private boolean openExternally = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so that onCreateOptionsMenu can catch up
     * when a load began before the menu existed.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Holds the last URL the WebView started that is not about:blank. Error handling, Retry and
     * refresh use it to get back to the real page after the error screen.
     */
    private String currentUrl;
    /**
     * Only true between onResume and onPause; the no-connection dialog is shown only while it is
     * set.
     */
    private boolean resumed;

    /**
     * Hold a geolocation prompt while the runtime permission request is answered;
     * onRequestPermissionsResult only treats a result as a location answer while both are
     * non-null.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Shared by both requestPermissions calls, so the grant results always cover fine and coarse
     * location.
     */
    private static String[] locationPermissions = new String[]{permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION};
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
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
        return getString(R.string.Html122948_activity_title);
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
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122948_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished, which expect an instance to exist.
        CookieSyncManager.createInstance(this);
        webView = (WebView) this.findViewById(R.id.webView1);
        webView.setWebChromeClient(new Html122948.ChromeClient());
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new Html122948.PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie control only exist from API 21, so older
        // devices keep their defaults.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // setPluginState first exists at API 8, hence the check for a version above 7.
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives all five zoom and viewport settings together, and the on-screen zoom
        // buttons stay hidden, so zooming is by pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are not saved by the WebView; the URL is given to any app that views the MIME
        // type. If no app matches, it falls back to IntentHelper.openUrl with the bare URL.
        webView.setDownloadListener(new DownloadListener() {

            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                              long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }

            }
        });

        // Page choice order: a navigation-page extra from the intent, then WebView state saved
        // before the activity was recreated, then the default content URL from resources.
        String navigationpage = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            navigationpage = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }

        if (navigationpage != null && !navigationpage.equals("")) {
            String url = "file:///android_asset/Html122948" + navigationpage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html122948_webview_content));
        }
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Saves the WebView's back/forward history so onCreate can restore it when no navigation-page
     * extra is given.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                               permission results
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the code both geolocation permission requests use; other codes, or a
        // result with no prompt pending, go to the superclass.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // location is allowed only when every requested permission was granted
            boolean allow = false;
            // An empty result array, as when the request is interrupted, leaves allow false. For
            // [GRANTED, DENIED] the loop stops at the second entry and location is denied.
            if (grantResults.length > 0) {
                allow = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }

            // The third argument false means the decision is not retained for the origin, and the
            // pending pair is cleared so a later result with code 1 is passed on to the
            // superclass.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allow, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        }

    }

    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                               navigation overrides
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; only when there is none does the activity
        // handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                               menu
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // A page that began loading before the menu was inflated had no item to update in
        // onPageStarted, so the update is done here.
        if (loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loads currentUrl instead of reloading, because after a load error the view
                    // holds about:blank and reload would only refresh the blank page.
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

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                               lifecycle overrides
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void onPause() {
        super.onPause();
        // The WebView's own pause/resume are reached by name through invokeWebViewMethod, which
        // does nothing once webView has been set to null.
        this.invokeWebViewMethod("onPause");
        // Cookie syncing runs only while the activity is in the foreground; onResume starts it
        // again.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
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
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    // Calls a no-argument WebView method by reflection; failures are ignored.
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public methods with no parameters; the checked reflection
                // failures are ignored, but unchecked exceptions still propagate.
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (InvocationTargetException ignored) {
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            }
        }

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                               inner classes
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    final class ChromeClient extends WebChromeClient {

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                                  long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for. An estimate of 5 MB sets the quota to 10
            // MB, whatever the current quota is.
            quotaUpdater.updateQuota((long) 2 * estimatedSize);
        }

        /**
         * Geolocation is decided per origin: it is granted at once if both location permissions
         * are already held, refused if the feature is off, and otherwise put on hold behind a
         * permission request.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (Html122948.this.geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html122948.this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html122948.this, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Kept so onRequestPermissionsResult, or the rationale dialog's listeners, can
                    // answer this prompt later.
                    Html122948.this.pendingGeoCallback = callback;
                    Html122948.this.pendingGeoOrigin = origin;
                    // When the system says no rationale is needed for either permission, the
                    // request is made directly. Otherwise a dialog with the
                    // location_permission_request text comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html122948.this, permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Html122948.this, permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html122948.this, Html122948.locationPermissions, 1);
                    } else {
                        String message = Html122948.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The positive choice asks for permission with request code
                                    // 1, so the answer arrives in onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122948.this, Html122948.locationPermissions, 1);
                                        return;
                                    // A negative choice refuses location at once without asking
                                    // the system.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html122948.this.pendingGeoCallback.invoke(Html122948.this.pendingGeoOrigin, false, false);
                                    default:
                                }
                            }
                        };
                        // Dismissing the dialog without a button also refuses location for the
                        // pending origin.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                            public final void onCancel(DialogInterface dialogInterface) {
                                Html122948.this.pendingGeoCallback.invoke(Html122948.this.pendingGeoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Html122948.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                // With the feature off, every origin is refused and no permission request is made.
                callback.invoke(origin, false, false);
            }

        }
    }

    /**
     * Tracks page loads, turns main-page failures into an error screen, and decides per link
     * whether the WebView loads it or another app handles it.
     */
    final class PageClient extends WebViewClient {
        /**
         * The most recent link URL seen or sent elsewhere. The about:blank branch of
         * handleUrlOverride replays it, either by re-dispatching its scheme or by loading it.
         */
        String lastUrl = "";

        /**
         * Returning true tells the framework the app has handled the lost renderer, so the
         * activity survives. The dead WebView is destroyed and the field set to null, which the
         * null-checked code then skips.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        private void handleLoadError(final WebView view, String url) {
            // Only failures of the page in currentUrl count; errors for other URLs, such as
            // subresources reported through the request-based overload, do nothing here.
            if (Html122948.this.currentUrl != null && Html122948.this.currentUrl.equals(url)) {
                // Replaces the broken page with a blank one. onPageStarted does not record
                // about:blank, so currentUrl still names the failed page for Retry and refresh.
                view.loadUrl("about:blank");
                // No dialog is built while the activity is paused or closing.
                if (Html122948.this.resumed && !Html122948.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html122948.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                        public final void onClick(DialogInterface dialogInterface, int i) {
                            // Reads currentUrl when clicked, not when the dialog was built, so
                            // Retry targets the latest recorded page.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }

                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        public final void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }

            }
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so the error screen never becomes the page that refresh or
            // Retry loads.
            if (!url.equals("about:blank")) {
                Html122948.this.currentUrl = url;
            }
            Html122948.this.loading = true;
            Html122948.this.startRefreshAnimation();
        }

        public final void onPageFinished(WebView view, String url) {
            Html122948.this.loading = false;
            if (Html122948.this.refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Pushes cookies to storage after each finished load, not only when the activity
            // pauses.
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank page means Back cannot return to the error screen or
            // to the pages before it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }

        }

        @Override
        public final void onLoadResource(WebView view, String url) {

        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Both error overloads pass only the failing URL on; handleLoadError decides whether
            // it matters.
            this.handleLoadError(view, request.getUrl().toString());
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            this.handleLoadError(view, failingUrl);
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return this.handleUrlOverride(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading and stored as lastUrl.
            if (url != null && !url.equals("")) {
                return this.handleUrlOverride(view, Uri.parse(url));
            } else {
                this.lastUrl = url;
                return true;
            }
        }

        /**
         * Returns true when the link was handled here or sent elsewhere, and false when the
         * WebView should load it. The order of checks matters: UrlChecker.isAppLink comes
         * before any scheme test, and the openExternally branch comes before the asset and
         * about:blank cases.
         */
        private boolean handleUrlOverride(WebView view, Uri url) {
            String scheme = url.getScheme();
            String urlString = url.toString();
            // If IntentHelper.openAppLink reports failure, a toast shows the display form of the URL; the
            // link is consumed either way.
            if (UrlChecker.isAppLink(url)) {
                if (!IntentHelper.openAppLink(Html122948.this, url)) {
                    Toast.makeText(Html122948.this.getApplicationContext(),
                            Html122948.this.getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = url.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links are normalized, transformed and then opened in the dialer with
                // ACTION_DIAL, so the user still confirms the call.
                this.launchIntentOrToast("android.intent.action.DIAL", IntentFactory.prepareUri(UrlChecker.getPhoneNumber(url), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html122948.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.launchSchemeIntent(IntentFactory.prepareUri(url, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                this.launchIntentOrToast("android.intent.action.VIEW", IntentFactory.prepareUri(url, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                this.launchIntentOrToast("android.intent.action.VIEW", IntentFactory.prepareUri(url, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                this.launchIntentOrToast("android.intent.action.VIEW", IntentFactory.prepareUri(url, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                this.launchIntentOrToast("android.intent.action.VIEW", IntentFactory.prepareUri(url, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html122948.this.openExternally) {
                Uri newUrl = null;
                String newUrlString = null;

                try {
                    if (UrlChecker.isWebUrl(url)) {
                        this.lastUrl = urlString;
                        return false;
                    }

                    newUrl = IntentFactory.toExternalUri(url);
                    newUrlString = newUrl.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), newUrlString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html122948.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = newUrlString;
                } catch (Exception ignored) {
                    if (UrlChecker.isWebUrl(url)) {
                        Toast.makeText(Html122948.this.getApplicationContext(),
                                Html122948.this.getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(url))),
                                Toast.LENGTH_SHORT).show();
                        this.lastUrl = urlString;
                    } else if (newUrl != null) {
                        Toast.makeText(Html122948.this.getApplicationContext(),
                                Html122948.this.getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(newUrl)), Toast.LENGTH_SHORT)
                                .show();
                        this.lastUrl = newUrlString;
                    } else {
                        Toast
                                .makeText(Html122948.this.getApplicationContext(),
                                        Html122948.this.getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(url)),
                                        Toast.LENGTH_SHORT).show();
                        this.lastUrl = urlString;
                    }
                }

                return true;
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri lastUri = Uri.parse(this.lastUrl);
                boolean intercepted = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    // The ternary reduces to: intercepted is true when lastUrl's scheme is one of
                    // the listed schemes.
                    intercepted = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme) ? true : intercepted;
                }

                if (intercepted) {
                    // The recursive call re-enters handleUrlOverride with lastUri, which is not
                    // about:blank, so the about:blank branch does not run again from here.
                    this.handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }

                return true;
            } else {
                // Normal links are recorded so that a later about:blank navigation can reload
                // them.
                this.lastUrl = urlString;
                return false;
            }
        }

        private boolean launchIntentOrToast(String action, Uri url, int text) {
            // lastUrl is set before launching, so it holds the transformed URL whether or not an
            // app is found.
            this.lastUrl = url.toString();

            try {
                Intent intent = new Intent(action, url);
                Html122948.this.startActivity(intent);
                return true;
            } catch (Exception ignored) {
                // A text id of 0 turns off the failure toast; the false return value is not used
                // by any caller in this class.
                if (text != 0) {
                    Toast.makeText(Html122948.this.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        private boolean launchSchemeIntent(Uri url, String scheme) {
            // Like launchIntentOrToast, but the intent comes from IntentHelper.createIntent with
            // the scheme, and failure always shows the generic no-app toast.
            this.lastUrl = url.toString();

            try {
                Intent intent = IntentHelper.createIntent(url, scheme);
                Html122948.this.startActivity(intent);
                return true;
            } catch (Exception ignored) {
                Toast.makeText(Html122948.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

    }

}
