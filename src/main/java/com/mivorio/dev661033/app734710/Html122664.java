/*
 * Shows one HTML page in a WebView inside a toolbar activity, loading a bundled asset named by the
 * launching intent, the state saved before recreation, or a default URL from string resources.
 * onCreate configures the WebView and installs two inner clients. HtmlChromeClient answers
 * storage-quota and geolocation prompts. HtmlWebViewClient tracks the current URL, keeps the
 * loading flag, shows a retry dialog on load errors and sends non-web schemes to other apps
 * through intents. The fields currentUrl, loading, resumed and refreshMenuItem are shared between
 * the clients and the activity's menu and lifecycle callbacks, and a pending geolocation answer
 * waits in geoCallback and geoOrigin until onRequestPermissionsResult delivers it.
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
import android.webkit.WebSettings.PluginState;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mivorio.dev661033.app734710.AdConfig.AdPlacement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A simple activity to load a local/remote HTML page.
 */
public class Html122664 extends MivorioActivity {
	/**
	 * Both location permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Static, so one helper is shared by every instance of this activity; here it serves the
	 * parent-reachability check.
	 */
	private static ActivityHelper helper = new ActivityHelper();
	int index = -1;
	WebView webView;
	private int pendingId = -1;
	/**
	 * True between onResume and onPause; showErrorDialog builds its dialog only while this is
	 * true.
	 */
	private boolean resumed;
	/**
	 * When true, sms and smsto links skip the dedicated SMS intent path, and any non-web link not
	 * matched earlier in handleUrlScheme is resolved and opened in another app.
	 */
	private boolean externalHandling = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
	 * created mid-load still starts the indicator.
	 */
	private boolean loading = false;
	/**
	 * Read in onCreate to turn on WebView geolocation and in onGeolocationPermissionsShowPrompt;
	 * while false every location prompt from a page is refused.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Hold a location prompt that is waiting on a permission request or rationale dialog, so the
	 * answer can be delivered later; onRequestPermissionsResult clears both after answering.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "HTML Archive";
    }	
    
	@Override
	protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122664_activity_title);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122664_activity_title);
		
        // CookieSyncManager must be created before onPageFinished, onPause and onResume call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new HtmlChromeClient());
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);		
		}
		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases go under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On API 21 and later, https pages may load http content in compatibility mode and
        // third-party cookies are accepted for this WebView; older versions keep the defaults.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if(Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(PluginState.ON);
        }
        // One flag drives zoom controls, zoom support, overview mode and wide viewport; the
        // on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads go to any app that can view the URL with its MIME type; if no such app exists,
        // the URL is handed to IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch(ActivityNotFoundException anf1) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
	
        String page = "";
        Intent intent = getIntent();
        if(intent != null) {
        	page = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
        }
        if(page != null && !page.equals("")) {
        	String loadUrl = "file:///android_asset/Html122664" + page;
        	webView.loadUrl(loadUrl);
        } else if(savedInstanceState != null) {
        	webView.restoreState(savedInstanceState);
        } else {
			webView.loadUrl(getString(R.string.Html122664_webview_content));        	
    	}

		// The content ad is requested after the page load has started; onDelayedAdLoad repeats
		// this call.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
	}
	
    /**
     * Stores the WebView's back/forward state in the bundle that onCreate restores when no page
     * extra is given; nothing is stored once the WebView has been released.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if(webView != null) {
    		webView.saveState(outState);
    	}
    }
    
    /**
     * Only request code 1 with a stored callback and origin is handled here. Access is granted
     * only if every result is PERMISSION_GRANTED, and an empty result array counts as a denial.
     * The callback is invoked with retain false, so the page is asked again on its next request.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allGranted = true;

            if (grantResults.length > 0) {
                for(int i : grantResults) {
                    if(i != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            } else {
                allGranted = false;
            }

            geoCallback.invoke(geoOrigin, allGranted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Chrome client that answers the page's storage-quota requests and geolocation prompts.
     */
    private class HtmlChromeClient extends WebChromeClient {
    	@Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
    		// Every quota request is granted at twice the estimated size; an estimate of 5,000,000
    		// bytes yields a quota of 10,000,000.
    		quotaUpdater.updateQuota(estimatedSize * 2);
    	}        
    	
    	/**
    	 * If both permissions are already held, the origin is granted at once. Otherwise the
    	 * callback and origin are stored, and the code either shows a rationale dialog, when the
    	 * system reports one is due for either permission, or requests both permissions directly.
    	 * With geolocation disabled the origin is refused.
    	 */
    	@Override
    	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
    		if(geolocationEnabled) {
                final String[] perms = locationPermissions;

                if(ContextCompat.checkSelfPermission(Html122664.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html122664.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;

                    if(ActivityCompat.shouldShowRequestPermissionRationale(Html122664.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html122664.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        // One listener serves both buttons and tells them apart by which. Positive
                        // requests the permissions and leaves the answer to
                        // onRequestPermissionsResult, while negative refuses the origin straight
                        // away.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html122664.this, perms, 1);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        
                        // Dismissing the dialog without pressing a button also refuses the origin.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        (new AlertDialog.Builder(Html122664.this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html122664.this, locationPermissions, 1);
                    }
                }
    		} else {
    			callback.invoke(origin, false, false);
    		}
    	}
    }
    
