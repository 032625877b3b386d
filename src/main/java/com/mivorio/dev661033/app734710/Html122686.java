/*
 * Shows a bundled HTML archive in a toolbar activity's web view and sends each navigation through
 * PageViewClient, which keeps internal pages in the view, hands phone, mail, map, market, video
 * and app links to other activities, and records the last requested URL in lastUrl. ChromeClient
 * connects page geolocation prompts to Android runtime permissions: it parks the web callback in
 * pendingGeoCallback and pendingGeoOrigin, and onRequestPermissionsResult answers and clears it
 * for request code 1. onPageStarted and onPageFinished keep currentUrl and pageLoading up to date,
 * and the refresh menu item, the load error dialog and onCreateOptionsMenu read them. onPause and
 * onResume forward the lifecycle to the web view by reflection and stop or start cookie syncing,
 * and resumed decides whether an error dialog may be shown.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class Html122686 extends MivorioActivity {
  /**
   * Shared by every instance of this activity and used only by isParentReachable.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  /**
   * Requested together under request code 1, and onRequestPermissionsResult grants location only
   * when both come back granted.
   */
  private static String[] locationPermissions = {
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION
  };

  /**
   * An inner class, so it reads geolocationEnabled and writes the pending callback fields of the
   * enclosing activity.
   */
  final class ChromeClient extends WebChromeClient {
    @Override
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants double the page's estimate: an estimated 5 MB gives a 10 MB quota. The current
      // quota and totalQuota are not consulted.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
      // When geolocation is off, every origin is denied at once, and retain is false, so the page
      // is asked again on its next request.
      if (geolocationEnabled) {
        // If Android permissions are already granted, invoke the callback to grant access immediately
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Html122686.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(Html122686.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          // Passing retain false means the web view does not remember the grant, so each prompt
          // returns here and rechecks the Android permissions.
          callback.invoke(origin, true, false);
          return;
        }

        // Store the callback to be invoked after the permission is granted (or denied)
        pendingGeoCallback = callback;
        // Only one pending request is held, so a second prompt before the result arrives replaces
        // the first callback and origin.
        pendingGeoOrigin = origin;

        // Request permissions directly if no rationale is needed, otherwise explain and then request
        if (!ActivityCompat.shouldShowRequestPermissionRationale(Html122686.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(Html122686.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
          // The answer arrives in onRequestPermissionsResult, which acts only on request code 1,
          // so the two codes must match.
          ActivityCompat.requestPermissions(Html122686.this, locationPermissions, 1);
        } else {
          String message = getString(R.string.location_permission_request);
          DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // The positive button goes on to the system request, and the answer still
                  // arrives through onRequestPermissionsResult.
                  ActivityCompat.requestPermissions(Html122686.this, locationPermissions, 1);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                  // The negative button denies without asking the system. The pending fields are
                  // not cleared here and stay until the next prompt replaces them.
                  pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                  break;
              }
            }
          };
          DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              // Dismissing the dialog without a button counts as a denial, so the page is not left
              // waiting for an answer.
              pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
            }
          };
          // Invoke the listener when the dialog is cancelled or buttons are clicked.
          new android.support.v7.app.AlertDialog.Builder(Html122686.this)
                  .setMessage(message)
                  .setPositiveButton(android.R.string.ok, listener)
                  .setNegativeButton(android.R.string.cancel, listener)
                  .setOnCancelListener(cancelListener)
                  .create()
                  .show();
          return;
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
  }

  /**
   * Routes every navigation. lastUrl holds the most recent URL it routed or launched, and
   * about:blank recovery relies on it.
   */
  final class PageViewClient extends WebViewClient {
    String lastUrl = "";

    /**
     * Returns true when the navigation was consumed (launched elsewhere, redirected or refused)
     * and false to let the web view load it itself. Both shouldOverrideUrlLoading overloads come
     * here.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();

      // Links the app handles itself
      if (UrlChecker.isAppLink(uri)) {
        if (!IntentHelper.openAppLink(Html122686.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
        }
        // Recorded even if opening failed, so a later about:blank can send it through handleUrl
        // again.
        lastUrl = uri.toString();
        return true;
      }

      if ("tel".equals(scheme)) {
        // tel links go out with ACTION_DIAL, which opens the dialer with the number and does not
        // place the call.
        Uri dialUri = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432);
        launchIntent(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
      } else if (!useInternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        Uri smsUri = IntentFactory.prepareUri(uri, 5432);
        launchSchemeIntent(smsUri, scheme);
      } else if ("mailto".equals(scheme)) {
        Uri mailUri = IntentFactory.prepareUri(uri, 5418);
        launchIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
      } else if ("geo".equals(scheme)) {
        Uri geoUri = IntentFactory.prepareUri(uri, 5418);
        launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
      } else if ("market".equals(scheme)) {
        Uri marketUri = IntentFactory.prepareUri(uri, 5432);
        launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
      } else if ("vnd.youtube".equals(scheme)) {
        Uri youTubeUri = IntentFactory.prepareUri(uri, 5383);
        launchIntent(Intent.ACTION_VIEW, youTubeUri, R.string.no_app_found_to_open_url);
      } else if (useInternalHandler) {
        // Internal URLs stay in the web view, all others are opened outside the app
        Uri externalUri = null;
        String externalUrl = null;
        try {
          // Internal URIs stay in the web view: returning false lets it load them.
          if (UrlChecker.isWebUrl(uri)) {
            lastUrl = url;
            return false;
          }

          // Any other URI is converted and opened in a browser, and lastUrl takes the converted
          // form.
          externalUri = IntentFactory.toExternalUri(uri);
          externalUrl = externalUri.toString();
          try {
            IntentHelper.openUrl(view.getContext(), externalUrl);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = externalUrl;
        } catch (Exception e) {
          // Picks which URL the toast names. An internal URI names the original. A failure after
          // conversion names the converted URI. A failure before conversion names the original.
          // lastUrl follows the same choice.
          if (UrlChecker.isWebUrl(uri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
            lastUrl = url;
          } else {
            if (externalUri != null) {
              Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
              lastUrl = externalUrl;
            } else {
              Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
              lastUrl = url;
            }
          }
        }
      } else if ("file:///android_asset/webkit/".equals(url)) {
        // This asset directory URL loads in the view as it is and is not recorded in lastUrl.
        return false;
      } else if ("about:blank".equalsIgnoreCase(url)) {
        // A load error replaces the page with about:blank; go back to the last requested URL
        uri = Uri.parse(lastUrl);
        boolean honorBlank = false;
        if (uri != null) {
          // Only re-handle schemes that this method handles itself
          scheme = uri.getScheme();
          // Example: if lastUrl is a mailto link, honorBlank is true and handleUrl launches the
          // mail app again instead of loading the link in the view. An http lastUrl is reloaded
          // with loadUrl.
          honorBlank = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme)
                  || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme)
                  || "sms".equals(scheme) || "smsto".equals(scheme);
        }
        if (honorBlank) {
          // Cannot loop: each listed scheme is consumed by an earlier branch, so the about:blank
          // branch is not reached again.
          handleUrl(view, uri);
        } else {
          view.loadUrl(lastUrl);
        }
      } else {
        // Ordinary web URLs are loaded by the web view and remembered.
        lastUrl = url;
        return false;
      }

      return true;
    }

    /**
     * Records lastUrl before launching, so a failed launch is still remembered. The boolean result
     * is not used by handleUrl.
     */
    private boolean launchSchemeIntent(Uri intentUri, String scheme) {
      lastUrl = intentUri.toString();
      try {
        Intent intent = IntentHelper.createIntent(intentUri, scheme);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * Any exception, not only a missing activity, counts as failure. An errorMsgResId of 0
     * suppresses the toast.
     */
    private boolean launchIntent(String action, Uri intentUri, int errorMsgResId) {
      lastUrl = intentUri.toString();
      try {
        Intent intentLaunch = new Intent(action, intentUri);
        startActivity(intentLaunch);
        return true;
      } catch (Exception e) {
        if (errorMsgResId != 0) {
          Toast.makeText(getApplicationContext(), errorMsgResId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    private void handleLoadError(final WebView view, String failingUrl) {
      // Reacts only when the failed URL is the main page in currentUrl. Failures of images,
      // scripts and other resources with other URLs are ignored.
      if (currentUrl != null && currentUrl.equals(failingUrl)) {
        // Replaces the page with about:blank so the web view's own error page is not left on
        // screen.
        view.loadUrl("about:blank");
        // The dialog is shown only while the activity is in the foreground and not closing, since
        // resumed is cleared in onPause.
        if (resumed && !isFinishing()) {
          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122686.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Reads currentUrl when the button is clicked. onPageStarted skips about:blank, so
              // the field still names the page that failed.
              if (currentUrl != null) {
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
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // Destroy the crashed web view and report the crash as handled so the app keeps running
      if (webView != null) {
        // Clearing the field makes the null checks in onPause, onResume, onSaveInstanceState and
        // onOptionsItemSelected skip the destroyed view.
        webView.destroy();
        webView = null;
      }
      // Returning true tells the framework the crash was handled, so the app process is not killed
      // with the renderer.
      return true;
    }

    @Override
    public final void onLoadResource(WebView view, String url) {
      // Intentionally does nothing
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      // about:blank is excluded so that after a load error currentUrl still names the failed page
      // for Retry and refresh.
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }
      // pageLoading lets onCreateOptionsMenu start the indicator if the menu is created while a
      // page is still loading.
      pageLoading = true;
      startLoadingIndicator();
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
      pageLoading = false;

      // Reset the refresh item
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }

      // Syncs cookies after every finished page so cookies set by that page are stored.
      CookieSyncManager.getInstance().sync();

      if (url.equals("about:blank")) {
        // Don't keep about:blank in the navigation history
        view.clearHistory();
      }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // The API 24 overload. Older platforms call the String overload below, and both end in
      // handleUrl.
      Uri uri = request.getUrl();
      return handleUrl(view, uri);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is consumed without loading anything, and lastUrl takes that value.
      if (url != null && !url.equals("")) {
        Uri uri = Uri.parse(url);
        return handleUrl(view, uri);
      }
      lastUrl = url;
      return true;
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      handleLoadError(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      error.getErrorCode();
      // Errors for every resource arrive here, and handleLoadError filters them against
      // currentUrl.
      handleLoadError(view, request.getUrl().toString());
    }
  }

  /**
   * Set by ChromeClient when an Android permission request is needed, and cleared by
   * onRequestPermissionsResult after the callback is answered.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  /**
   * True from onPageStarted until onPageFinished.
   */
  private boolean pageLoading = false;
  /**
   * Stays null until onCreateOptionsMenu runs, and the indicator methods check for that.
   */
  private MenuItem refreshItem = null;
  /**
   * True between onResume and onPause. handleLoadError reads it to decide whether to show a
   * dialog.
   */
  private boolean resumed = false;
  private boolean geolocationEnabled = false;
  /**
   * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in onCreate.
   */
  private boolean zoomEnabled = true;
  /**
   * Changes routing in handleUrl: sms stops going straight to an app, and non-internal URLs open
   * in a browser.
   */
  private boolean useInternalHandler = false;

  private int unusedCode = -1;
  WebView webView;

  /**
   * Null until the first non-blank page starts. Refresh then falls back to reload.
   */
  private String currentUrl;
  int defaultIndex = -1;

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "HTML Archive";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html122686_activity_title);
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

    setToolbarTitle(R.string.Html122686_activity_title);

    // Must run before the getInstance calls in onPageFinished, onPause and onResume.
    CookieSyncManager.createInstance(this);

    webView = ((WebView)findViewById(R.id.webView1));
    // Both clients are set before any loadUrl call, so the first page already goes through
    // PageViewClient and ChromeClient.
    webView.setWebChromeClient(new ChromeClient());

    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }

    // Set the web view client so page load is handled within this web view vs. a browser
    webView.setWebViewClient(new PageViewClient());

    // Enable JavaScript and DOM storage
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Builds the database path from the package name.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Required to support http/https mixed content
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

      // Allow third-party cookies
      android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > 7) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // A download first goes to an app that views its MIME type. If there is none, the URL opens in
    // a browser.
    webView.setDownloadListener(new DownloadListener() {
      public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype, long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(i);
        } catch (ActivityNotFoundException e) {
          // No Activity handles the requested MimeType, so open the URL outside the app instead
          IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });

    // Check for a custom URL
    String url = "";
    Intent intent = getIntent();
    String customPage = "";
    if (intent != null) {
      // getStringExtra returns null when the extra is absent, and the next check treats that like
      // an empty page.
      customPage = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
    }
    if (customPage == null || customPage.equals("")) {
      if (savedInstanceState != null) {
        // Saved state is restored only when no custom page was requested. A custom page extra
        // always wins over saved state.
        webView.restoreState(savedInstanceState);
      } else {
        // Load the main startup page
        webView.loadUrl(getString(R.string.Html122686_webview_content));
      }

    } else {
      url = "file:///android_asset/Html122686" + customPage;

      // Load the specified page
      webView.loadUrl(url);
    }

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    // onDelayedAdLoad repeats this call on the same layout.
    AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (webView != null) {
      webView.saveState(outState);
    }
  }

  @Override
  public void onRequestPermissionsResult(
          int requestCode, String permissions[], int[] grantResults) {
    // Only request code 1 with a pending callback is handled here. Other results go to the
    // superclass.
    if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
      boolean allow = false;
      // An empty grantResults array, as when the request is interrupted, leaves allow false and
      // counts as a denial.
      if (grantResults.length > 0) {
        // Location access is allowed only if every requested permission was granted
        allow = true;
        for (int result : grantResults) {
          if (result != PackageManager.PERMISSION_GRANTED) {
            allow = false;
            break;
          }
        }
      }
      if (allow) {
        // Android permission is granted (With retain = false)
        pendingGeoCallback.invoke(pendingGeoOrigin, true, false);
      } else {
        // Android permission is denied
        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
      }
      // Cleared so a later result cannot answer the same callback twice.
      pendingGeoCallback = null;
      pendingGeoOrigin = null;
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }


  /**
   * Does nothing until the menu exists. onCreateOptionsMenu calls it again if a load is still
   * running.
   */
  protected final void startLoadingIndicator() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first steps through the web view's history. The activity handles back only when there
    // is nothing to go back to.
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
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);

    // Hold onto the refresh item
    refreshItem = menu.findItem(R.id.refresh);

    // Show progress if waiting for the page to load
    if (pageLoading) {
      startLoadingIndicator();
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == R.id.refresh) {
      if (webView != null) {
        if (currentUrl != null) {
          // Loading currentUrl rather than reloading means that after an error the failed page is
          // fetched again instead of about:blank.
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
    super.onPause();

    // Called by name through reflection. If the method is missing or fails, nothing happens.
    invokeWebViewMethod("onPause");

    CookieSyncManager.getInstance().stopSync();

    // Stops handleLoadError from showing dialogs while the activity is in the background.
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

    if (webView != null) {
      invokeWebViewMethod("onResume");
    }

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

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
  }

  /**
   * Looks up a public no-argument WebView method by name and calls it on webView. Lookup and
   * invocation failures are swallowed, and a null view is skipped.
   */
  private void invokeWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        WebView.class.getMethod(methodName).invoke(webView);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }
}
