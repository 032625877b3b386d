/*
 * Names and ids of the app's screens (stations), as the screen list R.array.activity_000_classes
 * gives them.
 */
package com.mivorio.dev661033.app734710;

import android.content.Context;

import java.util.Arrays;

public final class StationNames {
    private StationNames() {
    }

    /**
     * The id of the screen that the context is: its index in the app's screen list, -1 when it
     * is not listed.
     */
    public static int getThemeId(Context context) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        return Arrays.asList(names).indexOf(context.getClass().getSimpleName());
    }

    /**
     * The name of the screen at the given index of the screen list (its activity title); the
     * app's name when the index is outside the list, as -1 is.
     */
    public static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= names.length) {
            return context.getString(R.string.app_name);
        }
        int id = context.getResources().getIdentifier(names[index] + "_activity_title", "string",
                context.getPackageName());
        return id == 0 ? context.getString(R.string.app_name) : context.getString(id);
    }
}