    /**
     * lastUrl records the last URL that handleUrlScheme loaded or sent out, so a later about:blank
     * navigation can replay it.
     */
    private class HtmlWebViewClient extends WebViewClient {
    	String lastUrl = "";
    	
		/**
		 * Releases the activity's WebView once its render process has died, and returns true to
		 * tell the system the loss is handled so the app process keeps running.
		 */
		@Override
		public boolean onRenderProcessGone(WebView browser, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

    	/**
    	 * Acts only when the failing URL is the page in currentUrl, so a failed subresource with a
    	 * different URL is ignored. onPageStarted never stores about:blank, so after the view is
    	 * blanked, Retry still reloads the failed page.
    	 */
    	private void showErrorDialog(final WebView view, String failingUrl) {
    		if (currentUrl != null && currentUrl.equals(failingUrl)) {
	    		view.loadUrl("about:blank");
	
	    		if (resumed && !isFinishing()) {
	    			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Html122664.this);
	    			
	    			alertBuilder.setTitle("No Internet connection");
	    			alertBuilder.setMessage("Please check your connection and try again.");
	    			alertBuilder.setPositiveButton("Retry",
	    					new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(currentUrl != null) {
										view.loadUrl(currentUrl);
									}
								}
							}
	    					);
	    			
	    			alertBuilder.setNegativeButton("Cancel",
	    					new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}				
	    					);
	    			
