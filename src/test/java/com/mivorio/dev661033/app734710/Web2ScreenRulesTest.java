/*
 * Rules of single web 2 screens that their own code and comments set: in Html122673, Html122683
 * and Html122689 web links are never loaded in place but go out by ACTION_VIEW; in Html122685 the
 * toast for an app link that no app opens names the link's host.
 */
package com.mivorio.dev661033.app734710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Web2ScreenRulesTest {
    @Test
    public void webLinksOpenInAnotherApp() throws Exception {
        String link = "https://www.example.org/";
        for (String screen : new String[] {"Html122673", "Html122683", "Html122689"}) {
            Activity a = AppStart.open(screen);
            WebView webView = a.findViewById(R.id.webView1);
            assertTrue(screen, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(screen, Intent.ACTION_VIEW, started.getAction());
            assertEquals(screen, link, started.getDataString());
        }
    }

    @Test
    public void failedAppLinkToastNamesTheHost() throws Exception {
        Activity a = AppStart.open("Html122685");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView webView = a.findViewById(R.id.webView1);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mivorio://Html122685/about"));
        assertEquals(a.getString(R.string.failed_to_open_url, "Html122685"), ShadowToast.getTextOfLatestToast());
    }
}
