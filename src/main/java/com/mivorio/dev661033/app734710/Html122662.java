/*
 * Shows a web page inside the app and keeps it working across lifecycle events, link clicks, load
 * errors and location requests. onCreate chooses the first page from one of three sources: an
 * asset path in the launch intent, saved WebView state, or a default URL string resource.
 * WebPageClient stores progress in currentUrl and loading; the refresh item, the retry dialog and
 * back navigation all read these. Its handleUrl sends non-web schemes to other apps.
 * WebChromeHandler parks a geolocation callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers it under request code 1.
 */
package com.mivorio.dev661033.app734710;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Html122662 extends MivorioActivity {
	/**
	 * Assigned in onCreate and set back to null in onRenderProcessGone after the view is
	 * destroyed, which is why most users of it check for null first.
	 */
	WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, and page loads can start before that, so every
     * use of it is null-checked.
     */
    MenuItem refreshItem;
    int savedCode = -1;
    /**
     * Last URL whose load started, other than about:blank; refresh and Retry reload it, and
     * showOfflineDialog matches failing URLs against it.
     */
    private String currentUrl;
    private int savedIndex = -1;
    /**
     * True between onResume and onPause; showOfflineDialog only builds its dialog while this is
     * set.
     */
    private boolean resumed;
    /**
     * While this stays false, sms links go to launchSchemeIntent and handleUrl lets ordinary links
     * load inside the WebView.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can still start the refresh animation.
     */
    private boolean loading = false;
    /**
     * As declared false, which leaves the WebView geolocation setting off and makes every location
     * prompt get an immediate denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for five zoom and viewport settings, so pinch zoom and overview layout turn on or
     * off together.
     */
    private boolean zoomEnabled = true;

	/**
	 * Both location permissions are requested together, and onRequestPermissionsResult only grants
	 * access when every result comes back granted.
	 */
	private static String permissions[] = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
	/**
	 * Set only when a location prompt has to wait for a runtime permission request;
	 * onRequestPermissionsResult consumes it and clears it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();  

	@Override
	protected boolean isParentReachable() {
		// The shared helper makes the decision, using this activity and a fixed key string.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122662_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
    
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122662_activity_title);

		// The sync manager must exist before the getInstance calls in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new WebChromeHandler());
		if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebPageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go in a databases folder under this app's own package directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie control only exist from API 21, so older
		// devices keep their defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		} 

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Built-in zoom is enabled without on-screen buttons, so zooming works by pinch only.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can view this URL and MIME type; if there is none,
        // the URL is opened by itself through IntentHelper.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

		// Check if there is a "pageToLoad" passed in the intent.
		Intent i = getIntent();
		String pageToLoad = "";
		if (i != null) {
			pageToLoad = i.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
		}
		if (pageToLoad != null && !pageToLoad.equals("")) {
			pageToLoad = "file:///android_asset/Html122662" + pageToLoad;
			webView.loadUrl(pageToLoad);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			String url = getString(R.string.Html122662_webview_content);
			webView.loadUrl(url);
		}
		
		// The content ad goes into the layout strip below the WebView.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped when the renderer has crashed and webView has been cleared.
        if (webView != null) {
        	webView.saveState(outState);
        }
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] newPermissions, int[] grantResults) {
    	// Code 1 matches both requestPermissions calls in WebChromeHandler. A result with no
    	// pending callback goes to the superclass.
    	if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
    		boolean allGranted = false;
    		// An empty result array, which Android sends for an interrupted request, counts as
    		// denied; [GRANTED, DENIED] also yields false.
    		if (grantResults.length > 0) {
    			allGranted = true;
    			for (int result : grantResults) {
    				if (result != PackageManager.PERMISSION_GRANTED) {
    					allGranted = false;
    					break;
    				}
    			}
    		}
    		// The final false tells the WebView not to remember the decision, so the origin is
    		// asked again next time.
    		pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
    		// Clearing both fields means a later unrelated code-1 result falls through to the
    		// superclass.
    		pendingGeoCallback = null;
    		pendingGeoOrigin = null;
    	} else {
            super.onRequestPermissionsResult(requestCode, newPermissions, grantResults);
    	}
    }

    /**
     * Called from onPageStarted and onCreateOptionsMenu; it only has an effect once the menu item
     * exists.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first; only with no history left does the activity
		// handle the key.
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
        refreshItem = menu.findItem(R.id.refresh);
        
    	// Catches a load that began before the menu was inflated, since onPageStarted could not
    	// animate a missing item.
    	if (loading) {
    		startRefreshAnimation();
    	}
    	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int selectedId = item.getItemId();
    	if (selectedId == R.id.refresh) {
    		if (webView != null) {
    			// After an error the WebView shows about:blank, which onPageStarted never stores,
    			// so loading currentUrl retries the real page where reload() would only reload the
    			// blank one.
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

    @Override
    public void onPause() {
        super.onPause();
        
        // Pauses the WebView through a looked-up method, and stops cookie syncing while the
        // activity is off screen.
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
        // Mirrors onPause: the WebView is resumed, cookie syncing restarts and the dialog gate
        // reopens.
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
        
		// Loads the content ad again into the same layout when the base class signals a delayed
		// load.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    // Calls a no-argument WebView method by name, ignoring failures.
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod only finds public methods. An exception thrown by the WebView method
                // itself arrives as InvocationTargetException and is ignored too.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }        
    }

	/**
	 * Tracks load progress for the activity and decides which navigations leave the WebView.
	 * lastUrl remembers the last link handled so an about:blank navigation can repeat it.
	 */
	final class WebPageClient extends WebViewClient {
		String lastUrl = "";

        @TargetApi(Build.VERSION_CODES.O)
		@Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true keeps the app process alive after the renderer dies; the null checks
            // elsewhere then skip all WebView work.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        /**
         * Acts only when the failing URL is the main page in currentUrl, so failed sub-resources
         * are ignored. The page is swapped for about:blank, and the dialog appears only while the
         * activity is resumed and not finishing.
         */
        private void showOfflineDialog(final WebView view, String url) {
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122662.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								// currentUrl still holds the failed page, because onPageStarted
								// skipped the about:blank load.
								view.loadUrl(currentUrl);
							}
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
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Leaving about:blank out keeps currentUrl pointing at the real page for Retry and
			// refresh.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}
		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Cookies are flushed after every finished page, so they survive the process being
			// killed.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Clears all history once the error placeholder loads, so back closes the activity
				// instead of returning to the blank page.
				view.clearHistory();
			}
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// This older callback reports only main-frame failures, passing the failing URL
			// directly.
			showOfflineDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();

			// This newer callback also fires for sub-resources; the URL check in showOfflineDialog
			// filters those out.
			String urlString = request.getUrl().toString();
			showOfflineDialog(view, urlString);
		}


		@Override
		public final void onLoadResource(WebView view, String url) {
		}
		@Override
		public final WebResourceResponse shouldInterceptRequest (WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and the navigation is cancelled by returning true.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			} else {
				lastUrl = url;
				return true;
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}
		
		/**
		 * Records the URI first, then tries to start an activity. Any exception shows the toast
		 * resId unless resId is 0, and returns false. Callers ignore the result and always report
		 * the URL as handled.
		 */
		private boolean launchActivityForUri(String action, Uri uri, int resId) {
            lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
        	    startActivity(intent);
				return true;
        	} catch (Exception e) {
    			if (resId != 0) {
    	        	Context context = getApplicationContext();
    	        	int duration = Toast.LENGTH_SHORT;
    	        	Toast toast = Toast.makeText(context, resId, duration);
    	        	toast.show();
    			}
        	}
			return false;
		}
		
		/**
		 * IntentHelper builds the intent from the URI and its scheme. Unlike launchActivityForUri,
		 * a failure always shows the no-app toast.
		 */
		private boolean launchSchemeIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
        	    startActivity(intent);
				return true;
        	} catch (Exception e) {
    			int resId = R.string.no_app_found_to_open_url;
    	        Context context = getApplicationContext();
    	        int duration = Toast.LENGTH_SHORT;
    	        Toast toast = Toast.makeText(context, resId, duration);
    	        toast.show();
        	}
			return false;
		}

		/**
		 * Returns true when the app has taken the URL and the WebView must not load it, and false
		 * to let the WebView load it. Custom URLs are checked first, then the fixed scheme table,
		 * then the openExternally branch.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			// Handle other schemes
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			boolean isCustomUrl = UrlChecker.isAppLink(uri);
		    // Custom URLs count as handled even when opening them fails; the user sees a toast
		    // naming the URL instead.
		    if (isCustomUrl) {
		    	if (!IntentHelper.openAppLink(Html122662.this, uri)) {
			    	String displayUrl = UrlChecker.getDisplayUrl(uri);
			        Context context = getApplicationContext();
			        String displayText = getString(R.string.failed_to_open_url, displayUrl);
			        int duration = Toast.LENGTH_SHORT;
			
			        Toast toast = Toast.makeText(context, displayText, duration);
			        toast.show();
		    	}
	            lastUrl = uri.toString();
		        return true;
		    }
		    
			if ("tel".equals(scheme)) {
				int resId = R.string.dialer_not_available;
				// tel links are normalized before preparation, and ACTION_DIAL fills in the dialer
				// without placing the call.
				Uri intentUri = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432);
				launchActivityForUri(Intent.ACTION_DIAL, intentUri, resId);
				return true;
			}

			// With openExternally set, sms links skip this step and reach the external-opening
			// branch instead.
			if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
	    		// We only do this if openExternally is false.
				launchSchemeIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				int resId = R.string.no_email_clients_configured;
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), resId);
				return true;
			}
			if ("geo".equals(scheme)) {
				int resId = R.string.no_app_found_to_open_map_location;
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), resId);
				return true;
			}
			if ("market".equals(scheme)) {
				int resId = R.string.no_app_found_to_open_market_link;
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), resId);
				return true;
			}
		    if ("vnd.youtube".equals(scheme)) {
		        int resId = R.string.no_app_found_to_open_url;
		        launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), resId);
		        return true;
		    }

		    // Internal URLs stay in the WebView. Everything else is converted and opened outside,
		    // and a missing handler app only shows a toast.
		    if (openExternally) {
				// Send URIs to external activity always...
				Uri externalUri = null;
				String uriString = null;
				try {
		    		if (UrlChecker.isWebUrl(uri)) {
		    			lastUrl = url;
		    			return false;
		    		} else {
		    			externalUri = IntentFactory.toExternalUri(uri);
		    			uriString = externalUri.toString();

		    			try {
		    				IntentHelper.openUrl(view.getContext(), uriString);
		    			} catch (ActivityNotFoundException e) {
			    	        Context context = getApplicationContext();
			    	        int resId = R.string.no_app_found_to_open_url;
			    	        int duration = Toast.LENGTH_SHORT;
			    	        Toast toast = Toast.makeText(context, resId, duration);
			    	        toast.show();
		    			}
			            lastUrl = uriString;
			        	return true;
		    		}
				} catch (Exception e) {
					// Display error...
					if (UrlChecker.isWebUrl(uri)) {
				    	String displayUrl = UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri));
				        Context context = getApplicationContext();
				        String displayText = getString(R.string.failed_to_open_url, displayUrl);
				        int duration = Toast.LENGTH_SHORT;
				
				        Toast toast = Toast.makeText(context, displayText, duration);
				        toast.show();
			            lastUrl = url;
					} else if (externalUri != null) {
				    	String displayUrl = UrlChecker.getDisplayUrl(externalUri);
				        Context context = getApplicationContext();
				        String displayText = getString(R.string.failed_to_open_url, displayUrl);
				        int duration = Toast.LENGTH_SHORT;
				
				        Toast toast = Toast.makeText(context, displayText, duration);
				        toast.show();
			            lastUrl = uriString;
					} else {
				    	String displayUrl = UrlChecker.getDisplayUrl(uri);
				        Context context = getApplicationContext();
				        String displayText = getString(R.string.failed_to_open_url, displayUrl);
				        int duration = Toast.LENGTH_SHORT;
				
				        Toast toast = Toast.makeText(context, displayText, duration);
				        toast.show();
			            lastUrl = url;
					}
		            return true;
				}
		    } else {
		        // This exact asset URL is always left to the WebView.
		        if ("file:///android_asset/webkit/".equals(url)) {
		        	return false;
		        }
		        
		    	// about:blank repeats the last link. Example: if lastUrl held a tel: link, it goes
		    	// back through handleUrl and opens the dialer again; an ordinary web page is
		    	// simply reloaded in the WebView.
		    	if ("about:blank".equalsIgnoreCase(url)) {
		    		boolean shouldHandle = false;
		    		uri = Uri.parse(lastUrl);
		    		if (uri != null) {
		    			String lastScheme = uri.getScheme();

		    			// These are the schemes handleUrl sends to other apps, so the WebView must
		    			// not load them directly.
		    			if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||
		    				"mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme)||
		    					"vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
		    				shouldHandle = true;
		    			}
		    		}
		    		if (shouldHandle) {
		    			handleUrl(view, uri);
		    		} else {
		    			view.loadUrl(lastUrl);
		    		}
		        	return true;
		        } else {
		            // Ordinary links are remembered so a later about:blank navigation can restore
		            // them.
		            lastUrl = url;
		            return false;  // Means the WebView will handle it
		        }
		    }
		}
	}

    /**
     * Answers database quota requests and geolocation prompts for the WebView. Location access is
     * granted only after the runtime permission flow finishes.
     */
    final class WebChromeHandler extends WebChromeClient {
        WebChromeHandler() {
        	super();
        }
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota becomes twice the page's estimate; an estimate of 5 MB gives a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Html122662.this.geolocationEnabled) {
        		if (ContextCompat.checkSelfPermission(Html122662.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
        			ContextCompat.checkSelfPermission(Html122662.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Both permissions are already held, so access is granted at once and the
					// decision is not retained.
					callback.invoke(origin, true, false);
				} else {
					// The callback is stored so onRequestPermissionsResult or the dialog handlers
					// can answer it later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

                    // If neither permission needs a rationale, the system request runs at once.
                    // Otherwise an explanation dialog comes first: the positive button starts the
                    // request, and the negative button or cancelling denies access.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html122662.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html122662.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html122662.this, permissions, 1);
                    } else {
                        DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122662.this, permissions, 1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        String locationMessage = getString(R.string.location_permission_request);
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122662.this);

                        builder.setMessage(locationMessage);
                        builder.setPositiveButton(android.R.string.ok, buttonHandler);
                        builder.setNegativeButton(android.R.string.cancel, buttonHandler);
                        builder.setOnCancelListener(cancelHandler);

                        android.support.v7.app.AlertDialog dialog = builder.create();
                        dialog.show();
                    }
				}
			} else {
    			// Geolocation is off for this screen, so every origin is refused without asking
    			// the user.
    			callback.invoke(origin, false, false);
			}
        }
    }
}