	    			alertBuilder.create().show();
	    		}
    		}    		    		
    	}
    	
    	@Override
    	public void onLoadResource(WebView view, String url) {
    	}

		/**
		 * currentUrl skips about:blank so the blank page shown after an error does not replace the
		 * URL that Retry and refresh need.
		 */
		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            loading = true;
            startLoadingIndicator();
        }
    	
    	/**
    	 * Cookies are flushed after each page. When the blank error page finishes, the whole
    	 * back/forward list is cleared.
    	 */
    	@Override
    	public void onPageFinished(WebView view, String url) {
            loading = false;
            if(refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
    	    CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                view.clearHistory();
            }
    	}

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	showErrorDialog(view, failingUrl);
        }

        /**
         * The request may be for a subresource; showErrorDialog's comparison with currentUrl
         * filters those out.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        	int errorCode = error.getErrorCode();
        	String url = request.getUrl().toString();

        	showErrorDialog(view, url);
        }
        
        @SuppressWarnings("deprecation")
		@Override
    	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
    	}

		/**
		 * A null or empty URL is consumed here, so the WebView never loads it, and is recorded as
		 * lastUrl.
		 */
		@SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	if(url == null || url.equals("")) {
        		lastUrl = url;
        		return true;
        	}

        	return handleUrlScheme(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlScheme(view, request.getUrl());
        }
        
        /**
         * Records the URI first so an about:blank replay can retry it. Any exception, not only a
         * missing app, returns false, with a toast of noAppFoundId when that id is nonzero;
         * handleUrlScheme returns true regardless.
         */
        private boolean launchExternalIntent(String action, Uri uri, int noAppFoundId) {
        	lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch(Exception e) {
                if(noAppFoundId != 0) {
                	Toast.makeText(getApplicationContext(), noAppFoundId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }    
        }
        
        /**
         * Like launchExternalIntent, but builds the intent with IntentHelper.createIntent and
         * always shows the generic no-app toast on failure.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
        	lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch(Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }    
        }
        
        /**
         * Returns true when the WebView must not load the URI itself. Checks run in order: app
         * links, then fixed schemes opened in other apps, then, with externalHandling on, every
         * remaining link. After that come two special URLs, and anything left loads in the WebView
         * and becomes lastUrl.
         */
        private boolean handleUrlScheme(WebView view, Uri sourceUri) {
            String scheme = sourceUri.getScheme();
            String uriString = sourceUri.toString();
            
            // App links are always consumed; a toast reports when none could be opened.
            if(UrlChecker.isAppLink(sourceUri)) {
            	if(!IntentHelper.openAppLink(Html122664.this, sourceUri)) {
            		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(sourceUri)), Toast.LENGTH_SHORT).show();
            	}
            	lastUrl = sourceUri.toString();
            	return true;
            }
            
            if("tel".equals(scheme)) {
                // Phone links open the dialer, which places no call, after conversion by
                // UrlChecker.getPhoneNumber and IntentFactory.prepareUri.
                launchExternalIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(sourceUri), 5432), R.string.dialer_not_available);
                return true;
            } else if(!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.prepareUri(sourceUri, 5432), scheme);
                return true;
            } else if("mailto".equals(scheme)) {
                launchExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(sourceUri, 5418), R.string.no_email_clients_configured);
                return true;
			} else if("geo".equals(scheme)) {
                launchExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(sourceUri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if("market".equals(scheme)) {
                launchExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(sourceUri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if("vnd.youtube".equals(scheme)) {
                launchExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(sourceUri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if(externalHandling) {
				Uri intentUri = null;
                String intentUriString = null;
                
				try {
                    if(UrlChecker.isWebUrl(sourceUri)) {
                    	lastUrl = uriString;
                    	return false;
                    } else {
                    	intentUri = IntentFactory.toExternalUri(sourceUri);
                    	intentUriString = intentUri.toString();
                    }

                    try {
                        IntentHelper.openUrl(view.getContext(), intentUriString);
                    } catch(android.content.ActivityNotFoundException anf2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = intentUriString;
                    return true;
                } catch (Exception ex2) {
				}

                if(UrlChecker.isWebUrl(sourceUri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(sourceUri))), Toast.LENGTH_SHORT).show();
                    lastUrl = uriString;
                } else if(intentUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = intentUriString;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(sourceUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = uriString;
                }

				return true;
            }
            
            // This asset URL is left for the WebView to load normally.
            if("file:///android_asset/webkit/".equals(uriString)) {
            	return false;
            }
            
            // about:blank is never loaded directly. If lastUrl has one of the listed schemes, it
            // is sent through handleUrlScheme again, otherwise lastUrl itself is loaded. For
            // example, after a mailto link sets lastUrl, a following about:blank reopens the mail
            // intent.
            if ("about:blank".equalsIgnoreCase(uriString)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean shouldHandle = false;
                
                if(lastUri != null) {
                	String lastScheme = lastUri.getScheme();
                	
                	shouldHandle = 
                		"mivorio".equals(lastScheme) ||
                		"tel".equals(lastScheme) ||
                		"mailto".equals(lastScheme) ||
                		"geo".equals(lastScheme) ||
                		"market".equals(lastScheme) ||
                		"vnd.youtube".equals(lastScheme) ||
                		"sms".equals(lastScheme) ||
                		"smsto".equals(lastScheme);
                }
                
                if(shouldHandle) {
                	handleUrlScheme(view, lastUri);
                } else {
                	view.loadUrl(lastUrl);
                }
                return true;
            }
            
	        lastUrl = uriString;
            return false;
        }
    }
    
	/**
	 * The refresh item is null until the menu exists, which is why onCreateOptionsMenu calls this
	 * again when a load is already running.
	 */
	protected final void startLoadingIndicator() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
	
	/**
	 * Back steps through WebView history first and only reaches the default handling when there is
	 * no earlier page.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if(keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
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
	public void onDestroy() {
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	/**
	 * Stores the refresh item for the web client and the loading indicator, and starts the
	 * indicator if a page is already loading.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
	    refreshMenuItem = menu.findItem(R.id.refresh);

		if(loading) {
			startLoadingIndicator();
		}
		
	    return super.onCreateOptionsMenu(menu);
	}
	
    /**
     * Refresh loads currentUrl rather than calling reload, so after an error has left about:blank
     * showing it retries the failed page. reload is used only before any page has started.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
	        case R.id.refresh:
	        	if(webView != null) {
		            if(currentUrl != null) {
			            webView.loadUrl(currentUrl);              
		            } else {
		            	webView.reload();
		            }
	        	}
	        	return true;
        }
        
        return super.onOptionsItemSelected(item);
    }    
    
    /**
     * Pauses the WebView by name through reflection, stops cookie syncing and clears resumed so no
     * error dialog is shown while paused.
     */
    @Override
    public void onPause() {
    	super.onPause();

    	invokeWebViewMethod("onPause");
	    CookieSyncManager.getInstance().stopSync();

	    resumed = false;
    }
    
    /**
     * Mirror of onPause: resumes the WebView and cookie syncing, and allows error dialogs again.
     */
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
    
	/**
	 * Retries the content ad after the base class's delayed-load handling.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
	}

    // Calls a public no-argument WebView method by name, ignoring any reflection failure.
    private void invokeWebViewMethod(String name) {
    	// Does nothing once the WebView has been released after a render-process loss.
    	if(webView != null) {
    		Class<WebView> webViewClass = WebView.class;
    		Method method;
    		try {
    			method = webViewClass.getMethod(name);
    			method.invoke(webView);
    		} catch(NoSuchMethodException ns1) {
    		} catch(IllegalAccessException ise1) {
    		} catch(InvocationTargetException ite1) {
    		}
    	}
    }
    
    /**
     * Null until onCreateOptionsMenu runs; every user checks for null first.
     */
    MenuItem refreshMenuItem;
    /**
     * Last non-blank URL whose load started, used for error filtering, Retry and refresh; null
     * before the first page starts.
     */
    private String currentUrl;
}
