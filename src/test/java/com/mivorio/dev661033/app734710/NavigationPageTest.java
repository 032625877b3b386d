/*
 * The NAVIGATION_PAGE extra names a page inside a screen's asset folder. Html122935, Html122941
 * and Html122956 check the path first: a page that climbs out of the folder is not loaded, and the
 * screen shows its start page instead.
 */
package com.mivorio.dev661033.app734710;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationPageTest {
    private static String pageShown(Class<? extends Activity> screen, String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("com.mivorio.dev661033.app734710.NAVIGATION_PAGE", page);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ((WebView) activity.findViewById(R.id.webView1)).getUrl();
    }

    @Test
    public void pageOutsideTheAssetFolderShowsTheStartPage() {
        for (Class<? extends Activity> screen : java.util.Arrays.asList(Html122935.class, Html122941.class,
                Html122956.class)) {
            String folder = "file:///android_asset/" + screen.getSimpleName();
            assertEquals(folder + "/a/index.html", pageShown(screen, "/a/index.html"));
            assertEquals(folder + "/index.html", pageShown(screen, "/../Html122933/index.html"));
        }
    }
}
