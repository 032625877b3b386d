/*
 * Stands in for the ad service: ads are not rebuilt, so a placement is left empty and nothing is
 * fetched.
 */
package com.mivorio.dev661033.app734710;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /**
     * Would load the ad for the placement into the layout; the layout stays empty.
     */
    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
    }

    /**
     * Would load the content ad into the layout; the layout stays empty.
     */
    public static void loadAd(Activity activity, LinearLayout layout) {
        loadAd(activity, layout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Would refresh the ads shown; there are none.
     */
    public static void refresh() {
    }
}
