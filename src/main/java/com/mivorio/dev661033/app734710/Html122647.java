/*
 * Shows bundled HTML pages in one WebView and decides, link by link, whether a URL stays in the
 * view or goes to another app. onCreate sets up the WebView with WebChromeHandler and
 * WebPageClient, then loads one of three things: the asset page named by an intent extra, the
 * saved state, or the configured start URL. WebPageClient records currentUrl and lastUrl as pages
 * start and links are tapped, and the error dialog, the refresh item and about:blank recovery all
 * read those fields back. A web geolocation prompt becomes a runtime permission request with code
 * 1; the pending callback and origin are kept in fields until onRequestPermissionsResult answers
 * them. onPause and onResume forward to the WebView and cookie syncing, and toggle the resumed
 * flag that the error dialog checks.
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

public class Html122647 extends MivorioActivity {
	WebView webView;
	/**
	 * Both entries are requested together under request code 1, and onRequestPermissionsResult
	 * counts the request as granted only when every entry comes back granted.
	 */
	static private String [] LOCATION_PERMISSIONS = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION };

	int defaultIndex = -1;
	
	private int menuIndex = -1;
	MenuItem refreshItem;
	/**
	 * When false, sms and smsto links go through launchUri and every other unmatched link stays in
	 * the WebView. When true, the sms branch is skipped and unmatched links are sent out through
	 * IntentHelper instead.
	 */
	private boolean externalHandling = false;
	
	/**
	 * Set true in onPageStarted and false in onPageFinished, so onCreateOptionsMenu can restart
	 * the refresh animation if the menu is built while a page is still loading.
	 */
	private boolean pageLoading = false;
	/**
	 * Because this is false, onCreate leaves geolocation off and
	 * onGeolocationPermissionsShowPrompt denies every origin at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for all five zoom-related settings in onCreate, so they turn on or off together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * True only between onResume and onPause; handleLoadError shows its dialog only while this is
	 * true.
	 */
	private boolean resumed;
	/**
	 * geoCallback and geoOrigin hold a prompt that is waiting for the system permission result;
	 * onRequestPermissionsResult answers it and then clears both.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * The last URL, other than about:blank, that a page started loading. The error check, the
	 * Retry button and the refresh item all use it.
	 */
	private String currentUrl;
	
	private static ActivityHelper activityHelper = new ActivityHelper();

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
		return getString(R.string.Html122647_activity_title);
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

    /**
     * Inflates the layout that holds webView1 and contentAdLayout, which onCreate and
     * onDelayedAdLoad look up by id.
     */
    protected void setContentView() {
	    	setContentView(R.layout.webview_main);
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html122647_activity_title);
        
		// The instance must exist before the CookieSyncManager.getInstance calls in
		// onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebChromeHandler());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new WebPageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Keeps web databases inside the app's private data directory for this package.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and the third-party cookie switch exist only from API 21, so they are
		// guarded.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom still works when zoomEnabled is true, but no on-screen zoom buttons appear.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled); 
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Passes a download to whatever app views that URL and MIME type. If no app matches, it
        // falls back to IntentHelper with the URL alone.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.parse(url), mimetype);
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // No app handles this type directly
                        IntentHelper.openUrl(webView.getContext(), url);
                    }
            }
        });

		// getStringExtra returns null when the extra is absent, so the check below treats null and
		// empty the same way.
		String navigationPage = "";
		Intent i = getIntent();
		if (i != null) {
			navigationPage = i.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
		}

        // The page extra always wins. Without it, saved state (for example after rotation) is used
        // before the start URL, so history survives recreation.
        if (navigationPage == null || navigationPage.equals("")) {
        	if (savedInstanceState != null) {
        		webView.restoreState(savedInstanceState);
        	} else {
        		webView.loadUrl(getString(R.string.Html122647_webview_content));
        	}
        } else {
        	String urlpath = "file:///android_asset/Html122647" + navigationPage;
        	webView.loadUrl(urlpath);
        }
        
        // onDelayedAdLoad repeats this same call into the same layout.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Saves the WebView's back/forward state, which onCreate restores when it is started without a
	 * page extra.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults) {
		// Only code 1 with a pending prompt is handled here; any other result, or one that arrives
		// with no prompt waiting, goes to the superclass.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults); 
			return;
		}
		
	    // Starts true only if there is at least one result, so an empty array, as from a cancelled
	    // request, counts as denied. For example, [GRANTED, DENIED] ends false at the second
	    // entry.
	    boolean granted = (grantResults.length > 0);
	    for (int result : grantResults) {
	        if (result != PackageManager.PERMISSION_GRANTED) {
	            granted = false;
	            break;
	        }
	    }

	    // Don't retain under any circumstances
		geoCallback.invoke(geoOrigin, granted, false);
		// Clearing both fields makes a later code 1 result with no new prompt fall through to the
		// superclass.
		geoCallback = null;
		geoOrigin = null;
	}

	final class WebChromeHandler extends WebChromeClient {
		/**
		 * Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Accommodate the request
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		/**
		 * There are three outcomes: deny when geolocation is off, allow at once when both
		 * permissions are already held, or store the callback and ask the system.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
			} else if (ContextCompat.checkSelfPermission(Html122647.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Html122647.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// Permissions already granted
				callback.invoke(origin, true, false);
			} else {
				// Stored before any dialog or request so that onRequestPermissionsResult and the
				// dialog listeners can answer the same prompt later.
				geoCallback = callback;
				geoOrigin = origin;
				// Give the user some more info if they have denied the request before
				if (ActivityCompat.shouldShowRequestPermissionRationale(Html122647.this, Manifest.permission.ACCESS_FINE_LOCATION) 
					|| ActivityCompat.shouldShowRequestPermissionRationale(Html122647.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					String message = getString(R.string.location_permission_request);
					// The positive button starts the system request. The negative button denies
					// right away, answering geoCallback without clearing the stored fields.
					DialogInterface.OnClickListener messageHandler = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html122647.this,
										LOCATION_PERMISSIONS, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
					// Dismissing the rationale without choosing a button also denies the prompt.
					DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							geoCallback.invoke(geoOrigin, false, false);
						}
						};
					new AlertDialog.Builder(Html122647.this).setMessage(message).setPositiveButton(android.R.string.ok, messageHandler).setNegativeButton(android.R.string.cancel, messageHandler).setOnCancelListener(cancelHandler).create().show();
				} else {
					// Just do it
					ActivityCompat.requestPermissions(Html122647.this, LOCATION_PERMISSIONS, 1);
				}
			}
		}

	}

	final class WebPageClient extends WebViewClient {
		/**
		 * The last URL that handleUrl tried to open or pass on. The about:blank branch reads it to
		 * re-dispatch or reload after a failed handoff.
		 */
		String lastUrl = "";
		
		/**
		 * After the WebView is destroyed and the field set to null, the code paths guarded by
		 * webView != null (refresh, pause, resume, saving state) do nothing.
		 */
		@Override
	    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
	        // The renderer crashed; release the WebView
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			
	        // The return value indicates whether we handled this. If we return
	        // false, we will crash. If we return true, we will not.
	        return true;
	    }

		/**
		 * Acts only when the failing URL equals currentUrl, so a failed image or script inside the
		 * page raises no dialog. Loading about:blank hides the error page, and because
		 * onPageStarted ignores about:blank, currentUrl still holds the page for Retry.
		 */
		private void handleLoadError(final WebView view, String url) {
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				// No dialog while paused or finishing; the blank page is still loaded.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Html122647.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();				
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Pairs with onPageStarted: stopping the loading state here lets a later
			// onCreateOptionsMenu know not to restart the animation.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			
			// Flushes cookies after every page load, not only on pause.
			CookieSyncManager.getInstance().sync();
			// Clear history once the blank page has loaded
			if (url.equals("about:blank")) {
				// With history cleared, canGoBack in onKeyDown is false, so Back cannot return to
				// the failed page.
				view.clearHistory();
			}
		}

        /**
         * Both onReceivedError overloads reduce the error to the failing URL and share
         * handleLoadError.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
		@Override
	    public void onReceivedError(final WebView view, WebResourceRequest req, final WebResourceError rerr) {
			int errorCode = rerr.getErrorCode();
			String failingUrl = req.getUrl().toString();
			
			handleLoadError(view, failingUrl);
		}

		@Override
		public void onPageStarted(WebView view, String urlString, Bitmap favicon) {
			// about:blank is skipped so that the error page does not overwrite the URL used for
			// Retry and refresh.
			if (!urlString.equals("about:blank")) {
				currentUrl = urlString;
			}
			
			// Show refresh animation in menu
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed and nothing is loaded.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

			return handleUrl(view, Uri.parse(url));
		}

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            // The request-based overload goes through the same handleUrl path as the string one.
            return handleUrl(view, req.getUrl());
        }

        /**
         * Records lastUrl before trying. On any exception it shows errorId, unless errorId is 0,
         * and returns false; the callers in handleUrl ignore this result and return true.
         */
        private boolean launchIntent(String action, Uri uri, int errorId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e) {
                if (errorId != 0) {
                    Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
                }
                    return false;
            }
            return true;
        }

        /**
         * Like launchIntent, but the Intent comes from IntentHelper using the scheme, and failure
         * always shows the generic message.
         */
        private boolean launchUri(Uri uri, String protocol) {
            lastUrl = uri.toString();
            try {
                Intent i = IntentHelper.createIntent(uri, protocol);
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Returning true stops the WebView from loading the URL; returning false lets it load.
         * Schemes are checked in a fixed order, and the first match decides.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // If this URL is for another app, launch that app
            if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122647.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // tel, mailto, geo, market and vnd.youtube links always return true, whether or not an
            // app was found.
            if ("tel".equals(scheme)) {
                Uri telUri = UrlChecker.toDialUri(uri);
                Uri dialUri  = IntentFactory.prepareUri(telUri, 5432);
                launchIntent(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                launchUri(smsUri, scheme);
            } else if ("mailto".equals(scheme)) {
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
                Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandling) {
                String fallbackUrl = null;
                Uri fallbackUri = null;
                try {
                    // Intent URIs go back to the WebView with false rather than being sent out
                    // here.
                    if (UrlChecker.isWebUrl(uri)) {
                        lastUrl = urlString;
                        return false;
                    } else {
                        fallbackUri = IntentFactory.toExternalUri(uri);
                        fallbackUrl = fallbackUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), fallbackUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = fallbackUrl;
                        return true;
                    }
                } catch (Exception e) {
                    // The link could not be opened at all; report it
                    if (UrlChecker.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    } else if (fallbackUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = fallbackUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    }
                    return true;
                }
            } else {
                //Let WebView attempt to open it
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(urlString)) {
                    // Last ditch attempt to handle situations where we couldn't find a handler. If we've just
                    // tried to handle a deep link, use the last URL so that we don't just do nothing
                    Uri lastUri = Uri.parse(lastUrl);
                    // Any scheme in this list counts as a deep link. For example, a lastUrl of
                    // "mailto:a@b" is sent back through handleUrl, while an https lastUrl is
                    // simply reloaded in the WebView.
                    boolean isDeepLink = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        isDeepLink |= "mivorio".equals(lastScheme);
                        isDeepLink |= "tel".equals(lastScheme);
                        isDeepLink |= "mailto".equals(lastScheme);
                        isDeepLink |= "geo".equals(lastScheme);
                        isDeepLink |= "market".equals(lastScheme);
                        isDeepLink |= "vnd.youtube".equals(lastScheme);
                        isDeepLink |= "sms".equals(lastScheme);
                        isDeepLink |= "smsto".equals(lastScheme);
                    }
                    if (isDeepLink) {
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                } else {
                    // We couldn't find a handler, so just let the WebView do what it likes
                    lastUrl = urlString;
                    return false;
                }
            }
            // We tried, so say that we've handled it
            return true;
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

	/**
	 * refreshItem is only set here, so startRefreshAnimation and onPageFinished do nothing with it
	 * before the menu exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		
		// A page that started before the menu was built still gets its animation.
		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Called from onPageStarted and onCreateOptionsMenu; whichever runs second finds refreshItem
	 * set.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	public boolean onKeyDown(int key, KeyEvent event) {
		// Back first moves through the WebView's history and only falls to the superclass when
		// there is nothing left to go back to.
		if ((key == KeyEvent.KEYCODE_BACK) && (webView != null) && (webView.canGoBack())) {
			webView.goBack();
			return true;
		}
		
		return super.onKeyDown(key, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Loads currentUrl rather than reloading, because after an error the WebView is showing
		// about:blank, and reload would only reload the blank page.
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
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
	public void onPause() {
		// Setting resumed to false here makes handleLoadError skip its dialog until onResume sets
		// it again.
		super.onPause();
		//Pause all timers that affect all WebViews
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
		//Resume all timers that affect all WebViews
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
		
		// Loads the banner again into the same layout that onCreate used.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it. A missing method or a
	 * failed call is silently ignored, and nothing happens when webView is null.
	 */
	private void invokeWebViewMethod(String name)
	{
		if (webView != null)
		{
			try {
				Method method = WebView.class.getMethod(name);
				if (method != null)
				{
					method.invoke(webView);
				}
			}
			catch (NoSuchMethodException e) { }
			catch (IllegalAccessException e) { }
			catch (InvocationTargetException e) { }
		}
	}
}
