/*
 * Writes the AudioCacheMap published under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's private files folder, as a foreground service (it is started with
 * startForegroundService), and reports SAVED or ERROR as a local broadcast carrying FILENAME.
 */
package com.mivorio.dev661033.app734710;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    public static final String ACTION_SAVED = "com.mivorio.dev661033.app734710.AudioCacheSaver.broadcast.SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev661033.app734710.AudioCacheSaver.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app734710.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the cache services that write files, on AudioCacheService's
     * "audio_cache" channel.
     */
    static void startForeground(android.app.Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setOngoing(true)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes the map to the named file; a map that is not published fails.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        if (fileName == null || fileName.length() == 0 || map == null) {
            throw new IOException("No cache map for " + fileName);
        }
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = ACTION_SAVED;
        try {
            write(this, fileName, AudioCacheService.getCacheMap(fileName));
        } catch (IOException e) {
            e.printStackTrace();
            result = ACTION_ERROR;
        }

        Intent i = new Intent(result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
