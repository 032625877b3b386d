/*
 * Values the screens read from the app's configuration.
 */
package com.mivorio.dev661033.app734710;

import android.content.Context;

public final class AppConfig {
    private AppConfig() {
    }

    /**
     * The configured id of the screen that the context is: its index in the app's screen list,
     * as StationNames.getThemeId gives it.
     */
    public static int readConfigValue(Context context) {
        return StationNames.getThemeId(context);
    }
}
