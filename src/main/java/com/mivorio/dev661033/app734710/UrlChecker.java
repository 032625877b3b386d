/*
 * Tests and display forms of the URIs that the web screens route: which links belong to the app,
 * which are web pages, how a URI reads in a toast, and the number a tel: link dials.
 */
package com.mivorio.dev661033.app734710;

import android.net.Uri;

public final class UrlChecker {
    /**
     * The scheme of the app's own links; these are opened by intent and never loaded in a WebView.
     */
    static final String APP_SCHEME = "mivorio";

    private UrlChecker() {
    }

    /**
     * True for the app's own links (mivorio:), which the screens hand to IntentHelper.openAppLink.
     */
    public static boolean isAppLink(Uri uri) {
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /**
     * True for http and https URIs.
     */
    public static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * The text that shows a URI in a toast: the whole URI as written.
     */
    public static String getDisplayUrl(Uri uri) {
        return uri.toString();
    }

    /**
     * The number of a tel: URI, its scheme-specific part (tel:+1-555-0100 gives +1-555-0100).
     */
    public static String getPhoneNumber(Uri uri) {
        return uri.getSchemeSpecificPart();
    }

    /**
     * The dial form of a tel: URI: tel:<number>, without any other part of the URI.
     */
    public static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", getPhoneNumber(uri), null);
    }

    /**
     * Display text as a toast shows it: trimmed.
     */
    public static String formatForDisplay(String text) {
        return text.trim();
    }
}
