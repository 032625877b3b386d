/*
 * Formats a track time for the player screens' elapsed and total time views.
 */
package com.mivorio.dev661033.app734710;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", for example 65000 gives "1:05" and 3723000 gives "62:03". A negative
     * time (the service's -1 for unknown) gives "0:00".
     */
    static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
