/*
 * Hosts a WebView screen that opens a bundled asset page named by an intent extra, the saved page
 * state, or a default URL from resources. It routes link taps either into the view or out to other
 * apps. AppWebViewClient keeps two URLs. lastUrl is the last real page whose load started, used by
 * refresh and by the retry dialog. lastHandledUrl is the last link processed, which an about:blank
 * navigation replays. AppChromeClient answers geolocation prompts by parking the WebView callback
 * and origin in fields until onRequestPermissionsResult or the rationale dialog delivers the
 * answer. Lifecycle hooks pause and resume the view and cookie sync, and set the resumed flag that
 * gates the error dialog.
 */
package com.mivorio.dev661033.app734710;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Html122614 extends MivorioActivity {
	/**
	 * Shared static helper; isParentReachable asks it whether the parent screen is reachable,
	 * passing "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	WebView webView;
	MenuItem refreshItem;
	int pendingState = -1;
	private int pendingRequestCode = -1;
	/**
	 * Last URL whose load started, excluding about:blank; refresh and the Retry button reload it,
	 * and showErrorDialog compares failures against it.
	 */
	private String lastUrl;
	/**
	 * When true, sms/smsto links skip the package launch, and any URL that UrlChecker does not
	 * accept as a WebView URL is sent to another app via a fallback URI.
	 */
	private boolean externalSchemeMode = false;
	/**
	 * True from onPageStarted until onPageFinished, so a menu created mid-load can still pick up
	 * the loading state.
	 */
	private boolean pageLoading = false;
	/**
	 * True between onResume and onPause; the no-connection dialog is shown only while this holds.
	 */
	private boolean resumed;
	/**
	 * Gates both the WebView geolocation setting and whether location prompts can ever be granted.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives built-in zoom, zoom support, overview mode and wide viewport in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Requested together under request code 1, the code onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION,
									   				Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Set while a location permission request is outstanding and cleared once
	 * onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource rather than being hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122614_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" }) @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html122614_activity_title);
		// The sync manager must exist before the getInstance() calls in onPageFinished, onPause
		// and onResume.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies for this view exist only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons stay hidden even when zoomEnabled turns pinch zoom on.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are not saved here; they go to another app as an ACTION_VIEW intent with the
		// URL and MIME type. If no app takes that typed intent, IntentHelper.openUrl
		// retries with the URL alone.
		webView.setDownloadListener(new DownloadListener() {

            @Override
	      	public void onDownloadStart(final String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
           }
        });
		String navigationPage = "";
		Intent i = getIntent();
		if (i != null) {
			navigationPage = i.getStringExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE");
		}
		if (navigationPage != null && !navigationPage.equals("")) {
			String path = "file:///android_asset/Html122614" + navigationPage;
			webView.loadUrl(path);
		} else {
			// Saved history is restored only when no navigation extra is present, so an extra
			// always wins on recreation.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);		
			} else {
				webView.loadUrl(getString(R.string.Html122614_webview_content));
			}
		}
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The guard matters because onRenderProcessGone can destroy the view and null this field.
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a parked callback is handled here; everything else goes to
		// super. allow becomes true only if at least one result came back and all were granted. An
		// empty array, as from an interrupted request, denies, and {GRANTED, DENIED} also denies.
		// The final false passed to invoke keeps WebView from retaining the decision.
		if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null) {
			boolean allow = false;
			if (grantResults.length > 0) {
				allow = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allow = false;
						break;
					}
				}
			}
			pendingLocationCallback.invoke(pendingLocationOrigin, allow, false);
			// Clearing both fields stops a later result from reusing a callback already answered.
			pendingLocationCallback = null;
			pendingLocationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	final class AppChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater
				quotaUpdater) {
			// Grants double the estimated need; an estimate of 5 MB asks for a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// With geolocation disabled the request is refused at once in the else branch.
			if (geolocationEnabled) {
				// Both fine and coarse location must already be granted for the page to get access
				// without asking.
				if (ContextCompat.checkSelfPermission(Html122614.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html122614.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Parked before asking, because the answer arrives later through
					// onRequestPermissionsResult or the dialog listeners below.
					pendingLocationCallback = callback;
					pendingLocationOrigin = origin;
					// A rationale dialog appears first only when the system says an explanation is
					// due; otherwise the permissions are requested directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html122614.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html122614.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						// Positive requests the permissions, whose result reaches
						// onRequestPermissionsResult; negative denies through the parked callback.
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html122614.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog without a choice counts as a denial.
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(Html122614.this);
						builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
						AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						ActivityCompat.requestPermissions(Html122614.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
	
	final class AppWebViewClient extends WebViewClient {
		/**
		 * Last URL that handleUrl or shouldOverrideUrlLoading processed, starting empty; an
		 * about:blank navigation replays it.
		 */
		String lastHandledUrl = "";

		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true reports the render-process loss as handled, so the app keeps running.
			// The view is destroyed and the field nulled, which is why other methods check webView
			// for null.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void showErrorDialog(final WebView view, String failingUrl) {
			// Only failures of the main page react, judged by a match with lastUrl; failing
			// subresources are ignored. The view switches to about:blank, which onPageStarted does
			// not record, so lastUrl still holds the failed URL for Retry.
			if (lastUrl != null && lastUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				// No dialog is built while the activity is paused or finishing.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Html122614.this);
					builder.setTitle("No Internet connection")
							.setMessage("Please check your connection and try again.")
							.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (lastUrl != null) {
										view.loadUrl(lastUrl);
									}
								}
							})
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		}

		@Override
		public void onLoadResource (WebView view, String url) {

		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
			// Both onReceivedError overloads funnel into showErrorDialog, with the failing URL
			// taken from the arguments or the request.
			showErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showErrorDialog(view, request.getUrl().toString());
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps error blanking from overwriting the URL that refresh and
			// Retry reload.
			if (!url.equals("about:blank")) {
				lastUrl = url;
			}
			pageLoading = true;
			updateRefreshItem();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Cookies are flushed after every page. After about:blank the history is cleared, so
			// Back cannot return to pages before the blank screen.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed by returning true, so the WebView never tries to
			// load it, and it is recorded as lastHandledUrl.
			if (url == null || url.equals("")) {
				lastHandledUrl = url;
				return true;
			} else {
				Uri parsed = Uri.parse(url);
				return handleUrl(view, parsed);
			}
		}

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload passes its URL straight to handleUrl, so both overloads
            // share one routing path.
            Uri parsed = request.getUrl();
            return handleUrl(view, parsed);
        }

        /**
         * Records the URI, then starts an activity for it. Any exception shows errMessage as a
         * toast unless it is 0, and the result is false. Callers in handleUrl ignore the result
         * and consume the URL regardless.
         */
        private boolean launchIntentForAction(String action, Uri data, int errMessage) {
            lastHandledUrl = data.toString();

            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errMessage != 0) {
                    Context context = getApplicationContext();
                    Toast toast = Toast.makeText(context, errMessage, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
            return false;
        }

        /**
         * Callers pass the link's scheme string. A failure always shows the generic no-app
         * toast.
         */
        private boolean launchSchemeIntent(Uri data, String scheme) {
            lastHandledUrl = data.toString();

            try {
                Intent intent = IntentHelper.createIntent(data, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Context context = getApplicationContext();
                Toast toast = Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                toast.show();
            }
            return false;
        }
			
        @SuppressLint("NewApi")
		private boolean handleUrl(WebView view, Uri url) {
            String scheme = url.getScheme();
            String urlString = url.toString();
            String redirect = null;

            // Internal links are always consumed, even when opening fails; the failure toast shows
            // UrlChecker's display form of the URL.
            if (UrlChecker.isAppLink(url)) {
                boolean handled = IntentHelper.openAppLink(Html122614.this, url);
                if (!handled) {
                    Context context = getApplicationContext();
                    CharSequence text = getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(url));
                    int duration = Toast.LENGTH_SHORT;

                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                }

                lastHandledUrl = url.toString();
                return true;
            }

            // tel links go to the dialer using UrlChecker's dial form of the URI, and are consumed
            // even if no dialer exists.
            if ("tel".equals(scheme)) {
                Uri data = IntentFactory.prepareUri(UrlChecker.getPhoneNumber(url), 5432);
                launchIntentForAction(Intent.ACTION_DIAL, data, R.string.dialer_not_available);
                return true;
            } else {
                // sms and smsto are handled here only while externalSchemeMode is false.
                if (!externalSchemeMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    Uri data = IntentFactory.prepareUri(url, 5432);
                    launchSchemeIntent(data, scheme);
                    return true;
                }
                // mailto, geo, market and vnd.youtube each open via ACTION_VIEW with their own
                // failure message, and all are consumed.
                if ("mailto".equals(scheme)) {
                    Uri data = IntentFactory.prepareUri(url, 5418);
                    launchIntentForAction(Intent.ACTION_VIEW, data, R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(scheme)) {
                    Uri data = IntentFactory.prepareUri(url, 5418);
                    launchIntentForAction(Intent.ACTION_VIEW, data, R.string.no_app_found_to_open_map_location);
                    return true;
                } else if ("market".equals(scheme)) {
                    Uri data = IntentFactory.prepareUri(url, 5432);
                    launchIntentForAction(Intent.ACTION_VIEW, data, R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    Uri data = IntentFactory.prepareUri(url, 5383);
                    launchIntentForAction(Intent.ACTION_VIEW, data, R.string.no_app_found_to_open_url);
                    return true;
                }
            }
            // URLs that UrlChecker accepts as WebView URLs load in place. Others become a fallback
            // URI opened in another app, with a toast if no app handles it. Any other exception
            // drops to the toasts below, which pick a display URL by how far the work got: the
            // WebView URL itself, the fallback URI if built, or the original. Every path after the
            // first check returns true.
            if (externalSchemeMode) {
                Uri uri = null;
                try {
                    if (UrlChecker.isWebUrl(url)) {
                        lastHandledUrl = urlString;
                        return false;
                    }
                    uri = IntentFactory.toExternalUri(url);
                    redirect = uri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), redirect);
                    } catch (ActivityNotFoundException x) {
                        Context context = getApplicationContext();
                        CharSequence text = getString(R.string.no_app_found_to_open_url);
                        int duration = Toast.LENGTH_SHORT;

                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                    }
                    lastHandledUrl = redirect;
                    return true;
                } catch (Exception x) {
                    // fall through and report the failure below
                }

                if (UrlChecker.isWebUrl(url)) {
                    Context context = getApplicationContext();
                    CharSequence text = getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(url)));
                    int duration = Toast.LENGTH_SHORT;

                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                    lastHandledUrl = urlString;
                } else if (uri != null) {
                    Context context = getApplicationContext();
                    CharSequence text = getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri));
                    int duration = Toast.LENGTH_SHORT;

                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                    lastHandledUrl = redirect;
                } else {
                    Context context = getApplicationContext();
                    CharSequence text = getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(url));
                    int duration = Toast.LENGTH_SHORT;

                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                    lastHandledUrl = urlString;
                }
                return true;
            }

            // This exact asset address is always left for the WebView to load.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri uri = Uri.parse(lastHandledUrl);
                boolean redirected = false;
                String uriScheme = null;
                if (uri != null) {
                    uriScheme = uri.getScheme();
                }
                if (
                        "mivorio".equals(uriScheme) ||
                                "tel".equals(uriScheme) ||
                                "mailto".equals(uriScheme) ||
                                "geo".equals(uriScheme) ||
                                "market".equals(uriScheme) ||
                                "vnd.youtube".equals(uriScheme) ||
                                "sms".equals(uriScheme) ||
                                "smsto".equals(uriScheme)) {
                    redirected = true;
                }
                if (redirected) {
                    handleUrl(view, uri);
                } else {
                    view.loadUrl(lastHandledUrl);
                }
                return true;
            } else {
                // Everything else loads in the WebView and becomes the link replayed on a later
                // about:blank.
                lastHandledUrl = urlString;
                return false;
            }
        }
	}

	/**
	 * Called when a load starts, and from onCreateOptionsMenu when the menu appears mid-load;
	 * onPageFinished makes the counterpart call when loading ends.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first; default handling runs only when there is no
		// history left.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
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
		// The refresh item is cached so load callbacks can update it. The menu may be created
		// after a load began, hence the pageLoading check.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// After an error the view shows about:blank, so reload() would only reload the
					// blank page; loading lastUrl retries the real page. reload() is used only
					// before any page has started.
					if (lastUrl != null) {
						webView.loadUrl(lastUrl);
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
		// The view is paused by name through reflection, and cookie syncing stops before resumed
		// is cleared.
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
		// Mirrors onPause: the view resumes, cookie sync restarts, and error dialogs may show
		// again.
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

		// A delayed ad reload targets the same layout slot that onCreate filled.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	// Calls a no-argument WebView method by name via reflection.
	private void invokeWebViewMethod(String methodName) {
		// Skipped when the view is null after onRenderProcessGone.
		if (webView != null) {
			try {
				@SuppressWarnings({ "rawtypes" })
				Class params[] = new Class[] {};
				// An empty parameter list matches only a public no-argument method. A missing
				// method and an exception thrown inside it are both swallowed.
				Method method = WebView.class.getMethod(methodName, params);
				method.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
				// method not available or failed; ignore
			}
		}
	}

}
