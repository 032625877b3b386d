/*
 * Starts the intents through which the web screens hand links and downloads to other apps.
 */
package com.mivorio.dev661033.app734710;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentHelper {
    private IntentHelper() {
    }

    /**
     * Opens one of the app's own links (mivorio:) with ACTION_VIEW; false when no app takes it.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The intent that opens an sms: or smsto: URI: ACTION_SENDTO, which messaging apps take for
     * both schemes; any other scheme gets ACTION_VIEW.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        if ("sms".equalsIgnoreCase(scheme) || "smsto".equalsIgnoreCase(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens a URL in an outside app with ACTION_VIEW. Throws ActivityNotFoundException when no
     * app takes it.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
