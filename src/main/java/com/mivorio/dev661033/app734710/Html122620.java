/*
 * Shows one WebView screen that loads a bundled HTML asset, a restored session or a configured
 * start URL, and hands non-web links (phone, SMS, mail, maps, store, video and app links) to other
 * apps through intents. onCreate configures the WebView, attaches PageClient for navigation and
 * load errors and ChromeClient for storage quota and geolocation prompts, then picks what to load.
 * PageClient and the activity share currentUrl, lastUrl, loading and resumed: page start and
 * finish callbacks write them, and the refresh item, the retry dialog and the about:blank replay
 * read them. Geolocation is a two-step handshake: ChromeClient parks the WebView callback and
 * origin in fields, and onRequestPermissionsResult answers and clears them later.
 */
package com.mivorio.dev661033.app734710;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Html122620 extends MivorioActivity {

    /**
     * Both permissions are requested together, and onRequestPermissionsResult grants location only
     * if every entry comes back granted.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Request code that onRequestPermissionsResult matches; any other code goes to the superclass.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 1;
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

	WebView webView;

    /**
     * Last page URL seen in onPageStarted, excluding about:blank, so it keeps pointing at a failed
     * page after the error handler blanks the view; null until the first page starts.
     */
    private String currentUrl;

    /**
     * True only between onResume and onPause; handleLoadError shows its dialog only while this is
     * true.
     */
    private boolean resumed;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem;
    int pendingIndex = -1;
    private int pendingCode = -1;

	/**
	 * When false, sms and smsto go through launchIntentForUrl; when true, they fall into the
	 * fallback branch of handleUrl along with other unmatched non-web schemes.
	 */
	private boolean fallbackEnabled = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can show the
     * refreshing state at once.
     */
    private boolean loading = false;
    /**
     * Only assigned here, so setGeolocationEnabled is never called and ChromeClient denies every
     * geolocation prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Held from the permission request until its result; both this and pendingGeoOrigin being
     * non-null marks a prompt that is still waiting.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    protected boolean isParentReachable() {
        return Html122620.helper.isReachable(this, "material");
    }
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122620_activity_title);
    }

	protected boolean isToolbarEnabled() {
		return true;
	}

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	protected boolean isDetailActivity() {
		return false;
	}

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122620_activity_title);

        // The sync manager must exist before getInstance() is called in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		WebChromeClient chromeClient = new ChromeClient();
		webView.setWebChromeClient(chromeClient);
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		WebViewClient client = new PageClient();
		webView.setWebViewClient(client);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's own data directory, built from the package name.
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies are only set on Lollipop and later, where
        // these APIs exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
		boolean zoomControlsEnabled = false;
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(zoomControlsEnabled);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that views the URL with its MIME type; if none exists,
        // the URL is opened in a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

		String navUrl = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra can return null, which the check below treats like an empty extra.
			navUrl = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
		}
        if (navUrl != null && !navUrl.equals("")) {
            webView.loadUrl("file:///android_asset/Html122620" + navUrl);
        } else {
            // Saved history is restored only when no explicit page was requested, so a navigation
            // extra always wins.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html122620_webview_content));
            }
        }

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is null after the render process has gone, so saving is skipped then.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_LOCATION:
                // Acts only if a geolocation prompt is pending; otherwise the result belongs to
                // the superclass.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // An empty result array, as when the request is interrupted, is answered as a
                    // denial.
                    if (grantResults.length > 0) {
                        boolean allGranted = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                allGranted = false;
                                break;
                            }
                        }
                        // The last argument false stops the WebView from remembering the decision,
                        // so the page is asked again next time.
                        pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
                        // Clearing both fields prevents a later result from answering the same
                        // callback twice.
                        pendingGeoCallback = null;
                        pendingGeoOrigin = null;
                    } else {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        pendingGeoCallback = null;
                        pendingGeoOrigin = null;
                    }
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	protected final void showRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Check if the key event was the Back button and if there's history
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        // Consuming the key here keeps the activity open while the page has history; without
	        // history, Back falls through to the superclass.
	        webView.goBack();
	        return true;
	    }
	    // Let super handle other key events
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
		// The reference lets page callbacks toggle the item; if a load is already running, the
		// refreshing state is applied immediately.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			showRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case R.id.refresh:
			if (webView != null) {
                // Reloading currentUrl rather than calling reload() means that after an error has
                // replaced the page with about:blank, refresh retries the failed page instead of
                // reloading the blank one.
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

    @Override
    public void onPause() {
        super.onPause();
        // Called by name so that a failure to find or invoke the method is ignored rather than
        // thrown.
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
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    // Calls a no-argument WebView method by name via reflection
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public, no-argument methods; lookup and invocation failures
                // are swallowed below.
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                // Ignore
            }
        }
    }

	/**
	 * Decides, for each navigation, whether the WebView loads the URL (return false) or whether it
	 * is handled here (return true), and tracks lastUrl for the about:blank replay.
	 */
	final class PageClient extends WebViewClient {

		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
			// Destroys the crashed WebView and returns true so the app keeps running; webView then
			// stays null, which onSaveInstanceState, onPause, onResume and refresh check.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private boolean launchIntentForUri(String action, Uri uri, int failMessageId) {
            // lastUrl is recorded before launching, so an about:blank request can replay this
            // link; a failMessageId of 0 suppresses the toast.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (failMessageId != 0) {
                    Toast.makeText(getApplicationContext(), failMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

		private boolean launchIntentForUrl(Uri uri, String scheme) {
            // Like launchIntentForUri, but the intent comes from IntentHelper.createIntent and any
            // failure shows a fixed toast.
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
		}

		private void handleLoadError(final WebView view, String failingUrl) {
			// Only errors for the current page count, so failures of other URLs are ignored. The
			// view is blanked, but currentUrl keeps the failing URL because onPageStarted skips
			// about:blank, which lets Retry and refresh reload it.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				// No dialog is shown while the activity is paused or finishing.
				if (resumed && !isFinishing()) {
					// No internet connection
					android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html122620.this);
					dialogBuilder.setTitle("No Internet connection");
					dialogBuilder.setMessage("Please check your connection and try again.");
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					};
					dialogBuilder.setPositiveButton("Retry", listener);
					dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialogBuilder.create().show();
				}
			}
		}

        @TargetApi(Build.VERSION_CODES.N)
		@Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// The error code is not used; every error is handled the same way.
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
        }

		/**
		 * URL most recently routed by handleUrl or the launch helpers; the about:blank branch
		 * replays it.
		 */
		String lastUrl = "";
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Html122620.this.loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Cookies are flushed after every finished page.
			CookieSyncManager.getInstance().sync();
			String realUrl = url;
			// Clearing history on the blank page makes canGoBack false, so Back leaves the
			// activity instead of stepping back from the blank page.
			if (realUrl.equals("about:blank")) {
				view.clearHistory();
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			Html122620.this.loading = true;
			showRefreshing();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed and nothing loads.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
			// API 24+ entry point; it routes through the same handleUrl as the older string
			// variant.
			return handleUrl(view, request.getUrl());
		}

		/**
		 * The order of checks sets priority: app links first, then fixed schemes, then fallback,
		 * then the special asset URL and about:blank, and finally plain loading in the WebView.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

            if (UrlChecker.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html122620.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
				// tel links open the dialer with the number rather than placing a call.
				launchIntentForUri("android.intent.action.DIAL", IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!fallbackEnabled && ("sms".equals(scheme)|| "smsto".equals(scheme))) {
                launchIntentForUrl(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntentForUri("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntentForUri("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntentForUri("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
                launchIntentForUri("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
			} else if (fallbackEnabled) {
				String newUrl = null;
                Uri externalUri = null;
				try {
					if (!UrlChecker.isWebUrl(uri)) {
                        externalUri = IntentFactory.toExternalUri(uri);
                        newUrl = externalUri.toString();
					} else {
                        lastUrl = url;
                        return false;
                    }
				}
				catch (Exception e) {
					newUrl = null;
				}
				if (newUrl != null) {
                    try {
                        try {
                            String targetUrl = newUrl;
                            // A missing browser only shows a toast; the link still counts as
                            // handled, and lastUrl becomes the converted URL.
                            IntentHelper.openUrl(view.getContext(), targetUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = newUrl;
                        return true;
                    } catch (Exception e) {
                        // Fall through to the failure message below
                    }
				}
				// The toast names the original URI if it is a web URI, otherwise the converted URI
				// if conversion got that far, otherwise the original.
				if (UrlChecker.isWebUrl(uri)) {
					lastUrl = url;
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
				} else if (externalUri != null) {
					lastUrl = newUrl;
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
				} else {
					lastUrl = url;
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean uses3rdParty = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					uses3rdParty = ("mivorio".equals(lastScheme) || 
							"tel".equals(lastScheme) || 
							"mailto".equals(lastScheme) || 
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme));
				}
				if (uses3rdParty) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Ordinary URLs are recorded and loaded by the WebView itself.
				lastUrl = url;
				return false;
			}
		}
	}

    /**
     * Grows storage quotas on demand and answers page geolocation prompts using runtime
     * permissions.
     */
    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each request gets double the page's estimate; for example, an estimate of 5 MB
            // yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// If either permission is missing, both are requested, and the prompt waits in the
				// pending fields.
				if (ContextCompat.checkSelfPermission(Html122620.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Html122620.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// When the system asks for a rationale, a dialog explains the request first:
					// the positive button requests permissions, and the negative button or
					// cancelling denies the prompt.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html122620.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html122620.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122620.this);
						DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html122620.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;

								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						builder.setMessage(message)
								.setPositiveButton(android.R.string.ok, selectListener)
								.setNegativeButton(android.R.string.cancel, selectListener)
								.setOnCancelListener(cancelListener)
								.create().show();
					} else {
						// The result arrives in onRequestPermissionsResult, which answers the
						// parked callback.
						ActivityCompat.requestPermissions(Html122620.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
					}
				} else {
					// Permissions are already held, so the origin is allowed without the WebView
					// remembering the decision.
					callback.invoke(origin, true, false);
				}
			} else {
				// Geolocation is off, so every origin is denied.
				callback.invoke(origin, false, false);
			}
        }

    }

}
