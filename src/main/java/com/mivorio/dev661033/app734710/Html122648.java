/*
 * Shows one web page screen inside a WebView and routes the links it opens. onCreate configures
 * the WebView and picks the first page from one of three sources, in this order: an asset path
 * passed in the launching intent, saved WebView state, or a default URL from resources.
 * ChromeClient answers geolocation prompts, and may park the WebView callback in geoCallback and
 * geoOrigin until onRequestPermissionsResult resolves it. WebClient keeps currentUrl and lastUrl
 * up to date and sends app-specific schemes to other activities. On a failed main-page load it
 * swaps in about:blank and offers a retry that relies on currentUrl.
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
import java.lang.reflect.Method;

public class Html122648 extends MivorioActivity {
  WebView webView;
  MenuItem refreshItem;
  int unusedIndex = -1;
  /**
   * Set true in onResume and false in onPause; handleLoadError shows its dialog only while this is
   * true.
   */
  private boolean resumed;
  private int unusedValue = -1;
  private boolean useCustomIntents = false;
  private boolean loading = false;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * Pending geolocation answer. ChromeClient sets this together with geoOrigin when an Android
   * permission request is needed, and onRequestPermissionsResult invokes and clears both.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  /**
   * Static, so one helper is shared by every instance of this activity.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html122648_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "HTML Archive";
  }

  /**
   * The last page URL that started loading, never about:blank. Refresh and the error dialog's
   * Retry both reload it.
   */
  private String currentUrl;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Html122648_activity_title);

    // Must run before the CookieSyncManager.getInstance() calls in onPause, onResume and
    // onPageFinished.
    CookieSyncManager.createInstance(this);

    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());
    // geolocationEnabled starts false, so this branch and ChromeClient's permission path run only
    // if that field is changed.
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new WebClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > 7) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // All four zoom-related settings follow the single zoomEnabled flag, while the on-screen zoom
    // buttons stay hidden either way.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Offers each download to any activity that can view its URL with its MIME type; if none
    // exists, the URL is opened through IntentHelper.openUrl instead.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          Html122648.this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });

    String url = "";

    Intent intent = getIntent();
    if (intent != null) {
      // getStringExtra returns null when the extra is absent, so url may be null here; the check
      // below covers both null and empty.
      url = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
    }

    // An asset page from the intent wins over saved state. On recreation, an activity launched
    // with this extra reloads that page instead of restoring its history.
    if (url != null && !url.equals("") && isAssetPagePath(url)) {
      url = "file:///android_asset/Html122648" + url;
      webView.loadUrl(url);
    } else if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else {
      webView.loadUrl(getString(R.string.Html122648_webview_content));
    }

    // show the content ad
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  /**
   * Rejects page paths that contain a ".." segment, so the appended path cannot climb out of the
   * asset folder. The caller must ensure the value is non-null. The query and fragment are cut off
   * first, at whichever comes earlier. Example: "/a/%2E%2E/b.html?x=1" is cut to
   * "/a/%2E%2E/b.html", decodes to "/a/../b.html", and splits into "", "a", "..", "b.html", so the
   * result is false. "/a/b.html#x" returns true.
   */
  private static boolean isAssetPagePath(String page) {
    int end = page.length();
    int query = page.indexOf('?');
    if (query >= 0) {
      end = query;
    }
    int fragment = page.indexOf('#');
    if (fragment >= 0 && fragment < end) {
      end = fragment;
    }
    // Decoding comes before splitting so that encoded dots are caught, and backslashes become
    // slashes so that "..\\x" is caught too. Trimming in the loop also catches " .. ".
    String path = Uri.decode(page.substring(0, end)).replace('\\', '/');
    for (String segment : path.split("/")) {
      if ("..".equals(segment.trim())) {
        return false;
      }
    }
    return true;
  }

  // Activity state saved and restored here.
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the WebView history in the bundle for onCreate's restoreState branch. The null check
    // covers the case where onRenderProcessGone has already destroyed the view.
    if (webView != null) {
      webView.saveState(outState);
    }
  }

  /**
   * Both location permissions are always requested together with request code 1, which
   * onRequestPermissionsResult matches.
   */
  private static String[] PERMISSIONS = {
    android.Manifest.permission.ACCESS_FINE_LOCATION,
    android.Manifest.permission.ACCESS_COARSE_LOCATION
  };

  /**
   * Handles only request code 1 while a geolocation callback is pending; every other result goes
   * to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
      boolean handled = false;

      // An empty results array, as when the request is interrupted, leaves handled false. Access
      // is granted only if every permission in the array was granted.
      if (grantResults.length > 0) {
        handled = true;
        for (int grantResult : grantResults) {
          if (grantResult != PackageManager.PERMISSION_GRANTED) {
            handled = false;
            break;
          }
        }
      }
      // The third argument false means the WebView does not remember the decision for this origin.
      // Clearing the fields afterwards makes a repeated result fall through to super.
      geoCallback.invoke(geoOrigin, handled, false);
      geoCallback = null;
      geoOrigin = null;
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  protected final void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Check if the key event was the Back button and if there's history
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
      webView.goBack();
      // Returning true consumes the Back key, so the activity stays open while the WebView still
      // has history.
      return true;
    }
    // If it wasn't the Back key or there's no web page history, bubble up to the default
    // behaviour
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
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // Kept so that WebClient can act on the refresh item when pages start and finish loading.
    refreshItem = menu.findItem(R.id.refresh);

    // A page may have started loading before the menu existed; this brings the new refresh item in
    // line with that state.
    if (loading) {
      startRefreshAnimation();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.refresh) {
      if (webView != null) {
        // currentUrl is reloaded rather than calling reload(). After a load error the WebView is
        // showing about:blank, so reload() would only reload the blank page.
        if (currentUrl != null) {
          webView.loadUrl(currentUrl);
        } else {
          webView.reload();
        }
      }
      return true;
    }
    else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Reflection makes this a no-op if WebView lacks the method, and any exception from the call
    // is swallowed.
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

    // update cookies when we resume the app
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Looks up a public no-argument WebView method by name and calls it. It does nothing when
   * webView is null, and it ignores missing methods and exceptions thrown by the call.
   */
  private void invokeWebViewMethod(String name) {
    if (webView != null) {
      try {
        Method m = WebView.class.getMethod(name);
        m.invoke(webView);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Loads the content ad into the same layout that onCreate used.
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  final class ChromeClient extends WebChromeClient {

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
        WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the requested size. Example: an estimated 5,000,000 bytes yields a
      // 10,000,000-byte quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // With geolocation disabled, every origin is denied immediately in the else branch below.
      if (geolocationEnabled) {
        // check that we have the required Android permissions, otherwise request them
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Html122648.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED &&
            android.support.v4.content.ContextCompat.checkSelfPermission(Html122648.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
          // Both Android permissions are already held, so the page is allowed at once and nothing
          // is stored.
          callback.invoke(origin, true, false);
        } else {
          // Saved before any request so that the dialog listeners and onRequestPermissionsResult
          // can answer this same prompt later.
          geoCallback = callback;
          geoOrigin = origin;

          // When Android says a rationale should be shown for either permission, a message dialog
          // comes before the system request.
          if (ActivityCompat.shouldShowRequestPermissionRationale(Html122648.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
              || ActivityCompat.shouldShowRequestPermissionRationale(Html122648.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            String msg = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {

                switch (i) {
                  case DialogInterface.BUTTON_NEGATIVE:     // CANCEL
                    // Declining in the dialog denies the origin, but geoCallback and geoOrigin are
                    // not cleared here.
                    geoCallback.invoke(geoOrigin, false, false);
                    break;
                  case DialogInterface.BUTTON_POSITIVE:     // OK
                    // Accepting starts the system request; the answer arrives in
                    // onRequestPermissionsResult with code 1.
                    ActivityCompat.requestPermissions(Html122648.this, PERMISSIONS, 1);
                    break;
                }

              }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                // Dismissing the dialog without a button is treated the same as declining.
                geoCallback.invoke(geoOrigin, false, false);
              }
            };

            new android.support.v7.app.AlertDialog.Builder(Html122648.this)
              .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
              .create()
              .show();
          } else {
            // No rationale is needed, so the system request is made straight away.
            ActivityCompat.requestPermissions(Html122648.this, PERMISSIONS, 1);
          }
        }
      } else {
        // The callback is invoked even when geolocation is disabled, so the page always receives
        // an answer.
        callback.invoke(origin, false, false);
      }
    }
  }

  final class WebClient extends WebViewClient {
    /**
     * The last URL that the link handling acted on. The about:blank branch of handleUrl replays
     * it.
     */
    String lastUrl = "";

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // Returning true tells the system that the renderer crash was handled. The WebView is
      // destroyed and the field is set to null, which the other null checks in this class account
      // for.
      if (webView != null) {
        webView.destroy();
        webView = null;
      }
      return true;
    }

    private void handleLoadError(final WebView webView, final String url) {
      // Acts only when the failing URL is the main page held in currentUrl, so errors from
      // sub-resources are ignored.
      if (currentUrl != null && currentUrl.equals(url)) {
        // note, that this replaces the url that had the error so that back won't show
        // the same error page
        webView.loadUrl("about:blank");

        // The dialog is skipped while the activity is paused or finishing; the page still becomes
        // about:blank.
        if (resumed && !isFinishing()) {
          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122648.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              if (currentUrl != null) {
                // onPageStarted does not overwrite currentUrl with about:blank, so it still holds
                // the page that failed, and Retry reloads it.
                webView.loadUrl(currentUrl);
              }
            }
          });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });

          // show an alert dialog so that errors get reported back to the user
          builder.create().show();
        }
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // The blank page that handleLoadError loads must not replace the failed URL.
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }
      loading = true;
      startRefreshAnimation();
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      loading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      // Writes cookies out after every finished page.
      CookieSyncManager.getInstance().sync();

      // Removes the failed page's history entry together with the blank page, so Back does not
      // lead to the error again.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Both error callbacks reduce to the failing URL and share handleLoadError; the error
      // details are not used.
      handleLoadError(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      int errorCode = error.getErrorCode();

      handleLoadError(view, request.getUrl().toString());
    }

    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // An empty or null link is consumed without loading anything, and lastUrl is set to that
      // value.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }
      return handleUrl(view, Uri.parse(url));
    }

    // this version is called with API level 24
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUrl(view, request.getUrl());
    }

    /**
     * lastUrl is recorded before the attempt, so it holds the URI even if no activity can handle
     * it. Any exception counts as failure, and a msgId of 0 suppresses the toast.
     */
    private boolean launchIntent(String action, Uri uri, int msgId) {
      lastUrl = uri.toString();
      boolean result;
      try {
        Intent intent = new Intent(action, uri);
        Html122648.this.startActivity(intent);
        result = true;
      } catch (Exception e) {
        if (msgId != 0) {
          Toast.makeText(getApplicationContext(), msgId, Toast.LENGTH_SHORT).show();
        }
        result = false;
      }

      return result;
    }

    private boolean launchIntentFor(Uri uri, String scheme) {
      // Same pattern as launchIntent, but IntentHelper builds the intent from the scheme, and a
      // failure always shows the generic no-app message.
      lastUrl = uri.toString();
      boolean result;
      try {
        Intent intent = IntentHelper.createIntent(uri, scheme);
        Html122648.this.startActivity(intent);
        result = true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        result = false;
      }

      return result;
    }

    /**
     * Returns true when the link was handled here and the WebView must not load it, and false when
     * the WebView should load it. The order of the checks matters. Intent-scheme URIs are tested
     * first, sms and smsto are handled here only while useCustomIntents is false, and with
     * useCustomIntents true every remaining URI goes to the custom branch before the asset and
     * about:blank checks.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();

      // The link is consumed whether or not the launch succeeds; a failure shows a toast with the
      // URI's display name.
      if (UrlChecker.isAppLink(uri)) {
        if (!IntentHelper.openAppLink(Html122648.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      } else if ("tel".equals(scheme)) {
        // The dial intent gets only the scheme-specific part of the tel URI, not the whole URI.
        launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
        return true;
      } else if (!useCustomIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        launchIntentFor(IntentFactory.prepareUri(uri, 5432), scheme);
        return true;
      } else if ("mailto".equals(scheme)) {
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
      } else if (useCustomIntents) {
        // load matching links in the webview, hand all others to an external app and tell the user if that fails

        Uri intentUri = null;
        String intentUriString = null;

        try {
          // A blocked URI returns false right away, leaving it to the WebView, before any
          // conversion is tried.
          if (UrlChecker.isWebUrl(uri)) {
            lastUrl = url;
            return false;
          }

          // If the conversion or its toString throws, control falls to the checks below with
          // intentUri possibly still null.
          intentUri = IntentFactory.toExternalUri(uri);
          intentUriString = intentUri.toString();

          try {
            IntentHelper.openUrl(view.getContext(), intentUriString);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }

          lastUrl = intentUriString;
          return true;
        } catch (Exception e) {
          // ignore any exceptions here
        }

        // The fallback toast names the converted URI when one was produced, and the original URI
        // otherwise; the link is consumed in every case.
        if (UrlChecker.isWebUrl(uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
          lastUrl = url;
          return true;
        } else if (intentUri != null) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
          lastUrl = intentUriString;
          return true;
        } else {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
          lastUrl = url;
          return true;
        }
      } else if ("file:///android_asset/webkit/".equals(url)) {
        // this is a file link, continue to load it
        // do nothing here
      } else if ("about:blank".equalsIgnoreCase(url)) {
        // handle the last URL again if it used an app scheme, otherwise load it again
        Uri uriFromHistory = Uri.parse(lastUrl);
        // Replays lastUrl after about:blank, so the page that led to the blank page, or the app
        // link that did, is acted on again.
        boolean wasIntentHandled = false;
        if (uriFromHistory != null) {
          String historyScheme = uriFromHistory.getScheme();
          // For these app schemes, the stored URI goes through handleUrl again instead of being
          // loaded into the WebView.
          if ("mivorio".equals(historyScheme) || "tel".equals(historyScheme) || "mailto".equals(historyScheme)
              || "geo".equals(historyScheme) || "market".equals(historyScheme) || "vnd.youtube".equals(historyScheme)
              || "sms".equals(historyScheme) || "smsto".equals(historyScheme)) {
            wasIntentHandled = true;
            handleUrl(view, uriFromHistory);
          }
        }
        // Any other previous URL is loaded directly into the WebView.
        if (!wasIntentHandled) {
          // keep loading this URL if it was not handled in some other way
          view.loadUrl(lastUrl);
        }
        return true;
      } else {
        // Ordinary web links are recorded and left for the WebView to load.
        lastUrl = url;
        return false;
      }

      // Reached only from the asset "webkit" branch, so that URL loads normally.
      return false;
    }
  }

}
