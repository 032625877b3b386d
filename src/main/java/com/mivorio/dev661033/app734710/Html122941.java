/*
 * Shows a page in an embedded WebView and routes the links it opens. onCreate configures the
 * WebView, attaches a ChromeClient for storage quota and geolocation prompts and a WebClient for
 * page events and link routing. It then loads a bundled asset page named by the launching intent,
 * the saved WebView state, or a page from a string resource. WebClient keeps the current top-level
 * URL and the last handled link; the refresh item and the connection-error Retry reload the
 * former. A geolocation prompt waiting on runtime permission parks its callback in fields until
 * onRequestPermissionsResult answers it for request code 1.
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

public class Html122941 extends MivorioActivity {
	int pendingIndex = -1;
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Last URL a page load started with, never about:blank; refresh and Retry reload it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the connection-error dialog is only shown while it is
	 * true.
	 */
	private boolean resumed;
	private int lastIndex = -1;
	/**
	 * Only assigned here, so handleUrl always takes its default branch and sms links always go
	 * through launchSchemeIntent.
	 */
	private boolean customSchemeHandling = false;
	/**
	 * True from onPageStarted to onPageFinished, so a menu created mid-load can still show the
	 * refresh action.
	 */
	private boolean loading = false;
	/**
	 * While false, the WebView geolocation setting stays off and every prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Set only while a permission request or rationale dialog is pending;
     * onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both permissions are requested together with request code 1, which
     * onRequestPermissionsResult checks.
     */
    private static String[] locationPermissions = new String[]{
    	android.Manifest.permission.ACCESS_FINE_LOCATION,
    	android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
        return getString(R.string.Html122941_activity_title);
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

    @Override
    protected void setContentView() {
		setContentView(R.layout.webview_main);
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html122941_activity_title);

		// Creates the sync manager that onPageFinished, onPause and onResume later fetch with
		// getInstance.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Points the HTML5 database store at the app's own databases directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
				
		// Plugin state is only set on platforms newer than SDK level 7.
		if (android.os.Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available, but the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads go to an app that can view the URL with its MIME type; when none exists,
		// IntentHelper.openUrl gets the URL instead.
		webView.setDownloadListener(new DownloadListener() {
		    public void onDownloadStart(String url, String userAgent,
		                                String contentDisposition, String mimetype,
		                                long contentLength) {
		    	final Intent intent = new Intent(Intent.ACTION_VIEW);
		    	intent.setDataAndType(Uri.parse(url), mimetype);
		    	try {
		    		startActivity(intent);
		    	} catch (ActivityNotFoundException ex) {
		    		IntentHelper.openUrl(webView.getContext(), url);
		    	}
		    }
		});

		String startPage = "";
		Intent intent = getIntent();
		if (intent != null)
			startPage = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
		if (startPage != null && !startPage.equals("") && isWithinAssetFolder("Html122941" + startPage))
			webView.loadUrl("file:///android_asset/Html122941" + startPage);
		else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Html122941_webview_content));
		
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which is used when no valid start page is supplied.
		if (webView != null)
			webView.saveState(outState);
	}

	/**
	 * Returns false when the path climbs above its first segment. It strips the query and
	 * fragment, decodes percent escapes and turns backslashes into slashes. It then walks the
	 * segments after the first with a depth that starts at 1: ".." lowers it, named segments raise
	 * it, and empty or "." segments are ignored. Example: "Html122941/a/../b.html" gives depth 1,
	 * 2, 1, 2 and returns true; "Html122941/../x" drops to 0 and returns false.
	 */
	private static boolean isWithinAssetFolder(String assetPath) {
		String path = assetPath;
		int query = path.indexOf('?');
		if (query >= 0)
			path = path.substring(0, query);
		int fragment = path.indexOf('#');
		if (fragment >= 0)
			path = path.substring(0, fragment);
		// Decoding before the split means an encoded separator or dot sequence is counted like a
		// literal one.
		path = Uri.decode(path).replace('\\', '/');
		String[] segments = path.split("/");
		int depth = 1;
		for (int i = 1; i < segments.length; i++) {
			String segment = segments[i];
			if (segment.equals("..")) {
				if (--depth < 1)
					return false;
			} else if (segment.length() > 0 && !segment.equals(".")) {
				depth++;
			}
		}
		return true;
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a result for request code 1 with a parked prompt is handled here; anything else
        // goes to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allPermissionsGranted = true;
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }
            } else
                allPermissionsGranted = false;
            // The last argument false asks the WebView not to retain the decision, so the origin
            // is asked again next time.
            pendingGeoCallback.invoke(pendingGeoOrigin, allPermissionsGranted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    final class ChromeClient extends WebChromeClient {
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, 
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

        /**
         * With geolocation disabled, the origin is denied. When both permissions are already held,
         * it is allowed. Otherwise the callback is parked and either a rationale dialog or the
         * system request follows.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        	if (geolocationEnabled) {
	            if (ContextCompat.checkSelfPermission(Html122941.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
	                    && ContextCompat.checkSelfPermission(Html122941.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
	                callback.invoke(origin, true, false);
	                return;
	            }
	
	            // Parked before asking, because the answer arrives later in
	            // onRequestPermissionsResult or in the dialog listeners.
	            pendingGeoCallback = callback;
	            pendingGeoOrigin = origin;
	            
	            if (ActivityCompat.shouldShowRequestPermissionRationale(Html122941.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
	            		|| ActivityCompat.shouldShowRequestPermissionRationale(Html122941.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
	            	String message = getString(R.string.location_permission_request);
	            	// Positive starts the system request, whose outcome comes back through
	            	// onRequestPermissionsResult; negative denies the origin immediately.
	            	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html122941.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
							}
						}
	            	};
	            	// Cancelling the dialog denies like the negative button, so the WebView
	            	// callback still gets an answer.
	            	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
	            	};
	            	android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Html122941.this);
	            	alertBuilder.setMessage(message)
	            		.setPositiveButton(android.R.string.ok, listener)
	            		.setNegativeButton(android.R.string.cancel, listener)
	            		.setOnCancelListener(cancelListener)
	            		.create().show();
	            } else
                	ActivityCompat.requestPermissions(Html122941.this, locationPermissions, 1);
        	} else
        		callback.invoke(origin, false, false);
        }    	
    }
	
    final class WebClient extends WebViewClient {
    	/**
    	 * Last link routed by handleUrl, used to re-handle or reload when navigation lands on
    	 * about:blank.
    	 */
    	String lastUrl = "";
    	
		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// After the renderer dies, the WebView is destroyed and the field nulled; the null
			// checks in refresh, state saving and invokeWebViewMethod guard later use. Returning
			// true reports the crash as handled.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void showConnectionError(final WebView view, final String failingUrl) {
			// Acts only when the failure is the current top-level page, so a failing subresource
			// leaves the page alone. about:blank replaces the error page, and onPageStarted keeps
			// currentUrl so Retry can reload it.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				// The dialog is skipped while the activity is paused or finishing.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122941.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					       public void onClick(DialogInterface dialog, int id) {
					    	   if (currentUrl != null)
					    		   view.loadUrl(currentUrl);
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
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Excluding about:blank keeps currentUrl pointing at the real page after an error
			// blanks the view.
			if (!url.equals("about:blank"))
				currentUrl = url;
			loading = true;
			showRefreshAction();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
			 
			// Clears all back history once the blank page is loaded.
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Both error callbacks funnel here with the failing URL as a string.
			showConnectionError(view, failingUrl);
		}
		
	    @TargetApi(Build.VERSION_CODES.N)
	    @Override
	    public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
	    	error.getErrorCode();
	        showConnectionError(view, request.getUrl().toString());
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
			// A null or empty URL is swallowed: returning true stops the WebView from loading it.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}
		
	    @TargetApi(Build.VERSION_CODES.N)
	    @Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	    	Uri uri = request.getUrl();
	    	return handleUrl(view, uri);
	    }

	    /**
	     * Records the link before launching, so a following about:blank can re-handle it. Any
	     * exception, including a missing handler, shows the toast when the resource id is nonzero
	     * and returns false; handleUrl ignores that result and still consumes the URL.
	     */
	    private boolean launchIntent(String action, Uri uri, int errorStringResId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorStringResId != 0)
                    Toast.makeText(getApplicationContext(), errorStringResId, Toast.LENGTH_SHORT).show();
                return false;
            }
	    }

	    /**
	     * Like launchIntent, but IntentHelper builds the intent from the scheme, and
	     * failures always show the same toast.
	     */
	    private boolean launchSchemeIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

	    }

	    /**
	     * Follows the shouldOverrideUrlLoading contract: true keeps the WebView from loading the
	     * URI, false lets it load. Internal URIs are checked first, then tel, sms and smsto,
	     * mailto, geo, market and vnd.youtube. Anything left goes to the custom or default branch.
	     */
	    private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// Internal URIs are always consumed, even when opening them fails.
			if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122941.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
			}
				
				if ("tel".equals(scheme)) {
                    // ACTION_DIAL opens the dialer with the number filled in rather than placing
                    // the call.
                    launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                    return true;
                }

				if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    // With custom handling on, sms links fall through to the custom branch below.
                    if (!customSchemeHandling) {
                        uri = IntentFactory.prepareUri(uri, 5432);
                        launchSchemeIntent(uri, scheme);
                        return true;
                    }
				}

				if ("mailto".equals(scheme)) {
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

				// Web URIs load in the WebView; other URIs are resolved by IntentFactory and
				// opened outside. If anything throws, the toast names the web URI, the resolved
				// URI, or the raw URI, in that order.
				if (customSchemeHandling) {
					Uri parsedUri = null;
					String parsedUrl = null;
					try {
						if (UrlChecker.isWebUrl(uri)) {
							lastUrl = url;
							return false;
						} else {
							parsedUri = IntentFactory.toExternalUri(uri);
							parsedUrl = parsedUri.toString();
							try {
								IntentHelper.openUrl(view.getContext(), parsedUrl);
							} catch (ActivityNotFoundException ex) {
								Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
							}
							lastUrl = parsedUrl;
							
							return true;
						}
					} catch (Exception ex) {
						if (UrlChecker.isWebUrl(uri)) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
							lastUrl = url;
						} else if (parsedUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(parsedUri)), Toast.LENGTH_SHORT).show();
							lastUrl = parsedUrl;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = url;
						}
					}
				} else {
                    // The default branch lets the WebView load this asset path unchanged and
                    // handles about:blank specially. Any other URL loads in the WebView and
                    // becomes lastUrl.
                    if ("file:///android_asset/webkit/".equals(url))
				        return false;
				    else if ("about:blank".equalsIgnoreCase(url)) {
				        // Re-handle the link that led to the blank page, or reload it
				        String lastUrlString = lastUrl;
				        Uri lastUrl = Uri.parse(lastUrlString);
                        String lastScheme = "";
                        if (lastUrl != null)
                            lastScheme = lastUrl.getScheme();
                        // When the last link used one of the externally handled schemes, handleUrl
                        // runs again for it. Example: a mailto link recorded by launchIntent is
                        // relaunched when navigation then lands on about:blank. Any other last URL
                        // is loaded over the blank page.
                        if ("mivorio".equals(lastScheme)
                                || "tel".equals(lastScheme)
                                || "mailto".equals(lastScheme)
                                || "geo".equals(lastScheme)
                                || "market".equals(lastScheme)
                                || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme)
                                || "smsto".equals(lastScheme)
                                ) {
                            handleUrl(view, lastUrl);
                        } else
				            view.loadUrl(lastUrlString);
				    } else {
				        lastUrl = url;
				        return false;
				    }
				}
				
				// Reached after about:blank handling and after an exception in the custom branch;
				// both consume the URL.
				return true;		
	    }
    }

    /**
     * Called when a load starts and when the menu is created mid-load; does nothing until the menu
     * exists.
     */
    protected final void showRefreshAction() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only with no history does the activity handle the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
    @Override
	public void onStart() {
		super.onStart();
	};

    @Override
	public void onStop() {
		super.onStop();
	};

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.webview_options_menu, menu);
	    // Kept so page events can update it; the menu may be created after a load already started,
	    // hence the loading check.
	    refreshItem = menu.findItem(R.id.refresh);
	    if (loading)
			showRefreshAction();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh loads currentUrl instead of reload(), so after an error it fetches the real page
		// rather than the blank one.
		if (item.getItemId() != R.id.refresh) {
			return super.onOptionsItemSelected(item);
		} else {
			if (webView != null) {
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
			return true;
		}
	}

	@Override
    public void onPause() {
        super.onPause();
		
		// Forwarded by reflection; the cookie sync stopped here restarts in onResume.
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

	/**
	 * Repeats the ad setup from onCreate when ads load late.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it. A missing method or
	 * access failure is ignored, and an exception thrown by the method is swallowed. Does nothing
	 * once webView is null, for example after the renderer died.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException ex) {
				// failed
			} catch (IllegalAccessException ex) {
				// failed
			} catch (InvocationTargetException ex) {
				// suppress exception thrown by method
			}
		}
	}
}
