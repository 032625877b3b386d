/*
 * Shows HTML pages in a WebView. The page comes from the bundled assets when the launching intent
 * names a page path, from saved WebView state when the activity is recreated, or else from a URL
 * held in a string resource. onCreate configures the WebView and attaches two clients.
 * GeoChromeClient grants storage quota and answers location prompts; a prompt waits in
 * pendingGeoCallback/pendingGeoOrigin until onRequestPermissionsResult settles it. PageViewClient
 * tracks the current page in pageUrl and drives the refresh item while pages load. It also sends
 * links with phone, SMS, mail, map, market and other listed schemes to outside apps, and remembers
 * the last routed link in lastUrl so that an about:blank navigation can replay it.
 */
package com.mivorio.dev661033.app734710;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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

public class Html122658 extends MivorioActivity {
    /**
     * Ties the requestPermissions calls in GeoChromeClient to onRequestPermissionsResult; results
     * carrying any other request code go to the superclass.
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSION = 1;
    /**
     * Fine and coarse location are requested together, and a prompt is allowed only when every
     * returned result is a grant.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    int requestIndex = -1;
    WebView webView;
	/**
	 * Last non-blank URL whose load started. The refresh item and the error dialog's Retry button
	 * reload it, and showErrorDialog compares failing URLs against it, so only errors for the main
	 * page get a response.
	 */
	private String pageUrl;
	/**
	 * Null until the options menu is inflated, so every use checks it first.
	 */
	MenuItem refreshItem;
	/**
	 * True between onResume and onPause; the connection error dialog is shown only while it is
	 * true.
	 */
	private boolean resumed;
	private int savedIndex = -1;
	/**
	 * Private and never assigned in this class, so it stays false: sms/smsto links take their own
	 * branch in handleUrl, and the catch-all branch for other schemes is not reached.
	 */
	private boolean handleUnknownSchemes = false;
	/**
	 * True from onPageStarted until onPageFinished, so a menu built in the middle of a load can
	 * catch up on the refresh state.
	 */
	private boolean pageLoading = false;
    /**
     * Private and never assigned here, so the WebView geolocation setting stays off and
     * GeoChromeClient answers every location prompt with false.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a WebView location prompt while the runtime permission request is pending. Both this
     * and pendingGeoOrigin must be non-null for onRequestPermissionsResult to answer it, and they
     * are cleared afterwards so one result cannot answer the prompt twice.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        final Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122658_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html122658_activity_title);

		// The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
		// call getInstance().
		CookieSyncManager.createInstance(this);

    	webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new GeoChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Database files go in the app's private data directory, built from the package name.
        String databasePath = "/data/data/" +
                getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and the third-party cookie call exist only from API 21. Compatibility
        // mode lets some insecure subresources load inside secure pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden even when pinch zoom is enabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to another app with ACTION_VIEW and the server's MIME type. If no
        // app can take that pair, the bare URL goes to IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(final String url, final String userAgent,
                                        final String contentDisposition, final String mimetype,
                                        final long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (final ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

		String url = "";
        Intent i = getIntent();
        if (null != i)
        	url = i.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
		// getStringExtra gives null when the extra is absent, so both null and empty strings fall
		// through to the other sources.
		if ((null != url) && (!url.equals("")))
		{
			url = "file:///android_asset/Html122658" + url;
			webView.loadUrl(url);
		}
		else
		{
			if (null != savedInstanceState)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Html122658_webview_content));
		}

		// onDelayedAdLoad repeats this same load into the same layout.
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The null check is needed because onRenderProcessGone may already have destroyed the view
		// and cleared the field.
		if (null != webView)
			webView.saveState(outState);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers only a prompt parked by GeoChromeClient; every other result goes to the
        // superclass.
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // If request is cancelled, the result arrays are empty.
            boolean permissionGranted = false;
            if (grantResults.length > 0) {
                boolean allGranted = true;
                // A single denial denies the origin: fine granted with coarse denied gives false.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
                permissionGranted = allGranted;
            }
            // The third argument, false, tells the WebView not to keep this decision, so the
            // origin prompts again next time.
            pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A page can start loading before the menu exists, which is why refreshItem is checked here.
     */
    protected final void startRefreshAnimation() {
    	if (null != refreshItem)
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back steps through the WebView history first; the key reaches the activity only when
        // there is no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (null != webView) && webView.canGoBack()) {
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

		refreshItem = menu.findItem(R.id.refresh);
		// Catches up on a page that started loading before the menu was inflated.
		if (pageLoading)
			startRefreshAnimation();
		
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.refresh) { // Reload the page
            if (webView != null)
            {
            	// Loading pageUrl rather than calling reload() restores the real page after an
            	// error has swapped in about:blank; reload() is used only when no page load has
            	// started yet.
            	if (null != pageUrl)
            		webView.loadUrl(pageUrl);
            	else
            		webView.reload();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
	@Override
    public void onPause() {
	    super.onPause();
	    // The call goes by name through reflection; if the method is missing or throws, the
	    // exception is swallowed and the lifecycle carries on.
	    invokeWebViewMethod("onPause");
	    // Cookie syncing stops while paused and restarts in onResume.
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

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

	/**
	 * Looks up a public no-argument WebView method by name and calls it on the current view. It
	 * does nothing when webView is null.
	 */
	private void invokeWebViewMethod(final String methodName) {
	    if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
                // No such method in this version of WebView
            } catch (IllegalAccessException e) {
                // Illegal access to the method in this version of WebView
            } catch (InvocationTargetException e) {
                // Invocation error in this version of WebView
            }
        }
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
    protected boolean isToolbarEnabled() {
		return true;
    }

    final class GeoChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier,
                final long currentQuota, final long estimatedSize, final long totalUsedQuota,
                final WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is always set to twice the estimated size, whatever the current quota is:
            // an estimate of 5 MB gets 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // If either location permission is missing, the prompt is parked and permission is
                // requested. When the system asks for a rationale for either permission, a dialog
                // is shown first.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html122658.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        || android.support.v4.content.ContextCompat.checkSelfPermission(Html122658.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html122658.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Html122658.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html122658.this,
                                locationPermissions,
                                REQUEST_CODE_LOCATION_PERMISSION);
                    } else {
                        final String message = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // The positive button goes on to the system request, while the
                                // negative button denies the prompt at once.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122658.this,
                                            locationPermissions,
                                            REQUEST_CODE_LOCATION_PERMISSION);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without pressing a button also denies the prompt.
                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122658.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener);
                        builder.create().show();
                    }
                } else {
                    // Both permissions are already held, so the origin is allowed without asking.
                    callback.invoke(origin, true, false);
                }
            } else {
                // With geolocation off, every origin is refused.
                callback.invoke(origin, false, false);
            }
        }
    }

	final class PageViewClient extends WebViewClient {
        /**
         * Last URL routed through handleUrl, or the outside URL it opened. The about:blank branch
         * replays it.
         */
        String lastUrl = "";

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys and drops the crashed view. Returning true reports the crash as handled, so
            // the app process is not killed along with the renderer.
            if (null != webView) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        private void showErrorDialog(final WebView view, final String url) {
            // Only a failure of the current main page reacts, so failing subresources with other
            // URLs are ignored. The blank page replaces the error page, and because onPageStarted
            // skips about:blank, pageUrl keeps the original URL for Retry.
            if (pageUrl != null && pageUrl.equals(url)) {
                view.loadUrl("about:blank");
                // The dialog is only built while the activity is resumed and not finishing, so it
                // is never attached to a window that is going away.
                if (resumed && !isFinishing()) {
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122658.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (pageUrl != null)
                                view.loadUrl(pageUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // about:blank is skipped so the error placeholder never overwrites the page that
            // refresh and Retry reload.
            if (!url.equals("about:blank"))
                pageUrl = url;
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onLoadResource(final WebView view, final String url) {
            // Empty
        }

		@Override
        public final void onPageFinished(final WebView view, final String url) {
            pageLoading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            CookieSyncManager.getInstance().sync();
            // Once the blank placeholder has finished loading, all back history is wiped, so the
            // back key cannot return to it or to earlier pages.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public final void onReceivedError(final WebView view, final int errorCode, final String description, final String url) {
            // The older callback passes the failing URL directly.
            showErrorDialog(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            error.getErrorCode();
            // The newer callback reports failures for every request, and the URL comparison in
            // showErrorDialog narrows the response to the main page.
            showErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // An empty or null URL is recorded and swallowed; returning true stops the WebView
            // from loading anything.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }
            final Uri uri = Uri.parse(url);

            return handleUrl(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Starts the given action on the URI. On any failure it shows the message as a toast,
         * unless the message is 0, and returns false. Callers in handleUrl ignore the result.
         */
        private boolean launchIntentWithFallback(final String action, final Uri uri, final int message) {
            boolean resolved = true;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            }
            catch (final Exception ignored) {
                if (message != 0)
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                resolved = false;
            }
            return resolved;
        }

        /**
         * Same pattern as launchIntentWithFallback, but IntentHelper.createIntent builds the
         * intent for the scheme and the failure toast is always the same.
         */
        private boolean launchIntentForScheme(final Uri uri, final String scheme) {
            boolean resolved = true;
            lastUrl = uri.toString();
            try {
                final Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            }
            catch (final Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                resolved = false;
            }
            return resolved;
        }

        /**
         * Returns true when the link was handled here and the WebView must not load it, or false
         * to let the WebView load it. The checks run in order: internal links first, then the
         * fixed schemes, then the catch-all when handleUnknownSchemes is set, then two special
         * URLs, and finally everything else.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String urlString = uri.toString();

            // Internal links always count as handled, even when opening them fails; in that case
            // only a toast reports it.
            if (UrlChecker.isAppLink(uri)) {
                boolean launched = IntentHelper.openAppLink(Html122658.this, uri);
                if (!launched)
                    Toast.makeText(getApplicationContext(),
                        getString(R.string.failed_to_open_url,
                                UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                final Uri callUri = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432);
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                launchIntentWithFallback(Intent.ACTION_DIAL, callUri, R.string.dialer_not_available);
                return true;
            } else if (!handleUnknownSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                final Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                launchIntentForScheme(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
				final Uri mailTo = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, mailTo, R.string.no_email_clients_configured);
                return true;
			} else if ("geo".equals(scheme)) {
				final Uri geoUri = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
			} else if ("market".equals(scheme)) {
                final Uri marketUri = IntentFactory.prepareUri(uri, 5432);
                launchIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
			} else if ("vnd.youtube".equals(scheme)) {
                final Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);
                launchIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
			} else if (handleUnknownSchemes) {
                Uri openUri = null;
                String openUrl = null;
                try {
                    if (UrlChecker.isWebUrl(uri)) {
                        lastUrl = urlString;
                        return false;
                    } else {
                        openUri = IntentFactory.toExternalUri(uri);
                        openUrl = openUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), openUrl);
                        }
                        catch (final ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = openUrl;
                        return true;
                    }
                }
                catch (final Exception ignored) {
                    // Ignore
                }
                // Reached only when the try block threw. The toast shows the most useful form of
                // the link. For example, if the conversion succeeded but opening the browser threw
                // something other than ActivityNotFoundException, openUri is set and its display
                // form is shown.
                if (UrlChecker.isWebUrl(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                } else if (null != openUri){
                    Toast.makeText(getApplicationContext(),
                        getString(R.string.failed_to_open_url,
                                UrlChecker.getDisplayUrl(openUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = openUrl;
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // Re-run the last URL if it used a scheme handled by an external app
                final Uri lastUri = Uri.parse(lastUrl);
                boolean shouldHandle = false;
                if (null != lastUri) {
                    final String lastScheme = lastUri.getScheme();
                    shouldHandle = "mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);
                }
                // Links with the listed schemes are passed back through handleUrl so their outside
                // app is launched again; any other remembered URL is loaded in the WebView.
                if (shouldHandle)
                    handleUrl(view, lastUri);
                else
                    view.loadUrl(lastUrl);
                return true;
            }
			// Every other URL is remembered and left for the WebView to load.
			lastUrl = urlString;

			return false;
        }
	}
}
