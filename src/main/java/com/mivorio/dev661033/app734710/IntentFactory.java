/*
 * Prepares the URIs that the web screens put into intents for other apps.
 */
package com.mivorio.dev661033.app734710;

import android.net.Uri;

public final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * The URI to put into the intent for the given code (the screens pass a fixed code per
     * scheme). The code tags the request only; the URI goes out as it is, so the app that opens
     * it sees the link as written.
     */
    public static Uri prepareUri(Uri uri, int code) {
        return uri;
    }

    /**
     * The tel: URI for a phone number, prepared as prepareUri(Uri, int) does.
     */
    public static Uri prepareUri(String number, int code) {
        return prepareUri(Uri.fromParts("tel", number, null), code);
    }

    /**
     * The form of a URI handed to an outside app: the same URI with its scheme in lower case.
     */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
