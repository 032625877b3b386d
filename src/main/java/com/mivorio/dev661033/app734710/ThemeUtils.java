/*
 * Theme look-ups for the player screens' toolbar colours: the toolbar theme named by an attribute,
 * a context themed with it, and the text and attribute colours the controls are tinted with.
 */
package com.mivorio.dev661033.app734710;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the context's theme points at (R.attr.toolbar_theme gives the
     * toolbar's theme), or 0 when the theme does not set it.
     */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context with the given theme laid over its own.
     */
    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour (android:textColorPrimary); black when it sets none.
     */
    static int getTextColor(Context themed) {
        return resolve(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The theme's secondary text colour (android:textColorSecondary); the primary colour when it
     * sets none.
     */
    static int getSecondaryTextColor(Context themed, int primaryColor) {
        return resolve(themed, android.R.attr.textColorSecondary, primaryColor);
    }

    /**
     * The colour an attribute of the context's theme gives, for example R.attr.colorPrimary; 0
     * when the theme sets none.
     */
    static int getColor(Context context, int attr) {
        return resolve(context, attr, 0);
    }

    private static int resolve(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
