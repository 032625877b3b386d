/*
 * Shows bundled HTML pages in a WebView, loading in order of preference a page named by the
 * launching intent under the asset folder, the saved back/forward state, or a default URL from
 * resources. PageClient records the current and last URLs, sends special schemes (internal links,
 * tel, sms, mailto, geo, market, vnd.youtube) to other apps, and swaps a failed main-page load for
 * a blank page and a retry dialog. ChromeClient enlarges web storage quotas and runs the
 * geolocation prompt. It parks the prompt's callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it. The lifecycle methods pause and resume the WebView and
 * cookie sync, and they keep the resumed flag that decides whether error dialogs may appear.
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

public class Html122682 extends MivorioActivity {
    /**
     * Assigned in onCreate and set back to null by onRenderProcessGone, which is why later users
     * check it for null first.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so the animation calls skip it until then.
     */
    MenuItem refreshItem;
    /**
     * Holds the last URL reported by onPageStarted other than about:blank; refresh and the
     * connection-error dialog both reload it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the error dialog appears only while this is true.
     */
    private boolean resumed;
    int initialIndex = -1;
    private int pendingIndex = -1;
    /**
     * With the false value set here, sms links go through startIntentForUri and the
     * external-browser branch of handleUrlScheme is never taken.
     */
    private boolean openLinksExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can still start the animation.
     */
    private boolean pageLoading = false;
    /**
     * While false, WebView geolocation is never switched on and every geolocation prompt is
     * refused at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true; 

    /**
     * A single static helper shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override  
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Both permissions are requested together under request code 1, the code that
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * The pending WebView geolocation answer, kept across the rationale and permission dialogs and
     * cleared once it has been invoked.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 with a pending callback is handled here. For example, results {GRANTED,
        // DENIED} leave allGranted false, so the origin is refused.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // An empty result counts as denied
            boolean allGranted = grantResults.length > 0;
            if (grantResults.length > 0) {
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }
            // The false third argument means the choice is not remembered, so the page will prompt
            // again next time.
            geoCallback.invoke(geoOrigin, allGranted, false);
            geoCallback = null;
            geoOrigin   = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Html122682_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "HTML Archive"; }

    
        /**
         * The layout has to provide webView1 and contentAdLayout, which onCreate looks up.
         */
        @Override protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
