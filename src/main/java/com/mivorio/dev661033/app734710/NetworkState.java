/*
 * The network test that the cache service and the screens' cache sync tasks ask without a Context:
 * whether downloads may run (a connected network). AudioCacheService hands over the application
 * context in onCreate; before that the test answers false.
 */
package com.mivorio.dev661033.app734710;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkState {
    private static volatile Context appContext;

    private NetworkState() {
    }

    /**
     * Keeps the application context so the static tests can reach the ConnectivityManager.
     */
    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        Context context = appContext;
        if (context == null) {
            return null;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * True while a network is connected, so a download can be started.
     */
    public static boolean isDownloadAllowed() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }
}
