/*
 * The three web 2 screens whose code says web links are never loaded in place (Html122673,
 * Html122683, Html122689): a tapped http(s) link is consumed and goes out by ACTION_VIEW.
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

@RunWith(RobolectricTestRunner.class)
public class WebLinksGoOutTest {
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
}
