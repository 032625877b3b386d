/*
 * Hosts one WebView screen that loads either a deep-linked local asset page or a configured start
 * URL, and routes link taps, downloads, geolocation prompts and load errors to the right handlers.
 * onCreate configures the WebView and installs ChromeClient and PageClient. PageClient records the
 * main-page URL in currentUrl and toggles loading, and the options menu and refresh action read
 * both. handleUrlOverride sends special schemes to other apps and keeps the last target in
 * lastUrl, so a later about:blank navigation can replay it. Geolocation prompts that need a
 * runtime permission park their callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers them.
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

public class Html122644 extends MivorioActivity {

   WebView webView;

   /**
    * Callback and origin of a geolocation prompt waiting on the runtime permission result; both
    * are set together in onGeolocationPermissionsShowPrompt and cleared together once
    * onRequestPermissionsResult invokes the callback.
    */
   private GeolocationPermissions.Callback pendingGeoCallback = null;
   private String pendingGeoOrigin = null;
   /**
    * Both location permissions are requested in one call with request code 1, the code
    * onRequestPermissionsResult matches.
    */
   private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
   int requestCode = -1;
   /**
    * URL of the last main-page load that was not about:blank; refresh reloads it, and
    * showConnectionError compares failing URLs against it.
    */
   private String currentUrl;
   /**
    * True between onResume and onPause; the connection-error dialog is only shown while it is
    * true.
    */
   private boolean resumed;
   private int errorCode = -1;
   MenuItem refreshItem;
   // Open links with external apps instead of inside the WebView
   private boolean useExternalHandler = false;
   /**
    * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it because the
    * menu can be built after a load has already begun.
    */
   private boolean loading = false;
   /**
    * Only assigned here, so the WebView geolocation setting is never turned on and every prompt
    * takes the deny branch in ChromeClient.
    */
   private boolean geolocationEnabled = false;
   /**
    * Drives four settings at once: built-in zoom, zoom support, overview mode and wide viewport.
    */
   private boolean zoomEnabled = true;

   @Override
   protected boolean isDetailActivity() {
      return false;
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
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
   @Override
   protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Html122644_activity_title);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.webview_main);
   }

   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Html122644_activity_title);

      // Must run before onResume and onPause, which call CookieSyncManager.getInstance and would
      // throw without an existing instance.
      CookieSyncManager.createInstance(this);

      webView = (WebView) findViewById(R.id.webView1);

      // Create our custom WebChromeClient (Written below)
      webView.setWebChromeClient(new ChromeClient());

      // Enable geolocation for this page
      if(geolocationEnabled) {
         webView.getSettings().setGeolocationEnabled(true);
      }

      // Create our custom WebViewClient (Written below)
      webView.setWebViewClient(new PageClient());

      // Enable JavaScript
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

      webView.getSettings().setLightTouchEnabled(true);

      // Enable database
      webView.getSettings().setDatabaseEnabled(true);
      // The path is built from the package name, giving "/data/data/<package>/databases/".
      webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

      // Enable DOM Storage
      webView.getSettings().setDomStorageEnabled(true);

      // Allow mixed content in compatibility mode and accept third-party cookies
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         // Mixed-content mode and per-WebView third-party cookies only exist from API 21, so older
         // devices keep their defaults.
         webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

         CookieManager cookieManager = CookieManager.getInstance();
         cookieManager.setAcceptThirdPartyCookies(webView, true);
      }

      if(Build.VERSION.SDK_INT > 7) {
         webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      // Here's where we allow/disallow zooming
      // tells webView that we are capable of zooming
      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      // Pinch zoom stays active while the on-screen zoom buttons are hidden.
      webView.getSettings().setDisplayZoomControls(false);
      // tells webView that the webpage supports zooming
      webView.getSettings().setSupportZoom(zoomEnabled);

      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      webView.getSettings().setUseWideViewPort(zoomEnabled);

      webView.setDownloadListener(new DownloadListener() {

         @Override
         public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Downloads are handed to another app by URL and MIME type; if no app takes that pair,
            // IntentHelper.openUrl gets just the URL.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(url), mimetype);

            try {
               startActivity(i);
               return;
            } catch (ActivityNotFoundException e) {
               IntentHelper.openUrl(webView.getContext(), url);
            }
         }
      });

      // Check if we have an extra value (used for deep-linking to a specific local page)
      String pageAddress = "";
      Intent intent = getIntent();
      if (intent != null) {
         pageAddress = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
      }

      if (pageAddress!= null && !pageAddress.equals("")) {
         pageAddress = "file:///android_asset/Html122644" + pageAddress;
         webView.loadUrl(pageAddress);
      } else {
         // Without a deep link, saved state restores the back/forward history instead of loading
         // the start page again.
         if (null != savedInstanceState) {
            webView.restoreState(savedInstanceState);
         } else {
            webView.loadUrl(getString(R.string.Html122644_webview_content));
         }
      }

      AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // webView can be null after onRenderProcessGone destroys it.
      if (webView != null) {
         webView.saveState(outState);
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Only code 1 with a parked prompt is handled here; any other result goes to the superclass.
      if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         return;
      }
      boolean granted = true;
      // Granted only if at least one result exists and every result is PERMISSION_GRANTED;
      // {GRANTED, DENIED} gives false, and an empty array, as from an interrupted request, also
      // counts as denied.
      if (grantResults.length >= 1) {
         for (int granResult : grantResults) {
            if (granResult != PackageManager.PERMISSION_GRANTED) {
               granted = false;
            }
         }
      } else {
         granted = false;
      }
      // The last argument is false, so WebView does not retain the answer and the next prompt for
      // this origin asks again.
      pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
      pendingGeoCallback = null;
      pendingGeoOrigin = null;
   }

   protected final void showRefreshing() {
      if (refreshItem != null) {
         // Does nothing until onCreateOptionsMenu stores refreshItem; that method calls this again
         // if a load was already running.
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back first steps through WebView history; only when there is none does the activity handle
      // the key.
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

   /** Create the ActionBar menu from the webview_options_menu.xml */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.webview_options_menu, menu);

      // Stored so showRefreshing and onPageFinished can update the refresh item later; it stays
      // null until the menu exists.
      refreshItem = menu.findItem(R.id.refresh);

      if (loading) { showRefreshing(); }
      return super.onCreateOptionsMenu(menu);
   }

   /** Respond to ActionBar items being tapped */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      switch (item.getItemId()) {
         // Reloads currentUrl rather than calling reload, because after a load error the WebView
         // shows about:blank and reload would only reload the blank page.
         case R.id.refresh:
            if (webView != null) {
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

      // WebView pausing and cookie syncing are stopped together here and restarted together in
      // onResume.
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

      AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
   }

   // Calls a no-argument WebView method by name, ignoring failures
   private void invokeWebViewMethod(String methodName) {
      // getMethod with no parameter types finds only a public no-argument method; lookup, access
      // and invocation failures are all swallowed, so a missing method turns the call into a
      // no-op.
      if (webView != null) {

         try {
            android.webkit.WebView.class.getMethod(methodName).invoke(webView);
         } catch (NoSuchMethodException e) {
         } catch (IllegalAccessException e) {
         } catch (InvocationTargetException e) {
         }

      }
   }

   /**
    * Answers WebView requests for more database quota and for geolocation access.
    */
   final class ChromeClient extends WebChromeClient {

      @Override
      public void onExceededDatabaseQuota(String url,
                                          String databaseIdentifier,
                                          long currentQuota,
                                          long estimatedSize,
                                          long totalUsedQuota,
                                          WebStorage.QuotaUpdater quotaUpdater) {
         // Each request is granted twice the estimated size, so an estimate of 5 MB sets the quota
         // to 10 MB.
         quotaUpdater.updateQuota(estimatedSize * 2);

      }

      /**
       * Notify the host application that content is requesting permission to access the
       * device's Geolocation data on behalf of a certain origin.  The host
       * application should invoke the specified callback with whether permission
       * should be granted and whether this choice should be remembered for future
       * requests for this origin.
       */
      @Override
      public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
         if (geolocationEnabled) {
            // Both permissions already held: grant at once without parking the callback.
            if (ContextCompat.checkSelfPermission(Html122644.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
               ContextCompat.checkSelfPermission(Html122644.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
               callback.invoke(origin, true, false);
            } else {
               pendingGeoCallback = callback;
               pendingGeoOrigin = origin;
               // When the system says a rationale should be shown, a dialog explains first; its
               // positive button requests the permissions, while its negative button or cancelling
               // denies the parked prompt.
               if (ActivityCompat.shouldShowRequestPermissionRationale(Html122644.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                  ActivityCompat.shouldShowRequestPermissionRationale(Html122644.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                  android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122644.this);
                  String message = getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_NEGATIVE:
                              pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                              break;
                           case DialogInterface.BUTTON_POSITIVE:
                              // Request permission
                              ActivityCompat.requestPermissions(Html122644.this, locationPermissions, 1);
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

                  builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                  // Returns without requesting; the request is made only if the user accepts the
                  // dialog.
                  return;
               } else {
                  // Request permission
                  ActivityCompat.requestPermissions(Html122644.this, locationPermissions, 1);
               }
            }
         } else {
            // Geolocation is off for this screen, so the origin is denied and the answer is not
            // retained.
            callback.invoke(origin, false, false);
         }
      }

   }

   /**
    * Tracks main-page loads for the refresh item and error handling, and decides which navigations
    * stay in the WebView.
    */
   final class PageClient extends WebViewClient {

      /**
       * Last target handled by handleUrlOverride or the launch helpers; an about:blank navigation
       * replays or reloads it. Starts empty.
       */
      String lastUrl = "";

      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
         // After the renderer dies the WebView is destroyed and the field nulled; returning true
         // tells the system the app handled the loss, so the app process is not killed.
         if (webView != null) {
            webView.destroy();
            webView = null;
         }
         return true;
      }

      private void showConnectionError(final WebView view, final String url) {
         // Only handle errors for the main page url, not for items included on the page
         if (currentUrl != null && currentUrl.equals(url)) {
            // The failed page is replaced by about:blank; onPageStarted ignores that URL, so
            // currentUrl still holds the failed one for Retry, and onPageFinished clears history.
            view.loadUrl("about:blank");

            // The dialog is never built for an activity that is paused or finishing.
            if (!resumed || isFinishing()) {
               return;
            }

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122644.this);

            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
                  // Retry reloads the failed main-page URL in the same WebView.
                  if (currentUrl != null) {
                     view.loadUrl(currentUrl);
                  }
               }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
                  // User cancelled the dialog
                  dialog.dismiss();
               }
            });

            builder.create().show();
         }
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {

         // Blank placeholder loads must not overwrite the real page URL that refresh and Retry
         // use.
         if (!url.equals("about:blank")) {
            currentUrl = url;
         }
         loading = true;
         showRefreshing();
      }

      @Override
      public void onPageFinished(WebView view, String url) {
         loading = false;
         final Html122644 activity = Html122644.this;
         if (activity.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(activity.refreshItem);
         }
         // Cookies are flushed to storage after every finished page.
         CookieSyncManager.getInstance().sync();

         // Clear the history after loading a blank page
         if (url.equals("about:blank")) {
            // Clearing history here keeps Back from stepping into the placeholder or the pages
            // before it.
            view.clearHistory();
         }
      }

      @Override
      public void onLoadResource(WebView view, String url) {
      }

      @SuppressWarnings("deprecation")
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         // Both error callbacks end in showConnectionError, which ignores any URL other than the
         // main page, so failed sub-resources raise no dialog.
         showConnectionError(view, failingUrl);
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
         error.getErrorCode();
         showConnectionError(view, request.getUrl().toString());
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
         boolean result;
         // A null or empty URL is consumed, so nothing loads, and is still recorded in lastUrl.
         if (url == null || url.equals("")) {
            result = true;
            lastUrl = url;
         } else {
            result = handleUrlOverride(view, Uri.parse(url));
         }
         return result;
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         Uri uri = request.getUrl();
         // The request-based overload shares the same routing as the string overload.
         return handleUrlOverride(view, uri);
      }

      /**
       * Returns true when the navigation is handled outside the WebView or redirected, and false
       * to let the WebView load it. Order matters: app links first, then fixed schemes, then
       * external-handler mode, then the in-WebView rules.
       */
      private boolean handleUrlOverride(WebView view, Uri uri) {
         String scheme = uri.getScheme();
         String url = uri.toString();

         if (UrlChecker.isAppLink(uri)) {
            // App links are always consumed; a failed open only shows a toast naming the link.
            if (!IntentHelper.openAppLink(Html122644.this, uri)) {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
            }
            lastUrl = uri.toString();
            return true;
         } else if ("tel".equals(scheme)) {
            // tel links are normalized before the dialer is opened.
            launchIntentAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
            return true;
         } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            launchSchemeIntent(IntentFactory.prepareUri(uri, 5432), scheme);
            return true;
         } else if ("mailto".equals(scheme)) {
            launchIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
            return true;
         } else if ("geo".equals(scheme)) {
            launchIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            return true;
         } else if ("market".equals(scheme)) {
            launchIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            return true;
         } else if ("vnd.youtube".equals(scheme)) {
            launchIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
            return true;
         } else if (useExternalHandler) {
            boolean success = true;
            String uriStr = null;
            Uri externalUri = null;
            try {
               if (UrlChecker.isWebUrl(uri)) {
                  // Just load the webView url
                  lastUrl = url;
                  return false;
               }
               externalUri = IntentFactory.toExternalUri(uri);
               uriStr = externalUri.toString();
               try {
                  IntentHelper.openUrl(view.getContext(), uriStr);
               } catch (ActivityNotFoundException e) {
                  Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }
            } catch (Exception e) {
               // Any exception while converting or opening marks failure; an
               // ActivityNotFoundException from openUrl is caught first and only shows a toast, so
               // it still counts as success and its URI is saved.
               success = false;
            }

            // If it was successful
            if (success) {
               //Save this url
               lastUrl = uriStr;
            } else {
               // The failure toast names the most specific target: the web URL, else the converted
               // URI if conversion got that far, else the original URI.
               if (UrlChecker.isWebUrl(uri)) {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                  lastUrl = url;
               } else {
                  if (externalUri != null) {
                     Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                     lastUrl = uriStr;
                  } else {
                     Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                     lastUrl = url;
                  }
               }
            }
            return true;
         } else {
            if ("file:///android_asset/webkit/".equals(url)) {
               // Do nothing
               return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
               // If the previous target used one of these schemes, it is handled again; after
               // lastUrl "tel:123" an about:blank navigation opens the dialer once more. Any other
               // lastUrl is loaded in the WebView in place of the blank page.
               Uri lastUri = Uri.parse(lastUrl);
               if (lastUri != null) {
                  String lastScheme = lastUri.getScheme();
                  if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                     handleUrlOverride(view, lastUri);
                     return true;
                  }
               }
               view.loadUrl(lastUrl);
            } else {
               // Ordinary URLs are remembered and left to the WebView.
               lastUrl = url;
               return false;
            }
            return true;
         }
      }

      private boolean launchIntentAction(String intentAction, Uri uri, int errorResId) {
         // lastUrl is set before the attempt, so even a failed launch is the target an about:blank
         // navigation replays.
         lastUrl = uri.toString();
         try {
            Intent intent = new Intent(intentAction, uri);
            startActivity(intent);
            return true;
         } catch (Exception e) {
            // A zero resource id means failures show no toast; callers here ignore the returned
            // result.
            if (errorResId != 0) {
               Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
            }
            return false;
         }
      }

      private boolean launchSchemeIntent(Uri uri, String scheme) {
         // Same as launchIntentAction, except the intent comes from IntentHelper.createIntent with
         // the scheme, and every failure shows the generic toast.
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
   }
}
