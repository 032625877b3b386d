/*
 * Shows bundled HTML pages or a start page from resources in a WebView, and sends links the page
 * follows to other apps or keeps them in the WebView. onCreate sets up the WebView, then installs
 * a chrome client for storage quota and geolocation prompts and a view client that tracks page
 * loads, shows a connection-error dialog and routes URLs. It then picks the first page. The view
 * client writes currentUrl and loading, which the refresh menu item and the retry dialog read. A
 * geolocation prompt that needs a runtime permission keeps its callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers it under request code 1. Pause and
 * resume are forwarded to the WebView and start or stop cookie syncing; they also toggle resumed,
 * which decides whether the error dialog may appear.
 */
package com.mivorio.dev661033.app734710;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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

public class Html122683 extends MivorioActivity
{
  /**
   * Assigned in onCreate and set back to null in onRenderProcessGone, so later users such as
   * invokeWebViewMethod and the refresh item check it for null first.
   */
  WebView webView;
  /**
   * Last URL whose load started, other than about:blank, so it survives the blank page shown after
   * a failed load; refresh and retry reload it, and showConnectionError compares failing URLs
   * against it.
   */
  private String currentUrl;
  int lastErrorCode = -1;
  private int lastErrorType = -1;
  /**
   * Null until onCreateOptionsMenu runs, so page callbacks that fire before the menu exists must
   * check it.
   */
  MenuItem refreshItem;
  private boolean useExternalBrowser = false;
  /**
   * True from onPageStarted until onPageFinished; if the menu is created during a load,
   * onCreateOptionsMenu uses it to apply the loading state late.
   */
  private boolean loading = false;
  /**
   * While false, every geolocation prompt is denied at once, and onCreate leaves the WebView
   * geolocation setting off.
   */
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * Both permissions are requested together with request code 1, which onRequestPermissionsResult
   * checks for.
   */
  private static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
  /**
   * Holds a prompt's callback and origin while a runtime permission request or the rationale
   * dialog is pending; a second prompt before the answer replaces the first.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  /**
   * True between onResume and onPause; the connection-error dialog is shown only while it is true.
   */
  private boolean resumed;

  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics()
   {
     return "HTML Archive";
   }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Html122683_activity_title);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.webview_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  private class BrowserChromeClient extends WebChromeClient
  {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Allows double the estimated size on each overrun, for example an estimated 5 MB gives a 10
      // MB quota; the quota grows only when the page asks.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
    {
      if (!geolocationEnabled)
      {
        // Denies without retaining the decision, so the page can ask again later.
        callback.invoke(origin, false, false);
        return;
      }

      int granted = PackageManager.PERMISSION_GRANTED;

      boolean fineGranted = ContextCompat.checkSelfPermission(Html122683.this, Manifest.permission.ACCESS_FINE_LOCATION) == granted;
      boolean coarseGranted = ContextCompat.checkSelfPermission(Html122683.this, Manifest.permission.ACCESS_COARSE_LOCATION) == granted;
      // Both permissions are required; an app that holds only coarse location still goes down the
      // request path.
      boolean permissionGranted = fineGranted && coarseGranted;
      if (permissionGranted)
        callback.invoke(origin, true, false);
      else
      {
        pendingGeoCallback = callback;
        pendingGeoOrigin = origin;
        // Asks the system directly when no rationale is due, such as on the first request;
        // otherwise the explanation dialog is shown first and asks only if the user agrees.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(Html122683.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
            !ActivityCompat.shouldShowRequestPermissionRationale(Html122683.this, Manifest.permission.ACCESS_COARSE_LOCATION))
          ActivityCompat.requestPermissions(Html122683.this, LOCATION_PERMISSIONS, 1);
        else
        {
          String msg = getString(R.string.location_permission_request);
          DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
              // The positive button starts the system request, whose answer arrives in
              // onRequestPermissionsResult; the negative button denies the page straight away.
              switch (which)
              {
                case Dialog.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Html122683.this, LOCATION_PERMISSIONS, 1);
                  break;
                case Dialog.BUTTON_NEGATIVE:
                  pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                  break;
              }
            }
          };
          DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              // A cancelled dialog counts as a denial, so the page is not left waiting on the
              // callback.
              pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
            }
          };
          new android.support.v7.app.AlertDialog.Builder(Html122683.this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, dialogListener)
            .setNegativeButton(android.R.string.cancel, dialogListener)
            .setOnCancelListener(cancelListener)
            .create().show();
        }
      }
    }
  }

  private final class BrowserViewClient extends WebViewClient
  {
    /**
     * Last URL the router handled or let through; when a page later navigates to about:blank,
     * handleUrlOverride replays this target.
     */
    String lastUrl = "";

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
    {
      // Drops the dead WebView. Returning true tells the framework the app handled the renderer
      // loss, so the app process is not killed.
      if (webView != null)
      {
        webView.destroy();
        webView = null;
      }

      return true;
    }

    private void showConnectionError(final WebView view, String failedUrl)
    {
      // Only failures of the page being shown count. A failed image such as /logo.png differs from
      // currentUrl /index.html and is ignored.
      if (currentUrl == null || !currentUrl.equals(failedUrl))
        return;
      // Replaces the WebView's own error page; onPageStarted skips about:blank, so currentUrl
      // still names the failed page for Retry.
      view.loadUrl("about:blank");
      // Avoids showing a dialog over an activity that is paused or closing.
      if (resumed && !isFinishing())
      {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html122683.this);
        builder.setTitle("No Internet connection");
        builder.setMessage("Please check your connection and try again.");
        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // Reloads the page that failed, read when the button is tapped.
            if (currentUrl != null)
              view.loadUrl(currentUrl);
          }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        });
        builder.create().show();
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // For example, loading /a.html and then about:blank leaves currentUrl at /a.html.
      if (!url.equals("about:blank"))
        currentUrl = url;
      loading = true;
      updateRefreshItem();
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
      loading = false;
      if (refreshItem != null)
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      // Writes cookies from the finished page to storage without waiting for the next periodic
      // sync.
      CookieSyncManager.getInstance().sync();
      // After the blank error page, history is cleared so Back cannot return to the blank entry or
      // the failed page; Back then leaves the activity through onKeyDown.
      if (url.equals("about:blank"))
        view.clearHistory();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      // Both error overloads go through showConnectionError, which filters by URL.
      showConnectionError(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
      error.getErrorCode();
      // This overload may report any resource, not just the main page, so only the URL is passed
      // on for filtering.
      String failingUrl = request.getUrl().toString();
      showConnectionError(view, failingUrl);
    }

    @Override
    public void onLoadResource(WebView view, String url)
    {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // Returning true stops the WebView from loading an empty or null URL.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }
      Uri uri = Uri.parse(url);
      // Both overloads converge here; true means the app handled the URL, false means the WebView
      // loads it itself.
      return handleUrlOverride(view, uri);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      Uri requestUrl = request.getUrl();
      return handleUrlOverride(view, requestUrl);
    }

    private boolean launchIntent(String intentAction, Uri uri, int errorResId)
    {
      Intent intent;
      // Recorded before the launch, so the about:blank replay also covers targets that failed to
      // open.
      lastUrl = uri.toString();
      try
      {
        intent = new Intent(intentAction, uri);
        startActivity(intent);
        return true;
      }
      catch (Exception e)
      {
        // Any launch failure returns false; a toast appears only when errorResId is non-zero.
        if (errorResId != 0)
          Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    private boolean startExternalIntent(Uri originUri, String scheme) {
      Intent intent;
      lastUrl = originUri.toString();
      try
      {
        // Unlike launchIntent, the intent comes from IntentHelper.createIntent with the scheme,
        // and failure always shows the generic toast.
        intent = IntentHelper.createIntent(originUri, scheme);
        startActivity(intent);
        return true;
      }
      catch (Exception e)
      {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    /**
     * Checks run in a fixed order: web URLs, then the scheme handlers, then external-browser mode,
     * then the asset and about:blank cases. Moving a check changes which branch claims a URL.
     */
    private boolean handleUrlOverride(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String urlString = uri.toString();

      // URLs that UrlChecker.isWebUrl accepts are always handed to IntentHelper.openAppLink and
      // never load in this WebView; a failed open shows a toast but still consumes the URL.
      if (UrlChecker.isWebUrl(uri))
      {
        if (!IntentHelper.openAppLink(Html122683.this, uri))
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
            UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();

        lastUrl = uri.toString();
        return true;
      }


      if ("tel".equals(scheme))
      {
        // ACTION_DIAL opens the dialer with the number filled in, without placing the call.
        launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
        return true;
      }

      // When useExternalBrowser is true, sms and smsto skip this branch and reach the
      // external-browser block below.
      if ((!useExternalBrowser) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
      {
        Uri sms = IntentFactory.prepareUri(uri, 5432);
        startExternalIntent(sms, scheme);
        return true;
      }

      if ("mailto".equals(scheme))
      {
        Uri mailto = IntentFactory.prepareUri(uri, 5418);
        launchIntent(Intent.ACTION_VIEW, mailto, R.string.no_email_clients_configured);
        return true;
      }

      if ("geo".equals(scheme))
      {
        Uri geo = IntentFactory.prepareUri(uri, 5418);
        launchIntent(Intent.ACTION_VIEW, geo, R.string.no_app_found_to_open_map_location);
        return true;
      }

      if ("market".equals(scheme))
      {
        Uri market = IntentFactory.prepareUri(uri, 5432);
        launchIntent(Intent.ACTION_VIEW, market, R.string.no_app_found_to_open_market_link);
        return true;
      }

      if ("vnd.youtube".equals(scheme))
      {
        Uri youtube = IntentFactory.prepareUri(uri, 5383);
        launchIntent(Intent.ACTION_VIEW, youtube, R.string.no_app_found_to_open_url);
        return true;
      }

      // In this mode, every URL that UrlChecker.isWebUrl rejects is converted and opened outside
      // the app. Internal ones return false and load here. A missing app shows a toast but the URL
      // is still consumed.
      if (useExternalBrowser) {
        String intentUrl = null;
        Uri intentUri = null;
        try
        {
          if (UrlChecker.isWebUrl(uri)) {
            lastUrl = urlString;
            return false;
          }

          intentUri = IntentFactory.toExternalUri(uri);
          intentUrl = intentUri.toString();
          try {
            IntentHelper.openUrl(view.getContext(), intentUrl);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = intentUrl;
          return true;
        }
        catch (Exception e)
        {
          // Picks the URL the failure toast describes: the sanitized original if it is internal,
          // the converted one if conversion succeeded, otherwise the original. All three paths
          // return true.
          if (UrlChecker.isWebUrl(uri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
              UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
            lastUrl = urlString;
          }
          else if (intentUri != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
              UrlChecker.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
            lastUrl = intentUrl;
          }
          else {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
              UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
            lastUrl = urlString;
          }
        }
        return true;
      }

      // This asset URL is always left for the WebView to load.
      if ("file:///android_asset/webkit/".equals(urlString)) {
        return false;
      }

      // A jump to about:blank replays lastUrl. For example, after tel:555 is routed, a page going
      // to about:blank opens the dialer again, while an ordinary web address is reloaded in the
      // WebView.
      if ("about:blank".equalsIgnoreCase(urlString)) {
        Uri lastUri = Uri.parse(lastUrl);
        if (lastUri != null) {
          scheme = lastUri.getScheme();
          boolean needRedirect = ("mivorio".equals(scheme)) ||
            ("tel".equals(scheme)) ||
            ("mailto".equals(scheme)) ||
            ("geo".equals(scheme)) ||
            ("market".equals(scheme)) ||
            ("vnd.youtube".equals(scheme)) ||
            ("sms".equals(scheme)) ||
            ("smsto".equals(scheme));

          if (needRedirect)
            handleUrlOverride(view, lastUri);
          else
            view.loadUrl(lastUrl);
        } else {
          view.loadUrl(lastUrl);
        }
        return true;
      }
      // Any remaining URL is recorded and loaded by the WebView.
      lastUrl = urlString;

      return false;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The WebView's history is stored too; onCreate restores it when no navigation extra is
    // given.
    if (webView != null)
      webView.saveState(outState);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Html122683_activity_title);

    // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onResume and
    // onPause.
    CookieSyncManager.createInstance(this);
    webView = ((WebView)findViewById(R.id.webView1));
    webView.setWebChromeClient(new BrowserChromeClient());
    if (this.geolocationEnabled)
      webView.getSettings().setGeolocationEnabled(true);
    webView.setWebViewClient(new BrowserViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Database storage lives under the app's own data directory.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed-content mode and third-party cookie control exist only from API 21, hence the version
    // check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > 7)
    {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // One flag drives pinch zoom, wide viewport and overview mode together; the on-screen zoom
    // buttons stay hidden, so only gestures zoom.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    webView.setDownloadListener(new DownloadListener()
    {
      @Override
      public void onDownloadStart(String url, String useragent, String contentDisposition, String mimetype, long contentLength)
      {
        // A download is handed to any app that can view its MIME type; when none can, the URL goes
        // to IntentHelper.openUrl.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try
        {
          startActivity(intent);
        }
        catch (ActivityNotFoundException ex)
        {
          IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });
    String bundleLink = "";
    Intent intent = getIntent();
    if (intent != null)
      bundleLink = intent.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
    if ((bundleLink != null) && (!bundleLink.equals("")))
    {
      String newUri = "file:///android_asset/Html122683" + bundleLink;
      webView.loadUrl(newUri);
    }
    else
    {
      if (savedInstanceState != null)
      {
        webView.restoreState(savedInstanceState);
      }
      else
      {
        webView.loadUrl(getString(R.string.Html122683_webview_content));
      }
    }

    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Other request codes, or a result that arrives with no pending prompt, go to the default
    // handling.
    if ((requestCode != 1) || (pendingGeoCallback == null) || (pendingGeoOrigin == null)) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }

    boolean permissionGranted = false;
    // An empty result, as when the request is interrupted, counts as denied; otherwise all entries
    // must be granted, so [GRANTED, DENIED] gives false.
    if (grantResults.length > 0)
    {
      permissionGranted = true;
      for (int i : grantResults)
        if (i != PackageManager.PERMISSION_GRANTED)
        {
          permissionGranted =false;
          break;
        }
    }
    pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
    // Clearing both fields means a later permission result cannot answer this prompt a second
    // time.
    pendingGeoCallback = null;
    pendingGeoOrigin = null;
  }

  protected final void updateRefreshItem()
  {
    // Does nothing before the menu exists; onCreateOptionsMenu calls it again if a load is already
    // running.
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back first steps through WebView history; only when there is none does the activity handle
    // the key.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && (webView.canGoBack()))
    {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    // Kept so the page-load callbacks can update the item later.
    refreshItem = menu.findItem(R.id.refresh);
    if (loading)
      updateRefreshItem();
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == R.id.refresh)
    {
      // Loading currentUrl instead of reloading means that after the blank error page, refresh
      // retries the failed page; reload() is used only before any page has started.
      if (webView != null)
        if (currentUrl != null)
          webView.loadUrl(currentUrl);
        else
          webView.reload();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // The WebView is paused after the activity; resumed turns false so no error dialog appears
    // while the activity is in the background.
    invokeWebViewMethod("onPause");

    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  public void onDestroy()
  {
    if (webView != null) {
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Mirrors onPause: the WebView resumes, cookie syncing restarts and error dialogs are allowed
    // again.
    invokeWebViewMethod("onResume");

    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // Loads the banner into the same container onCreate used.
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  // Calls a no-argument WebView method by name, ignoring it where it is unavailable.
  private void invokeWebViewMethod(String method) {
    // Does nothing once the WebView is gone, as after a renderer loss; each reflection failure
    // simply returns.
    if (webView != null) {
      try {
        Method m = WebView.class.getMethod(method);
        m.invoke(webView);
      }
      catch (IllegalAccessException e) {
        return;
      }
      catch (InvocationTargetException e) {
        return;
      } catch (NoSuchMethodException e) {
      }
    }
  }
}
