/*
 * Shows one WebView screen: it loads a bundled asset page named by an intent extra, saved WebView
 * state, or a start URL from resources, and hands links with special schemes to other apps.
 * onCreate sets up the WebView and attaches PageChromeClient and PageWebViewClient. The client
 * records loadedUrl in onPageStarted; the refresh menu, the retry dialog and the check for a
 * failed main-page load all read it. handleUrlScheme routes each clicked link by scheme and
 * records lastUrl, which the about:blank branch uses to reopen the last link. Geolocation prompts
 * are parked in pendingGeoCallback and pendingGeoOrigin until a dialog or
 * onRequestPermissionsResult (request code 1) settles them.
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
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html122944 extends MivorioActivity {
	/**
	 * Both permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
	private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();
	/**
	 * -1 means not yet resolved, so onCreate resolves the id only once per instance.
	 */
	int activityId = -1;

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html122944_activity_title);
	}

	WebView webView;
	MenuItem refreshItem;
	/**
	 * The last URL, other than about:blank, that a page started loading. Refresh and Retry reload
	 * it, and showNoConnectionDialog compares against it to tell a main-page failure from a failed
	 * subresource.
	 */
	private String loadedUrl;
	/**
	 * True between onResume and onPause. The no-connection dialog is shown only while this is
	 * true.
	 */
	private boolean resumed;
	private int requestCode = -1;
	/**
	 * This is only assigned here, so handleUrlScheme always takes the sms/smsto branch and skips
	 * the externalLinkHandling branch.
	 */
	private boolean externalLinkHandling = false;
	/**
	 * Kept so onCreateOptionsMenu can start the refresh animation when the menu is built after a
	 * load has already begun.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, the WebView setting stays off and every page geolocation prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives all the zoom and wide-viewport settings below.
	 */
	private boolean zoomEnabled = true;

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (this.activityId == -1) {
			this.activityId = StationNames.getThemeId(this);
		}
		this.setToolbarTitle(R.string.Html122944_activity_title);
		
		// The sync manager must exist before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new PageChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name, so each app install gets its own
		// directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// Mixed content mode and third-party cookies are set only on API 21 and later, where these
		// methods exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to any app that can view its URL and MIME type. If none can,
		// IntentHelper.openUrl gets just the URL.
		webView.setDownloadListener(new DownloadListener() {
			@Override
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

		String pageName = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageName = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
		}

		if (pageName != null && !pageName.equals("")) {
			String pageUrl = "file:///android_asset/Html122944" + pageName;
			webView.loadUrl(pageUrl);
		}
		else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html122944_webview_content));
			}
		}
		
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Also stores the WebView's state, which onCreate restores when no page extra is given.
		// This is skipped after onRenderProcessGone has set webView to null.
		if (webView != null) {
			webView.saveState(outState);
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

	/**
	 * Looks up a public no-argument WebView method by name and calls it. Lookup and call failures
	 * are all swallowed, so a missing method makes this a no-op.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView == null) return;

		try {
			java.lang.reflect.Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		} catch (InvocationTargetException ex) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		}
	}

	/**
	 * Holds a WebView geolocation request while a rationale dialog or system permission request is
	 * pending.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // Only request code 1 with a parked callback is handled here; every other result goes to
	    // the superclass.
	    if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
	        // An empty result array, as from a cancelled request, counts as denied. Otherwise
	        // every entry must be granted, so [GRANTED, DENIED] gives false.
	        boolean granted = grantResults.length > 0;
	        for (int result: grantResults) {
	            if (result != PackageManager.PERMISSION_GRANTED) {
	                granted = false;
	                break;
	            }
	        }
	        // The final false tells WebView not to remember the decision, so the next prompt from
	        // this origin asks again.
	        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
	        pendingGeoCallback = null;
	        pendingGeoOrigin = null;
	    }
	    else {
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}

	final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size: an estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				int permissionFine = ContextCompat.checkSelfPermission(Html122944.this, Manifest.permission.ACCESS_FINE_LOCATION);
				boolean permissionFineGranted = (permissionFine == PackageManager.PERMISSION_GRANTED);
				int permissionCoarse = ContextCompat.checkSelfPermission(Html122944.this, Manifest.permission.ACCESS_COARSE_LOCATION);
				boolean permissionCoarseGranted = (permissionCoarse == PackageManager.PERMISSION_GRANTED);
				// The page gets location only when both fine and coarse permissions are held.
				boolean granted = permissionFineGranted && permissionCoarseGranted;
				if (granted) {
					callback.invoke(origin, true, false);
				}
				else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// If either permission needs a rationale, a dialog explains first: OK requests
					// both, while Cancel or dismissing it denies the parked callback.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html122944.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html122944.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html122944.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Html122944.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(cancelListener)
							.create()
							.show();
					}
					else {
						ActivityCompat.requestPermissions(Html122944.this, locationPermissions, 1);
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
	}

	final class PageWebViewClient extends WebViewClient {
		/**
		 * The target of the last handled link. The about:blank branch of handleUrlScheme replays
		 * or reloads it.
		 */
		String lastUrl = "";

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// After the renderer dies the WebView is destroyed and the field is cleared. Returning
			// true tells the system the app has handled the loss.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void showNoConnectionDialog(final WebView view, final String uri) {
			// Only a failure of the page in loadedUrl blanks the view; failed subresources are
			// ignored. Retry can reload loadedUrl because onPageStarted does not overwrite it with
			// about:blank.
			if (loadedUrl != null && loadedUrl.equals(uri)) {
				view.loadUrl("about:blank");
				if (resumed && !Html122944.this.isFinishing()) {
					AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(Html122944.this);
					errorDialogBuilder.setTitle("No Internet connection");
					errorDialogBuilder.setMessage("Please check your connection and try again.");
					errorDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (loadedUrl != null) {
								view.loadUrl(loadedUrl);
							};
						}
					});
					errorDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog errorDialog = errorDialogBuilder.create();
					errorDialog.show();
				}
			}
		}

	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	showNoConnectionDialog(view, failingUrl);
	    }

	    @TargetApi(Build.VERSION_CODES.N)
	    @Override
	    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
	        int code = error.getErrorCode();
	        // The error code is read but only the URL is passed on, so every error shows the same
	        // no-connection dialog.
	        showNoConnectionDialog(view, request.getUrl().toString());
	    }

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so loadedUrl keeps the page that failed.
			if (!url.equals("about:blank")) {
				loadedUrl = url;
			}
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem); 
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history once the blank error page finishes leaves canGoBack false, so
			// onKeyDown passes Back to the activity.
			if (url.equals("about:blank")) view.clearHistory();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed, so WebView loads nothing.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);

			return handleUrlScheme(view, uri);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlScheme(view, request.getUrl());
		}

		/**
		 * Returns false and shows the message on any exception; a failMessageId of 0 suppresses
		 * the toast. Callers here ignore the result and still return true.
		 */
		private boolean startActivityOrToast(String actionName, Uri uri, int failMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(actionName, uri); 
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				if (failMessageId != 0) {
					Toast.makeText(getApplicationContext(), failMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private boolean startSchemeIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returning true stops WebView from loading the URI itself. The checks run in order, so a
		 * URI that UrlChecker.isWebUrl accepts always goes to IntentHelper.openAppLink and never
		 * reaches the later scheme branches.
		 */
		private boolean handleUrlScheme(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UrlChecker.isWebUrl(uri)) {
				if (!IntentHelper.openAppLink(Html122944.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// tel URIs go through UrlChecker.getPhoneNumber before IntentFactory.prepareUri and
				// open in the dialer.
				Uri targetUri = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432);
				startActivityOrToast(Intent.ACTION_DIAL, targetUri, R.string.dialer_not_available);
				return true;
			} else if (!externalLinkHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri targetUri = IntentFactory.prepareUri(uri, 5432);
				startSchemeIntent(targetUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri targetUri = IntentFactory.prepareUri(uri, 5418);
				startActivityOrToast(Intent.ACTION_VIEW, targetUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri targetUri = IntentFactory.prepareUri(uri, 5418);
				startActivityOrToast(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri targetUri = IntentFactory.prepareUri(uri, 5432);
				startActivityOrToast(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri targetUri = IntentFactory.prepareUri(uri, 5383);
				startActivityOrToast(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (externalLinkHandling) {
    			String externalUrl = null;
    			Uri externalUri = null;
				try {
					if (UrlChecker.isWebUrl(uri)) {
						lastUrl = url;
						return false;
					}
					externalUri = IntentFactory.toExternalUri(uri);
					externalUrl = externalUri.toString();

					try { 
						IntentHelper.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;
				} catch (Exception e) {
				}

				if (UrlChecker.isWebUrl(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				} else if (externalUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
					lastUrl = externalUrl;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				}

				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// a blank page after a handled scheme link: reopen the last link instead
				Uri lastUri = Uri.parse(lastUrl);
				boolean handled = lastUri != null && (
					"mivorio".equals(lastUri.getScheme()) ||
					"tel".equals(lastUri.getScheme()) ||
					"mailto".equals(lastUri.getScheme()) ||
					"geo".equals(lastUri.getScheme()) ||
					"market".equals(lastUri.getScheme()) ||
					"vnd.youtube".equals(lastUri.getScheme()) ||
					"sms".equals(lastUri.getScheme()) ||
					"smsto".equals(lastUri.getScheme())
				);

				// Scheme links are replayed through this method, which cannot loop on this branch
				// because their scheme is never about:blank. Any other lastUrl is loaded straight
				// into the WebView.
				if (handled) {
					handleUrlScheme(view, lastUri);
				}
				else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Any other URL is recorded and loaded by the WebView.
				lastUrl = url;
			}

			return false;
		}
	}

	protected final void startRefreshAnimation() {
		// Does nothing until the menu exists; onCreateOptionsMenu calls this again for a load
		// already in progress.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history before it closes the activity.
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
		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Refresh reloads loadedUrl rather than the current URL, so after an error has
				// blanked the view it returns to the page that failed.
				if (loadedUrl != null) {
					webView.loadUrl(loadedUrl);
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
		super.onPause();
		
		// Pauses the WebView, stops cookie syncing and clears resumed so that no error dialog
		// opens while the activity is in the background.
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad into the same container as onCreate once the delayed load is triggered.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

}
