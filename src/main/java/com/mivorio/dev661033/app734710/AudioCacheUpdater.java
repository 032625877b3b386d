/*
 * Records a finished download in a cache file that is not AudioCacheService's current one (action
 * SET_DOWNLOADED; extras AUDIO_CACHE_FILENAME, KEY = the URI, PATH = the downloaded file): takes the
 * map published under that name, or reads the file, marks the URI downloaded with its file, writes
 * the file back, and reports SAVED or ERROR as a local broadcast that echoes every extra it was
 * started with (AUTOPLAY and AUTOPLAY_INTENT among them). A foreground service.
 */
package com.mivorio.dev661033.app734710;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev661033.app734710.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String ACTION_SAVED = "com.mivorio.dev661033.app734710.AudioCacheUpdater.broadcast.SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev661033.app734710.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev661033.app734710.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.mivorio.dev661033.app734710.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev661033.app734710.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }

        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = ACTION_SAVED;
        try {
            if (fileName == null || fileName.length() == 0 || key == null || path == null) {
                throw new IOException("Missing cache file, key or path");
            }
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try (FileInputStream in = openFileInput(fileName)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = ACTION_ERROR;
        }

        Intent i = new Intent(result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
