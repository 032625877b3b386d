/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, or else a
 * restored history or a start URL from resources, and decides for each link whether it stays in
 * the WebView or goes to another app. The nested UrlWebViewClient tracks the page being loaded in
 * currentUrl and the last link it handled in lastLoadedUrl. It replaces a failed main page with
 * about:blank and offers a retry dialog. ChromeWebClient answers page geolocation prompts and
 * keeps the WebView callback in geoCallback and geoOrigin until onRequestPermissionsResult
 * delivers the runtime permission outcome. Lifecycle methods pause and resume the WebView and
 * cookie syncing, and the resumed flag controls whether the error dialog may appear.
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

public class Html122954 extends MivorioActivity {
   /**
    * Static, so every instance shares it; it is used only to decide whether the parent screen is
    * reachable under the given theme name.
    */
   private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();
   int pendingRequestCode = -1;

   @Override
   protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
   		return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
       return getString(R.string.Html122954_activity_title);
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

   /**
    * Set in onCreate and set to null again when the render process dies, so refresh, pause, resume
    * and state saving check it for null first.
    */
   WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs; the page callbacks and showLoadingIndicator leave it
	 * alone while it is null.
	 */
	MenuItem refreshItem;
	
	/**
	 * URL of the last page load that started, never about:blank; refresh and retry reload it, and
	 * handleLoadError compares against it to tell a failed main page from a failed sub-resource.
	 */
	private String currentUrl;
	private int lastIndex = -1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * While false, sms and smsto links go to launchUriIntent and other non-web links fall through
	 * to the WebView; when true, those links skip the sms branch and every non-web link is
	 * converted and opened in an external browser.
	 */
	private boolean externalSchemeHandling = false;
	/**
	 * True from onPageStarted until onPageFinished, so onCreateOptionsMenu can restore the loading
	 * indicator if the menu is built in the middle of a load.
	 */
	private boolean pageLoading = false;
	/**
	 * True only between onResume and onPause; handleLoadError shows no dialog while it is false.
	 */
	private boolean resumed;
	/**
	 * Left false here, so onCreate does not switch geolocation on and every page prompt is denied
	 * at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's answer callback while a permission dialog or request is pending;
	 * onRequestPermissionsResult resets it and geoOrigin to null after answering.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

   @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);
   		
		setToolbarTitle(R.string.Html122954_activity_title);
   			
		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished, which depend on this instance existing.
		CookieSyncManager.createInstance(this);
   		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeWebClient());
		if (geolocationEnabled)
		   webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// setMixedContentMode and setAcceptThirdPartyCookies exist only from API 21, so older
		// devices keep the WebView defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		   webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// With zoomEnabled true, pinch zoom works with the on-screen buttons hidden, and the wide
		// viewport with overview mode opens pages zoomed out to fit the width.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is handed to any app that views the URL with its MIME type; if no such app
		// exists, the URL is opened in a browser instead.
		webView.setDownloadListener(new DownloadListener() {
		   @Override
		   public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		      try {
		         Intent intent = new Intent(Intent.ACTION_VIEW);
		         intent.setDataAndType(Uri.parse(url), mimetype);
		         startActivity(intent);
		      } catch (ActivityNotFoundException anfe) {
					IntentHelper.openUrl(webView.getContext(), url);
		      }
		   }
		});
		
		String file = "";
		Intent intent = getIntent();
		if (intent != null)
		   file = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
		if (file == null || file.equals(""))
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else 
				webView.loadUrl(getString(R.string.Html122954_webview_content));
		else {
			file = "file:///android_asset/Html122954" + file;
			webView.loadUrl(file);
		}

		AdManager
				.loadAd(
						this,
						(LinearLayout) findViewById(R.id.contentAdLayout),
						AdConfig.AdPlacement.CONTENT);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
   	super.onSaveInstanceState(outState);
   	// Saves the back/forward list that onCreate restores when no asset page was requested; nothing
   	// is saved once a renderer crash has set webView to null.
   	if (webView != null)
   	   webView.saveState(outState);
   	}
   
   final class ChromeWebClient extends WebChromeClient
   {
      @Override
   	public void onExceededDatabaseQuota(String url, String databaseIdentifier,
            long currentQuota, long estimatedSize, long totalQuota,
            WebStorage.QuotaUpdater quotaUpdater) {
                // Grants twice the estimated size whatever the current or total quota is, so a 5
                // MB estimate yields a 10 MB quota.
                quotaUpdater.updateQuota(estimatedSize * 2);
            }

      
      @TargetApi(Build.VERSION_CODES.M)
      @Override
      public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
         // With geolocation off, the prompt is denied right away and nothing is stored.
         if (!geolocationEnabled) {
            callback.invoke(origin, false, false);
            return;
         }
         // Both location permissions must already be granted; the final false means the WebView
         // does not remember the grant for that origin.
         if (    ContextCompat.checkSelfPermission(Html122954.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                  ContextCompat.checkSelfPermission(Html122954.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
         } else {
            // Kept so the dialog listeners or onRequestPermissionsResult can answer the page
            // later.
            geoCallback = callback;
            geoOrigin = origin;
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html122954.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                     ActivityCompat.shouldShowRequestPermissionRationale(Html122954.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
               String r = getString(R.string.location_permission_request);
               // One listener serves both buttons and tells them apart by the which value.
               // Positive sends the request with code 1, which onRequestPermissionsResult expects;
               // negative denies the page.
               DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Html122954.this, locationPermissions, 1);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        geoCallback.invoke(geoOrigin, false, false);
                        break;
                     }
                  }
               };
               // Dismissing the dialog without pressing a button counts as a denial, so the page
               // is never left waiting.
               DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     geoCallback.invoke(geoOrigin, false, false);
                  }
               };
               new android.support.v7.app.AlertDialog.Builder(Html122954.this)
                  .setMessage(r)
                  .setPositiveButton(android.R.string.ok, confirmListener)
                  .setNegativeButton(android.R.string.cancel, confirmListener)
                  .setOnCancelListener(cancelListener)
                  .create().show();
            } else {
               // With no rationale to show, the system request goes out directly and the answer
               // arrives in onRequestPermissionsResult with code 1.
               ActivityCompat.requestPermissions(Html122954.this, locationPermissions, 1);
         }
         }
      }
   }
   
   final class UrlWebViewClient extends WebViewClient
   {
   	/**
   	 * Last link handled by shouldOverrideUrlLoading, external ones included; when a navigation
   	 * then lands on about:blank, handleUrl reopens or reloads it.
   	 */
   	String lastLoadedUrl = "";

