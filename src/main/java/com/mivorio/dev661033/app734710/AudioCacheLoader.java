/*
 * Reads a saved cache file (app's private files folder) into a new AudioCacheMap, publishes it with
 * AudioCacheService.putCacheMap under the file name, and reports LOADED, FILE_NOT_FOUND or ERROR as
 * a local broadcast carrying FILENAME and the MERGE_AND_DELETE flag it was started with.
 */
package com.mivorio.dev661033.app734710;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each start intent is handled in turn on IntentService's one worker thread, so this service never
 * runs two loads at the same time.
 */
public class AudioCacheLoader extends IntentService {
    public static final String ACTION_LOADED = "com.mivorio.dev661033.app734710.AudioCacheLoader.broadcast.LOADED";
    public static final String ACTION_FILE_NOT_FOUND = "com.mivorio.dev661033.app734710.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String ACTION_ERROR = "com.mivorio.dev661033.app734710.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app734710.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev661033.app734710.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // A missing or empty name skips reading, but the broadcast below is still sent, with that
        // null or empty FILENAME.
        if (fileName == null || fileName.length() == 0) {
            result = ACTION_ERROR;
        } else {
            // The map is given no delete callback. If the file holds more records than
            // defaultCacheSize, read evicts the least recently used ones and deletes their files
            // without reporting it.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try (FileInputStream in = openFileInput(fileName)) {
                map.read(in);
                // The map is published only after the whole read succeeds. A bad record fails the
                // read, publishes nothing and reports ERROR.
                AudioCacheService.putCacheMap(fileName, map);
                result = ACTION_LOADED;
            } catch (FileNotFoundException e) {
                result = ACTION_FILE_NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                result = ACTION_ERROR;
            }
        }

        Intent i = new Intent(result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        // The flag is echoed unchanged, defaulting to false; the loader itself never acts on it.
        i.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
