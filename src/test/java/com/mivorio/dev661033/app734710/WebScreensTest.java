/*
 * The web-page screens as the launcher opens them: each loads its start page; each kind of link
 * stays in the view or goes to the app for it, with a toast when no app takes it; refresh, a
 * failed load with its retry dialog, the back key, the location prompt, downloads and Up.
 */
package com.mivorio.dev661033.app734710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs under Robolectric, so each screen is built in a simulated Android runtime and shadowOf can
 * reach the WebView's installed clients, the started intents and the toasts without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * The start page of Html122617, the screen most tests use; after a retry or a refresh the
     * view's URL is compared against it.
     */
    private static final String PAGE = "file:///android_asset/Html122617/index.html";

    /**
     * Every screen is expected to hold its WebView under the shared id webView1.
     */
    private static WebView webView(Activity a) {
        return (WebView) a.findViewById(R.id.webView1);
    }

    /**
     * The WebViewClient the screen set on its view, read through the shadow; tests call its
     * callbacks directly, in place of the WebView.
     */
    private static WebViewClient client(Activity a) {
        return shadowOf(webView(a)).getWebViewClient();
    }

    @Test
    public void everyRegisteredScreenOpensOnItsStartPage() throws Exception {
        Activity launcher = AppStart.launcher();
        int screens = 0;
        // Walks every activity declared for the package, as the package manager reports it.
        for (ActivityInfo info : launcher.getPackageManager().getPackageInfo(launcher.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            // Keeps the simple class name after the last dot, so
            // "com.mivorio.dev661033.app734710.Html122617" becomes "Html122617".
            String name = info.name.substring(info.name.lastIndexOf('.') + 1);
            // Only screens whose simple name starts with "Html" are opened and counted; any other
            // activity, such as the launcher, is skipped.
            if (!name.startsWith("Html")) continue;
            Activity a = AppStart.open(name);
            // Each screen's start page is looked up at run time from the string resource named
            // after it, <name>_webview_content.
            String page = a.getString(a.getResources().getIdentifier(name + "_webview_content", "string",
                    a.getPackageName()));
            assertEquals(name, page, webView(a).getUrl());
            // Strips the asset URL prefix to get the asset path and reads one byte; read returns
            // -1 on an empty file, so the page must exist and hold content.
            try (InputStream in = a.getAssets().open(page.substring("file:///android_asset/".length()))) {
                assertTrue(name, in.read() >= 0);
            }
            screens++;
        }
        // Pins the number of Html screens; adding or removing one means changing this count.
        assertEquals(75, screens);
    }

    @Test
    public void eachKindOfLinkStaysOrGoesToItsApp() throws Exception {
        Activity a = AppStart.open("Html122617");
        WebView view = webView(a);
        WebViewClient client = client(a);
        // False means the WebView loads the https link itself, and no intent may be started.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://www.example.org/"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // Each row pairs a link with the intent action the screen must start for it: tel dials,
        // sms and smsto use SENDTO, and the rest use VIEW.
        String[][] links = {
            {"mivorio://Html122617/about", Intent.ACTION_VIEW},
            {"tel:+15550100", Intent.ACTION_DIAL},
            {"sms:+15550100", Intent.ACTION_SENDTO},
            {"smsto:+15550100", Intent.ACTION_SENDTO},
            {"mailto:info@example.org", Intent.ACTION_VIEW},
            {"geo:0,0?q=Central+Park", Intent.ACTION_VIEW},
            {"market://details?id=org.example.app", Intent.ACTION_VIEW},
            {"vnd.youtube:abcdefghijk", Intent.ACTION_VIEW},
        };
        for (String[] link : links) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(view, link[0]));
            Intent started = shadowOf(a).getNextStartedActivity();
            Uri uri = Uri.parse(link[0]);
            assertEquals(link[0], link[1], started.getAction());
            // The scheme and the scheme-specific part are compared one by one rather than the
            // whole data string.
            assertEquals(link[0], uri.getScheme(), started.getData().getScheme());
            assertEquals(link[0], uri.getSchemeSpecificPart(), started.getData().getSchemeSpecificPart());
        }

        // In this screen, as its code says, web links are never loaded in place.
        Activity outside = AppStart.open("Html122654");
        // True here means the screen handled the link itself by starting another app.
        assertTrue(client(outside).shouldOverrideUrlLoading(webView(outside), "https://www.example.org/"));
        assertEquals("https://www.example.org/", shadowOf(outside).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLinkNoAppTakesShowsItsToast() throws Exception {
        Activity a = AppStart.open("Html122617");
        // With checkActivities on, Robolectric makes startActivity fail when no activity resolves
        // the intent, which is the path that leads to each toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] links = {
            {"mivorio://Html122617/about", a.getString(R.string.failed_to_open_url, "mivorio://Html122617/about")},
            {"tel:+15550100", a.getString(R.string.dialer_not_available)},
            {"sms:+15550100", a.getString(R.string.no_app_found_to_open_url)},
            {"mailto:info@example.org", a.getString(R.string.no_email_clients_configured)},
            {"geo:0,0", a.getString(R.string.no_app_found_to_open_map_location)},
            {"market://details?id=org.example.app", a.getString(R.string.no_app_found_to_open_market_link)},
            {"vnd.youtube:abcdefghijk", a.getString(R.string.no_app_found_to_open_url)},
        };
        for (String[] link : links) {
            assertTrue(link[0], client(a).shouldOverrideUrlLoading(webView(a), link[0]));
            // Runs the tasks posted to the main looper, so a toast posted later is shown before
            // its text is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aFailedLoadShowsBlankAndRetryAndRefreshReload() throws Exception {
        Activity a = AppStart.open("Html122617");
        WebView view = webView(a);
        // onPageStarted comes first, as in a real load, then the error for the same URL.
        client(a).onPageStarted(view, PAGE, null);
        // A failed host lookup; the screen must replace the page with about:blank and show a retry
        // dialog.
        client(a).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", view.getUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's positive button is the retry; after the looper drains, the view is back on
        // PAGE.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, view.getUrl());

        // Loads a blank page first, so the refresh item must return to the start page rather than
        // reload the current URL.
        view.loadUrl("about:blank");
        assertTrue(shadowOf(a).clickMenuItem(R.id.refresh));
        assertEquals(PAGE, view.getUrl());
    }

    @Test
    public void backGoesBackInThePageHistoryThenLeaves() throws Exception {
        Activity a = AppStart.open("Html122617");
        WebView view = webView(a);
        // Builds a two-entry history; the entry pushed last is the current page.
        shadowOf(view).pushEntryToHistory(PAGE);
        shadowOf(view).pushEntryToHistory("https://www.example.org/");
        // The first Back steps back to PAGE and leaves the screen open.
        pressBack(a);
        assertEquals(PAGE, view.getUrl());
        assertFalse(a.isFinishing());
        // With no earlier entry left, Back finishes the activity.
        pressBack(a);
        assertTrue(a.isFinishing());

        // After the page's renderer is gone, Back leaves the screen.
        Activity crashed = AppStart.open("Html122617");
        WebView gone = webView(crashed);
        // A detail that reports a crash, handed straight to the client's callback.
        client(crashed).onRenderProcessGone(gone, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        });
        // After the renderer is gone, a single Back finishes the screen.
        pressBack(crashed);
        assertTrue(crashed.isFinishing());
    }

    /**
     * Sends both halves of the key press, down then up, then drains the main looper so that any
     * finish it posted has run.
     */
    private static void pressBack(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLocationPromptIsAnsweredNo() throws Exception {
        Activity a = AppStart.open("Html122617");
        // Three slots hold the callback's arguments, because the lambda can only write into an
        // effectively final array.
        final Object[] answer = new Object[3];
        shadowOf(webView(a)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.org",
                (origin, allow, retain) -> {
                    answer[0] = origin;
                    answer[1] = allow;
                    answer[2] = retain;
                });
        assertEquals("https://www.example.org", answer[0]);
        // Both allow and retain must be false: location is denied, and the denial is not
        // remembered.
        assertEquals(false, answer[1]);
        assertEquals(false, answer[2]);
    }

    @Test
    public void aDownloadGoesToTheAppForItsTypeElseTheBrowser() throws Exception {
        Activity a = AppStart.open("Html122617");
        String url = "https://www.example.org/guide.pdf";
        // Arguments are the URL, user agent, an empty content disposition, the MIME type and a
        // length of 10 bytes.
        shadowOf(webView(a)).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
        // With the activity check off, the first intent sent is recorded as it is: VIEW with the
        // URL and the type application/pdf.
        Intent byType = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, byType.getAction());
        assertEquals("application/pdf", byType.getType());
        assertEquals(url, byType.getDataString());

        // Only a browser is installed: the download's URL goes to it.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        // Registers a browser whose filter takes VIEW on https with no type, so only an intent
        // without a type resolves to it.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // Once the check is on, the typed intent finds no activity, so the screen falls back to
        // sending the URL alone.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(webView(a)).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
        Intent byUrl = shadowOf(a).getNextStartedActivity();
        // The fallback intent carries no type, only the URL as its data.
        assertNull(byUrl.getType());
        assertEquals(Uri.parse(url), byUrl.getData());
    }

    @Test
    public void upFromAScreenReturnsToTheLauncher() throws Exception {
        Activity a = AppStart.open("Html122613");
        // android.R.id.home is the action bar's Up item.
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(a).getNextStartedActivity();
        assertNotNull(up);
        // Up starts LauncherActivity by name and finishes the current screen.
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
