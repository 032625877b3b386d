/*
 * Shows a page in an embedded WebView inside a toolbar activity. The page is a bundled asset named
 * by the launch intent, else the saved browsing state, else a default URL from resources. Two
 * inner clients feed WebView events back into the activity's fields. The page client tracks the
 * current and last-handled URLs, drives the refresh menu item and sends non-web schemes to other
 * apps. The chrome client answers storage-quota and geolocation prompts. A geolocation prompt
 * parks its callback and origin in fields, which the permission-result callback later answers and
 * clears.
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
import android.support.v4.view.MenuItemCompat;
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

public class Html122691 extends MivorioActivity {
	WebView webView;
	MenuItem refreshItem;
	int requestCode = -1;
	private int ignoredCode = -1;
	/**
	 * When true, handleUrl lets web URLs load in the view and sends every other link to an
	 * external app; the sms/smsto branch applies only while this is false.
	 */
	private boolean useNativeIntents = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can restore the
	 * refreshing state if the menu is built mid-load.
	 */
	private boolean pageLoading = false;
	/**
	 * True only between onResume and onPause; showLoadError shows its dialog only while this
	 * holds.
	 */
	private boolean resumed;
	/**
	 * While false, onCreate leaves WebView geolocation off and every geolocation prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Last URL that started loading other than about:blank; used for Retry and refresh, and to
	 * tell main-page failures from subresource failures.
	 */
	private String currentUrl;
	/**
	 * A geolocation answer pending a runtime permission request; onRequestPermissionsResult
	 * invokes it and then nulls both fields.
	 */
	private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;
	/**
	 * Fine and coarse location are always requested together under request code 1.
	 */
	private static String [] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	public Html122691() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html122691_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html122691_activity_title);

		// Created before any page loads because onPageFinished, onPause and onResume all call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebChromeHandler());
		if(geolocationEnabled)	webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new WebPageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if(android.os.Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Built-in zoom is on while its on-screen buttons are hidden, so pinch zoom works without
		// overlay controls.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, String userAgent,
					String contentDisposition, final String mimeType,
					long contentLength) {
				// Asks another app to view the download with its MIME type; if none accepts that
				// pair, IntentHelper.openUrl is tried with the bare URL.
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String pagePath = "";
		Intent startIntent = getIntent();
		if(startIntent != null)	pagePath = startIntent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
		if((pagePath != null) && !pagePath.equals("")) {
			String url = "file:///android_asset/Html122691" + pagePath;
			webView.loadUrl(url);
		} else if(savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html122691_webview_content));
		}

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView's back/forward state so onCreate can restore it when no page extra is
		// given.
		if(webView != null)	webView.saveState(outState);
	}

	final class WebPageClient extends WebViewClient {
		/**
		 * Last URL seen by handleUrl or the launch helpers; replayed when about:blank is
		 * requested.
		 */
		String lastUrl = "";

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if(webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		/**
		 * Acts only when the failing URL is currentUrl, so a failed image or script on the page is
		 * ignored. It swaps in about:blank, which onPageStarted does not record, so Retry reloads
		 * the page that failed.
		 */
		private void showLoadError(final WebView view, String failingUrl) {
			if((currentUrl != null) && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				// The dialog is skipped while the activity is paused or finishing.
				if(resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Html122691.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(currentUrl != null)	view.loadUrl(currentUrl);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so the error page never replaces the real page as
			// currentUrl.
			if(!url.equals("about:blank"))	currentUrl = url;
			pageLoading = true;
			showRefreshing();
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if(refreshItem != null)	android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			// Flushes cookies to storage after every finished page.
			CookieSyncManager.getInstance().sync();
			if(url.equals("about:blank")) {
				// Clearing history once the blank page finishes stops the back key from returning
				// to it. This also drops all earlier entries.
				view.clearHistory();
			}
		}
		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			showLoadError(view, failingUrl);
		}
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			showLoadError(view, request.getUrl().toString());
		}
		@Override
		public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, String url) {
			if((url == null) || url.equals("")) {
				lastUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		/**
		 * Records lastUrl before launching, so about:blank can replay it even if the launch fails.
		 * Returns true on success. On any exception it returns false and shows a toast when
		 * alternateStringId is non-zero.
		 */
		private boolean launchIntent(String action, Uri uri, int alternateStringId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if(alternateStringId != 0)	Toast.makeText(getApplicationContext(), alternateStringId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		/**
		 * Like launchIntent, but the intent comes from IntentHelper.createIntent with the
		 * scheme, and failure always shows the no-app toast.
		 */
		private boolean launchIntentFromUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				startActivity(IntentHelper.createIntent(uri, scheme));
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returns true when the WebView must not load the URL and false to let it load. Checks run
		 * in order: app links, the fixed schemes, native-intent mode, the webkit asset,
		 * about:blank, then a normal load.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();
			// App links are always consumed, even if opening them fails.
			if(UrlChecker.isAppLink(uri)) {
				if(!IntentHelper.openAppLink(Html122691.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			if("tel".equals(scheme)) {
				String number = UrlChecker.getPhoneNumber(uri);
				Uri dialUri = IntentFactory.prepareUri(number, 5432);
				if(launchIntent(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available))	return true;
			} else if(!useNativeIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				if(launchIntentFromUri(IntentFactory.prepareUri(uri, 5432), scheme))	return true;
			} else if("mailto".equals(scheme)) {
				if(launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured))	return true;
			} else if("geo".equals(scheme)) {
				if(launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location))	return true;
			} else if("market".equals(scheme)) {
				if(launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link))	return true;
			} else if("vnd.youtube".equals(scheme)) {
				if(launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url))	return true;
			} else if(useNativeIntents) {
				Uri newUri = null;
				try {
					if(UrlChecker.isWebUrl(uri)) {
						lastUrl = urlString;
						return false;
					}
					newUri = IntentFactory.toExternalUri(uri);
					String url = newUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), url);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
				} catch (Exception e) {
					if(UrlChecker.isWebUrl(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					} else if(newUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
						lastUrl = newUri.toString();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					}
				}
				return true;
			} else if("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			} else if("about:blank".equalsIgnoreCase(urlString)) {
				uri = Uri.parse(lastUrl);
				if(uri != null) {
					scheme = uri.getScheme();
				} else {
					scheme = "";
				}
				boolean isScheme = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
				if(isScheme) {
					handleUrl(view, uri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Any other URL loads in the WebView and becomes lastUrl.
				lastUrl = urlString;
				return false;
			}
			// Reached only when a scheme branch's launch failed; the URL is still consumed so the
			// WebView does not try to load that scheme.
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}
	}

	/**
	 * Does nothing until onCreateOptionsMenu has set refreshItem.
	 */
	protected final void showRefreshing() {
		if(refreshItem != null)	android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks WebView history first; with no history left, the default handling runs.
		if((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onStart() {
		super.onStart();
	}
	public void onStop() {
		super.onStop();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// Covers a menu created after onPageStarted has already fired.
		if(pageLoading)	showRefreshing();
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() != R.id.refresh) {
			// handle default options;
			return super.onOptionsItemSelected(item);
		}

		if(webView != null) {
			// Loading currentUrl rather than calling reload recovers after an error, since the
			// view then shows about:blank. reload is used only when no page has started.
			if(currentUrl != null)	webView.loadUrl(currentUrl);
			else					webView.reload();
		}
		return true;
	}

	public void onPause() {
		super.onPause();
		// Pauses the WebView, stops cookie syncing and clears resumed, which blocks the error
		// dialog.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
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
		// Mirrors onPause: resumes the WebView and cookie syncing and re-enables the error dialog.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Repeats the content ad load from onCreate when the delayed load fires.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it; lookup or call failures
	 * are swallowed, and the call is a no-op once webView is null.
	 */
	private void invokeWebViewMethod(String name) {
		if(webView == null)	return;
		Method m = null;
		try {
			m = WebView.class.getMethod(name);
			m.invoke(webView);
		} catch (NoSuchMethodException e1) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	final class WebChromeHandler extends WebChromeClient {
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each overflow grants twice the estimated size; an estimate of 5 MB sets the quota to
			// 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Callbacks pass retain=false, so the answer is not remembered and the page may prompt
			// again.
			if(!geolocationEnabled)	callback.invoke(origin, false, false);
			else {
				// Grants at once only when both location permissions are already held.
				if((ContextCompat.checkSelfPermission(Html122691.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(ContextCompat.checkSelfPermission(Html122691.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
					return;
				}
				// Saved so the dialog listeners and onRequestPermissionsResult can answer the
				// prompt later.
				locationCallback = callback;
				locationOrigin = origin;

				// A rationale dialog is shown first when the system asks for one; otherwise
				// permission is requested directly.
				if(ActivityCompat.shouldShowRequestPermissionRationale(Html122691.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Html122691.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					String message = getString(R.string.location_permission_request);

					DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The positive button starts the permission request, and the negative
							// button denies the prompt.
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html122691.this, locationPermissions, 1);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								locationCallback.invoke(locationOrigin, false, false);
							default:
								break;
							}
						}
					};
					// Dismissing the dialog without a button also denies the prompt.
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							locationCallback.invoke(locationOrigin, false, false);
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(Html122691.this);
					AlertDialog alertDialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
					alertDialog.show();
				} else {
					ActivityCompat.requestPermissions(Html122691.this, locationPermissions, 1);
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if((requestCode == 1) && (locationCallback != null) && (locationOrigin != null)) {
			boolean allow = true;
			if(grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allow = false;
						break;
					}
				}
			} else {
				allow = false;
			}
			locationCallback.invoke(locationOrigin, allow, false);
			locationCallback = null;
			locationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
