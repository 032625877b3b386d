/*
 * Hosts a single WebView screen that shows bundled or remote HTML, hands downloads and non-web
 * links to other apps, and answers page geolocation prompts with runtime permissions. onCreate
 * configures the WebView, attaches ChromeClient and PageClient, and picks the first page. From
 * then on, PageClient's routeUrl decides for every navigation whether the WebView loads it or an
 * external intent handles it. Page callbacks write currentUrl, lastUrl and pageLoading, which the
 * refresh menu, the error retry and the options menu then read. ChromeClient parks a geolocation
 * callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it
 * under request code 1.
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

public class Html122679 extends MivorioActivity {

    /**
     * Set true in onResume and false in onPause; handleLoadError shows its dialog only while it is
     * true.
     */
    private boolean resumed;

    protected boolean isParentReachable() {
        return reachabilityHelper.isReachable(this, "material");
    }
    protected String getActivityTypeForAnalytics() { return "HTML Archive"; }
    protected String getActivityTitleForAnalytics() { return getString(R.string.Html122679_activity_title); }
    protected boolean isDetailActivity() { return false; }
    protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * Shared by every instance; isParentReachable asks it about this activity with the key
     * "material".
     */
    private static MivorioActivity.ActivityHelper reachabilityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Read from AppConfig only once, in onCreate, while it still holds the -1 marker.
     */
    int configValue = -1;
    private int lastPosition = -1;
    /**
     * Address of the last page the WebView started, never about:blank, so refresh and the error
     * dialog's retry reload the real page after an error has swapped in a blank one.
     */
    private String currentUrl;
    private boolean handleSchemesExternally = false;
    /**
     * True from onPageStarted until onPageFinished; lets onCreateOptionsMenu restart the indicator
     * when the menu is built in the middle of a load.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds one pending geolocation answer at a time. It is set when permissions must be requested
     * and cleared by onRequestPermissionsResult after that method invokes the callback.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both permissions are requested together under request code 1, and a grant counts only if
     * every one of them is granted.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	WebView webView;

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (configValue == -1) {
            configValue = AppConfig.readConfigValue(this);
        }

        setToolbarTitle(R.string.Html122679_activity_title);

        // The manager must exist before the page callbacks, onPause and onResume call
        // CookieSyncManager.getInstance().
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new ChromeClient());
		
		boolean useGeoLocation = geolocationEnabled;
		// While the field keeps its initial false, the WebView does not enable geolocation and
		// ChromeClient denies every prompt at once.
		if (useGeoLocation) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies exist only from API 21, hence the version
        // gate.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if(android.os.Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {

                // Hands the download to any app that can view this URL and MIME type; if none
                // exists, IntentHelper.openUrl is tried with the bare URL instead.
                final Intent dlIntent = new Intent(Intent.ACTION_VIEW);

                final Uri dataUri = Uri.parse(url);
                dlIntent.setDataAndType(dataUri, mimetype);

                boolean success = true;

                try {
                    startActivity(dlIntent);
                }
                catch (ActivityNotFoundException ex) {
                    success = false;
                }

                if (!success) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
			}
		});

        String navigationPage = "";
        Intent myIntent = getIntent();
        if(myIntent != null) {
            navigationPage = myIntent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }

        if(navigationPage != null && !navigationPage.equals("")) {
            String webPage = "file:///android_asset/Html122679" + navigationPage;
            webView.loadUrl(webPage);
        }
        else if(savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Html122679_webview_content));
		}
			
		// onDelayedAdLoad fills this same region again.
		LinearLayout advertRegion = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, advertRegion, AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView's back and forward history; onCreate restores it only when no
		// navigation extra is present.
		if (webView != null) {
			webView.saveState(outState);
		}
	}

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only answers a geolocation prompt this activity parked; other request codes, or a result
        // with nothing parked, go to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // An empty result counts as denied, so a grant needs at least one entry with every
            // entry granted. Example: {GRANTED, DENIED} gives false.
            boolean granted = grantResults.length > 0;
            for(int result: grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	/**
	 * Answers geolocation prompts and database quota requests coming from pages.
	 */
	final class ChromeClient extends WebChromeClient {

        @Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Both fine and coarse location must already be granted to allow the origin at once.
            // Otherwise the callback is parked and answered later, from onRequestPermissionsResult
            // or the rationale dialog. The false last argument asks the WebView not to retain the
            // answer.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html122679.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html122679.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // If neither permission needs a rationale, the system request goes out
                    // directly; otherwise the explanatory dialog asks first.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(Html122679.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html122679.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html122679.this, locationPermissions, 1);
                    }
                    else {
                        final String message = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button sends the permission request, whose result
                                // lands in onRequestPermissionsResult; the negative button denies
                                // the origin right away.
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122679.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        new AlertDialog.Builder(Html122679.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Cancelling the dialog without pressing a button denies
                                        // the origin just as the negative button does.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                })
                                .create()
                                .show();
                    }
                }
            } else {
				callback.invoke(origin, false, false);
			}
		}

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimated, so a 5 MB estimate yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    /**
     * Tracks page progress for the refresh indicator and the error dialog, and sends every
     * navigation through routeUrl.
     */
    final class PageClient extends WebViewClient {

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Drop the crashed WebView and report the crash as handled so the app keeps running
            if(webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Reacts only to failures of the main page held in currentUrl; failures of images, scripts
         * or other resources carry other URLs and are ignored.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            if (currentUrl == null || !currentUrl.equals(failingUrl)) return;

            // Loading about:blank leaves currentUrl untouched, because onPageStarted skips that
            // address.
            view.loadUrl("about:blank");

            // A dialog is built only while the activity is in the foreground and not closing.
            if (resumed && !isFinishing()) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Html122679.this);
                dialogBuilder.setTitle("No Internet connection");
                dialogBuilder.setMessage("Please check your connection and try again.");
                // Retry reloads currentUrl as it is at click time, not the URL captured when the
                // error was reported.
                dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.create().show();

            }

        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // about:blank is excluded so currentUrl keeps pointing at the last real page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            startRefreshing();
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            pageLoading = false;

            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Flushes cookies gathered during the load to storage.
            CookieSyncManager.getInstance().sync();

			// Once the blank error page has loaded, the history is wiped so the back key cannot
			// step back into the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int code = error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
		}

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
		
		/**
		 * Address of the last navigation routeUrl handled or let through; an about:blank
		 * navigation replays it.
		 */
		private String lastUrl = "";
		
		/**
		 * Records the target as lastUrl before trying, so a later about:blank replays it even when
		 * no app could open it. Any exception from building or starting the intent shows the given
		 * message, unless the id is 0.
		 */
		private boolean launchIntentWithFallback(String action, Uri fromUri, int resultMessageId) {
			lastUrl = fromUri.toString();
			boolean success = false;
			try {
                final Intent intent = new Intent(action, fromUri);
                startActivity(intent);
				success = true;
			}
			catch(Exception ex) {
				if(resultMessageId != 0) {
					Toast.makeText(getApplicationContext(), resultMessageId, Toast.LENGTH_SHORT).show();
				}
			}
			
			return success;
		}
		
		/**
		 * Works like launchIntentWithFallback, but IntentHelper builds the messaging intent from
		 * the URI and its sms or smsto scheme, and failure always shows the no-app message.
		 */
		private boolean launchSchemeIntent(Uri fromUri, String scheme) {
			lastUrl = fromUri.toString();
			boolean success = false;
            try {
                final Intent smsIntent = IntentHelper.createIntent(fromUri, scheme);
                startActivity(smsIntent);
                success = true;
            }
            catch(Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
			return success;
		}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Empty addresses are swallowed: returning true keeps the WebView from loading them.
            if(url != null && !url.equals("")) {
                return routeUrl(view, Uri.parse(url));
            }
            else {
				lastUrl = url;
				return true;
			}
		}

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final Uri uri = request.getUrl();
            return routeUrl(view, uri);
		}

        /**
         * Returns true when the URI was handled here and the WebView must not load it, false to
         * let the WebView load it. Checks run in a fixed order: internal links, tel, sms and
         * smsto, mailto, geo, market, vnd.youtube, the external-handling branch, then the
         * about:blank replay. Anything left is recorded in lastUrl and loaded normally.
         */
        private boolean routeUrl(WebView webView, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // Internal links go to IntentHelper.openAppLink, and a failure shows the link in a toast;
            // either way the WebView stays on its page.
            if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122679.this, uri)) {
                    final String message = getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            if("tel".equals(scheme)) {
                // The tel URI is turned into a dial URI and passed through IntentFactory.prepareUri
                // before it reaches the dialer.
                final Uri numberUri = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432);
                launchIntentWithFallback(Intent.ACTION_DIAL, numberUri, R.string.dialer_not_available);
				return true;
			}
			// With the flag at false, sms and smsto links go to the chooser here; with it true,
			// they fall through to the external branch below.
			if(!handleSchemesExternally) {
				if ("sms".equals(scheme) || "smsto".equals(scheme)) {
					launchSchemeIntent(IntentFactory.prepareUri(uri, 5432), scheme);
					return true;
				}
			}
			if("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// Local URLs still load in the WebView. Everything else is converted by
			// IntentFactory.toExternalUri and opened outside, with a toast when no app can take
			// it.
			if(handleSchemesExternally) {
				Uri externalUri = null;
				String urlText = null;
				try {
					if(UrlChecker.isWebUrl(uri)) {
						lastUrl = url;
						return false;
					}
					externalUri = IntentFactory.toExternalUri(uri);
					urlText = externalUri.toString();
					try {
						IntentHelper.openUrl(webView.getContext(), urlText);
					}
					catch(ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlText;
					return true;
				}
				catch(Exception ex) {
					// If conversion or opening threw, the toast names the best address known at
					// that point. That is the display form of a local URI, else the converted URI
					// if conversion got that far, else the original.
					if(UrlChecker.isWebUrl(uri)) {
                        final String message = getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri)));
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
					else {
						if(externalUri != null) {
                            final String message = getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(externalUri));
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
							lastUrl = urlText;
						}
						else {
                            final String message = getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri));
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
							lastUrl = url;
						}
					}
					return true;
				}
			}
            // This asset address is always left to the WebView, ahead of the about:blank check.
            if("file:///android_asset/webkit/".equals(url)) return false;
            if("about:blank".equalsIgnoreCase(url)) {
				// A non-web scheme in lastUrl is routed again so its app is relaunched; anything
				// else is loaded in the WebView. Example: after a mailto link, lastUrl has the
				// mailto scheme, so the blank navigation reopens the mail intent instead of
				// showing an empty page.
				Uri lastUri = Uri.parse(lastUrl);
				boolean lastUrlIsNotWebPage = false;
				if(lastUri != null) {
					String lastScheme = lastUri.getScheme();
					lastUrlIsNotWebPage = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if(lastUrlIsNotWebPage) {
                    routeUrl(webView, lastUri);
				}
				else {
					webView.loadUrl(lastUrl);
				}
                return true;
			}
			lastUrl = url;
			return false;
        }

		
	}

    /**
     * Calls a public no-argument WebView method by name through reflection. It does nothing once
     * webView has been dropped after a renderer crash, and it ignores a missing method or an
     * exception the method throws.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView == null) return;

        try {
            WebView.class.getMethod(methodName).invoke(webView);
        }
        catch(NoSuchMethodException ex) {
        }
        catch(IllegalAccessException ex) {
        }
        catch(InvocationTargetException ex) {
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout advertRegion = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, advertRegion, AdConfig.AdPlacement.CONTENT);
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first walks the WebView's own history; only at its start does the activity handle
	    // the key.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
		
    private MenuItem refreshMenuItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        // The menu can be built after a load has begun, so the indicator is started here if
        // onPageStarted already ran.
        refreshMenuItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the refresh item.
     */
    protected final void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            if (webView != null) {
                // currentUrl is preferred over reload because after a load error the WebView holds
                // about:blank, which reload would only repeat.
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

    @Override
	public void onPause() {
	   super.onPause();

       // Pauses the WebView, stops cookie syncing and clears resumed, so no error dialog is shown
       // while the activity is in the background; onResume reverses each step.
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

       invokeWebViewMethod("onResume");
	   CookieSyncManager.getInstance().startSync();
       resumed = true;
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
	
}