setToolbarTitle(R.string.Html122682_activity_title);

        // The sync manager must exist before onPause, onResume and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        webView         = ((WebView) findViewById(R.id.webView1));
                webView.setWebChromeClient(new ChromeClient());
        // geolocation
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        
        webView.setWebViewClient  (new PageClient  ());
        webView.getSettings().setJavaScriptEnabled(true);
        
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content mode and third-party cookies need API 21 or later, hence the version
            // check.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        
        if (Build.VERSION.SDK_INT > 7) {
            // === ENABLE FLASH/PLUGINS ===
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // === ENABLE ZOOM ===
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // A download is handed to any app that can view the URL with its MIME type; if no such app
        // exists, the URL opens in a browser instead.
        webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			    Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.setDataAndType(Uri.parse(url), mimetype);
			    try {
			        startActivity(intent);
			    } catch (final ActivityNotFoundException e) {
			        IntentHelper.openUrl(webView.getContext(), url);
			    }
			}
		});
		
		Intent mainIntent = getIntent();
		String navigationPage = "";
        if(mainIntent != null) navigationPage = mainIntent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");

        if((navigationPage != null) && !navigationPage.equals("")) {
            String url = "file:///android_asset/Html122682" + navigationPage;
            webView.loadUrl(url);
		} else {
			
			if (savedInstanceState != null) {
				// Restores the history that onSaveInstanceState stored with saveState.
				webView.restoreState(savedInstanceState);
			} else {
			
			webView.loadUrl(getString(R.string.Html122682_webview_content));
			}
        }
        
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

	/**
	 * The WebView's state is also written to the bundle; it pairs with restoreState in onCreate.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			webView.saveState(outState);
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and leaves the activity only when no earlier page
        // remains.
        if ( (keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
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
        // Covers a page that started loading before the menu existed.
        if (pageLoading) startRefreshAnimation();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Does nothing until the menu has been inflated.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
                    android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloading currentUrl rather than calling reload() means that after an error
                    // has swapped in about:blank, refresh returns to the page that failed and not
                    // to the blank one.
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
    protected boolean isToolbarEnabled() { return true; }
    
    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    
    @Override
    public void onPause() {
        super.onPause();
        // Calls WebView.onPause by name through reflection; cookie sync stops and resumed turns
        // false, so no error dialog can open while paused.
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
        // Mirrors onPause: resumes the WebView, restarts cookie sync and allows error dialogs
        // again.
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
        // Loads the content ad into the same layout that onCreate used.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Calls a public no-argument WebView method by name. It does nothing when webView is null, for
     * example after renderer loss, and ignores any reflection failure.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
    
    final class PageClient extends WebViewClient {
        /**
         * The target of the most recent navigation decision; the about:blank branch of
         * handleUrlScheme replays it.
         */
        String lastUrl = "";
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // Both error overloads pass only the failing URL on, so one check decides what happens
            // for either API level.
            showConnectionErrorDialog(view, req.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String url) {
                      showConnectionErrorDialog(view, url);
        }

        /**
         * A sub-resource failure never matches currentUrl, so only a main-page failure blanks the
         * view and offers a retry.
         */
        private void showConnectionErrorDialog(WebView view, String url) {
            // Only react when the failing url is the main url
            if(currentUrl != null && currentUrl.equals(url)) {
                // Replace the error page with a blank page
                view.loadUrl("about:blank");

                // Only show the dialog while resumed and not finishing
                if(Html122682.this.resumed && !Html122682.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122682.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          // Reads currentUrl at click time; it still names the failed page because
                          // onPageStarted ignores about:blank.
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
        }

        @Override
        public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail ) {
            // Drop the dead WebView and report the renderer loss as handled
            if (Html122682.this.webView != null) {
               // Destroying the dead view and returning true keeps the app process alive instead
               // of letting it be killed; afterwards every webView user sees null.
               Html122682.this.webView.destroy();
               Html122682.this.webView = null;
            }
            return true;
        }
        
              @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
            String url) {
            return (super.shouldInterceptRequest(view, url));
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String overrideUrl) {
            // A null or empty URL is consumed without loading anything, and lastUrl records it.
            if ((overrideUrl == null) || overrideUrl.equals("")) {
                lastUrl = overrideUrl;
                return true;
            }
            return handleUrlScheme(view, Uri.parse(overrideUrl));
        }
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload goes through the same scheme routing as the string
            // overload.
            return handleUrlScheme(view, request.getUrl());
        }

        /**
         * Returns true if an activity was started. On any failure it shows errorMsgId, unless that
         * is 0, and returns false; callers ignore the result and consume the URL either way.
         */
        private boolean startExternalIntent(String action, Uri uri, int errorMsgId) {
            lastUrl = uri.toString();
            try {
                                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorMsgId != 0) {
                    Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the sms intent from the URI and its scheme, and shows a generic toast if no app
         * can take it.
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                                startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL has been consumed and the WebView must not load it, or false
         * to let the WebView load it. Internal links are tried first, then the fixed schemes, then
         * external mode, then two exact strings.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122682.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // ACTION_DIAL only opens the dialer with the number; nothing is called without the
                // user.
                startExternalIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // In external mode, URLs that UrlChecker keeps in the WebView load there, and all
            // others are converted and opened in a browser. If anything throws, the toast section
            // below names the most specific URL it knows.
            if (openLinksExternally) {
                Uri fixedUri = null;
                String fixedUriString = null;
                try {
                    if (UrlChecker.isWebUrl(uri)) {
                        lastUrl = uriString;
                        return false;
                    } else {
                        fixedUri = IntentFactory.toExternalUri(uri);
                    }
                    fixedUriString = fixedUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), fixedUriString);
                    } catch (final ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fixedUriString;
                    return true;
                } catch (Exception e) {
                }
                
                if (UrlChecker.isWebUrl(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = uriString;
                } else if (fixedUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(fixedUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = fixedUriString;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = uriString;
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                Uri lastParsedUri = Uri.parse(lastUrl);
                boolean resultHandled = false;
                if (lastParsedUri != null) {
                    String lastScheme = lastParsedUri.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        resultHandled = true;
                    }
                }

                if (resultHandled) {
                    handleUrlScheme(view, lastParsedUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Every other URL loads in the WebView and is remembered as lastUrl.
            lastUrl = uriString;
            return false;
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl on the real page that the error handler
            // blanked.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are flushed after each finished page.
            CookieSyncManager.getInstance().sync();
            // Dropping the history once the blank page shows means Back leaves the activity
            // instead of stepping through the blank page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }
    }
    final class ChromeClient extends WebChromeClient {
                @Override
                public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size; for example, an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
        
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else {
                if ((ContextCompat.checkSelfPermission(Html122682.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                     && (ContextCompat.checkSelfPermission(Html122682.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                     ) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback is stored before any dialog opens, so that
                    // onRequestPermissionsResult or the rationale buttons can answer it.
                    geoCallback = callback;
                    geoOrigin = origin;
                    
                    // Shows the rationale dialog first when the system advises it: the positive
                    // button requests the permissions, while the negative button or a cancel
                    // refuses the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html122682.this, "android.permission.ACCESS_FINE_LOCATION") 
                     || ActivityCompat.shouldShowRequestPermissionRationale(Html122682.this, "android.permission.ACCESS_COARSE_LOCATION")
                    ) {
                        String message = getString(R.string.location_permission_request);
                        
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                                                                ActivityCompat.requestPermissions(Html122682.this, locationPermissions, 1);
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
                        
                        new android.support.v7.app.AlertDialog.Builder(Html122682.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                    } else {
                                                // No rationale is needed, so the permissions are
                                                // requested straight away; the answer arrives in
                                                // onRequestPermissionsResult.
                                                ActivityCompat.requestPermissions(Html122682.this, locationPermissions, 1);
                    }
                    
                }

            }
        }
    }
}