      @TargetApi(Build.VERSION_CODES.O)
		@Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      	  // Returning true tells the system the crash was handled, so the app is not killed along
      	  // with the renderer; the dead WebView is destroyed and webView is set to null.
      	  if (webView != null) {
      	     webView.destroy();
      	     webView = null;
      	  }
      	  return true;
      }

		@Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
   		// about:blank is skipped so that the placeholder loaded after an error does not overwrite
   		// the URL that retry and refresh must reload.
   		if (!url.equals("about:blank"))
   		   currentUrl = url;
   		pageLoading = true;
   		showLoadingIndicator();
      }

		@Override
      public void onPageFinished(WebView view, String url) {
   		pageLoading = false;
   		if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
			// Once the error placeholder has loaded, the back/forward list is cleared, so Back
			// leaves the screen instead of walking into the failed page.
			if (url.equals("about:blank"))
				view.clearHistory();
      }

		/**
		 * Newer-API variant of the error callback; only the failing request's URL is passed on.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
   		error.getErrorCode();
   		String uristr = request.getUrl().toString();
   		handleLoadError(view, uristr);
		}

		@Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
      }

		/**
		 * Acts only when the failing URL equals currentUrl, that is the main page, so a failed
		 * image or script with another URL is ignored. The page is swapped for about:blank before
		 * the foreground and finishing checks, so a screen in the background also drops the broken
		 * page.
		 */
		private void handleLoadError(final WebView view, String url) {
			if (currentUrl == null)
				return;
			if (currentUrl.equals(url)) {
	   		// Page didn't load, don't provide a view for it
	   		view.loadUrl("about:blank");
				if (!resumed)
					return; // Don't show error dialog if we're not in foreground
				if (isFinishing()) // The activity is closing.
					return;
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122954.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				// Retry reloads currentUrl, which still holds the failed page because
				// onPageStarted ignores about:blank.
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                  	if (currentUrl != null)
                  		view.loadUrl(currentUrl);
                  }
              });
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                     dialog.dismiss();
                  }
              });
				builder.create().show();
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
      }

		@Override
		public WebResourceResponse shouldInterceptRequest (final WebView view, String url){
			return super.shouldInterceptRequest(view, url);
			}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
   		// An empty or null link is consumed so the WebView does not try to load it.
   		if (url == null || url.equals("")) {
   			lastLoadedUrl = url;
   			return true;
   		}
   		Uri uri = Uri.parse(url);
   		return handleUrl(view, uri);
		}

   	@TargetApi(Build.VERSION_CODES.N)
		@Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
   		return handleUrl(view, request.getUrl());
      }

		/**
		 * Records the link first so that a following about:blank can relaunch it. If the intent
		 * cannot start, the given string resource is shown as a toast, or nothing when message is
		 * 0; handleUrl ignores the result and always consumes the link.
		 */
		private boolean launchIntent(String action, Uri data, int message) {
		   lastLoadedUrl = data.toString();
	   	try {
	   		Intent intent = new Intent(action, data);
				startActivity(intent);
	   		return true;
	   	} catch (Exception e) {
	   		if (message != 0)
	   			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	   	}
	   	return false;
	   }

		/**
		 * Unlike launchIntent, any failure always shows the same no-app message.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastLoadedUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
			}
			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			return false;
		}

		/**
		 * Returns true when the link is handled here and false to let the WebView load it. The
		 * checks run in order: app links, tel, sms only while externalSchemeHandling is off,
		 * mailto, geo, market, vnd.youtube, then the external-browser block, then the asset and
		 * about:blank cases.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
   		String uriStr = uri.toString();

   		if (UrlChecker.isAppLink(uri)) {
   			if (!IntentHelper.openAppLink(Html122954.this, uri))
   				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
   			lastLoadedUrl = uri.toString();
   			return true;
   		}
   		// tel links are normalized before the URI is built, and the link counts as handled even
   		// when no dialer opens.
   		if (("tel").equals(scheme)) {
   			launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
   			return true;
   		}
			if (!externalSchemeHandling) {
				if (("sms").equals(scheme) || ("smsto").equals(scheme)) {
					launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
					return true;
				}
			}
   		if (("mailto").equals(scheme)) {
	   		launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
	   		return true;
   		}
   		if (("geo").equals(scheme)) {
	   		launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
	   		return true;
   		}
   		if (("market").equals(scheme)) {
	   		launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
	   		return true;
   		}
   		if (("vnd.youtube").equals(scheme)) {
   			launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
	   		return true;
   		}

   		// Web URLs still load in the WebView; any other link is converted by toExternalUri and opened
   		// in a browser. If anything throws, the toast names the most specific URL available, and
   		// the link is consumed either way.
   		if (externalSchemeHandling) {
   			Uri externalUri = null;
   			String externalUrl = null;
   			try {
   				if (UrlChecker.isWebUrl(uri)) {
   					lastLoadedUrl = uriStr;
   					return false; // if we're already viewing a web page
   					}
   				externalUri = IntentFactory.toExternalUri(uri);
   				externalUrl = externalUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						// no app available to open the link
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastLoadedUrl = externalUrl;
   				return true;
   			} catch (Exception e) {
   				if (UrlChecker.isWebUrl(uri)) {
   					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
   					lastLoadedUrl = uriStr;
   				} else if (externalUri != null) {
   					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
   					lastLoadedUrl = externalUrl;
   				} else {
   					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
   					lastLoadedUrl = uriStr;
   				}
   				return true;
   			}
   		}

   		// This exact asset URL loads in the WebView and is not recorded in lastLoadedUrl.
   		if ("file:///android_asset/webkit/".equals(uriStr)) {
   			return false;
   		}
   		
   		// A navigation to about:blank replays the last link instead. A custom-scheme link goes
   		// through handleUrl again, so a tel link followed by about:blank dials again, while any
   		// other link reloads in the WebView.
   		if ("about:blank".equalsIgnoreCase(uriStr)) {
   			Uri lasturi = Uri.parse(lastLoadedUrl);
				boolean customScheme = lasturi != null &&
						(("mivorio").equals(lasturi.getScheme()) ||
						("tel").equals(lasturi.getScheme()) ||
						("mailto").equals(lasturi.getScheme()) ||
						("geo").equals(lasturi.getScheme()) ||
						("market").equals(lasturi.getScheme()) ||
						("vnd.youtube").equals(lasturi.getScheme()) ||
						("sms").equals(lasturi.getScheme()) ||
						("smsto").equals(lasturi.getScheme()));

	   		if (customScheme)
	   			handleUrl(view, lasturi);
	   		else
	   			view.loadUrl(lastLoadedUrl);
   			return true;
   		}

   		// Ordinary links are recorded and left to the WebView.
   		lastLoadedUrl = uriStr;
   		return false;
		}
   }

   protected final void showLoadingIndicator() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
   }
   	
   @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and only leaves the screen when there is nothing to
		// go back to.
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// If the menu is built while a page is still loading, the loading indicator is restored.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			showLoadingIndicator();
		return super.onCreateOptionsMenu(menu);
	}

   @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Loading currentUrl, rather than calling reload, means a refresh after an error
				// reloads the failed page and not the about:blank placeholder.
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

   @Override protected String getActivityTypeForAnalytics() {
      return "HTML Archive";
	}

   @Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView by name through callWebViewMethod, then stops cookie syncing;
		// clearing resumed stops load errors from opening dialogs while the screen is in the
		// background.
		callWebViewMethod("onPause");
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
		// Mirrors onPause: the WebView and cookie syncing resume, and load errors may show dialogs
		// again.
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
   }
   
   @TargetApi(Build.VERSION_CODES.ECLAIR)
   @Override
   public void onBackPressed() {
   	super.onBackPressed();
   }

   @Override
   public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
   }

   /**
    * Calls a public no-argument WebView method by name through reflection; it does nothing while
    * webView is null, and a missing method or a failing call is ignored.
    */
   private void callWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
   }

   /**
    * Both location permissions are requested together with code 1.
    */
   private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
   
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      // Results for other request codes, or arriving with no prompt pending, go to the superclass
      // untouched.
      if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         return;
      }

      boolean granted = false;
      // Counts as granted only when the array is non-empty and every entry is granted: an empty
      // result, as from an interrupted request, denies, and [GRANTED, DENIED] also denies.
      if (grantResults.length > 0) {
         granted = true;
         for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
               granted = false;
               break;
            }
         }
      }
      geoCallback.invoke(geoOrigin, granted, false);
      // Clearing the pending prompt means a later result with no new prompt falls through to the
      // superclass.
      geoCallback = null;
      geoOrigin = null;
   }

}
