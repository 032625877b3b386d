/*
 * The cache records of one cache file: a CacheItem per track URI, at most `capacity` of them. When
 * a new URI would pass the capacity, the least recently used record goes, and with it its
 * downloaded file, reported through deleteCallback. Every setState is reported to statusListener.
 * The downloaded files live in one cache folder, set by AudioCacheService (setCacheDir).
 *
 * Saved form (write/read): UTF-8 text, one record a line, five tab-separated fields:
 *   URI  STATE  CACHED(true|false)  FILE NAME  COUNT
 */
package com.mivorio.dev661033.app734710;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class AudioCacheMap {
    public interface DeleteCallback {
        void onResult(String fromUri, String path, boolean ok);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static volatile String cacheDir = "";

    public volatile CacheMonitor.Callback statusListener;
    public volatile DeleteCallback deleteCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    static void setCacheDir(String dir) {
        cacheDir = dir;
    }

    private void deleteFile(String fromUri, CacheItem item) {
        if (item.fileName.length() > 0) {
            File file = new File(cacheDir, item.fileName);
            if (file.exists()) {
                boolean ok = file.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onResult(fromUri, file.getAbsolutePath(), ok);
                }
            }
        }
    }

    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Copies the other map's records into this one; its records win over this one's.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /** True when the URI's downloaded file is marked in use. */
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.cached;
    }

    /** True when the map holds a record for the URI. */
    public synchronized boolean isReady(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** The absolute path of the URI's file in the cache folder, or "" when it has no file name. */
    public String getPath(String fromUri) {
        String fileName = getFileName(fromUri);
        return fileName.length() > 0 ? new File(cacheDir, fileName).getAbsolutePath() : "";
    }

    public String getCacheDir() {
        return cacheDir;
    }

    /**
     * A file name for the URI, unique per URI: the hash of the whole URI, then its last path
     * segment ("1f2e3d4c_song.mp3").
     */
    public String makeFileName(String fromUri) {
        String last = Uri.parse(fromUri).getLastPathSegment();
        String name = last != null ? last.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        return Integer.toHexString(fromUri.hashCode()) + "_" + name;
    }

    public synchronized void setFileName(String fromUri, String fileName) {
        item(fromUri).fileName = fileName != null ? fileName : "";
    }

    public synchronized String getFileName(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.fileName : "";
    }

    public synchronized CacheItem.CacheState getState(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setState(String fromUri, CacheItem.CacheState state) {
        synchronized (this) {
            item(fromUri).state = state;
        }
        CacheMonitor.Callback listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    public synchronized void setFlag(String fromUri, boolean on) {
        item(fromUri).cached = on;
    }

    public synchronized void setCount(String fromUri, int count) {
        item(fromUri).count = count;
    }

    public void setStateWithCount(String fromUri, int count, CacheItem.CacheState state) {
        setCount(fromUri, count);
        setState(fromUri, state);
    }

    /** The URI's record, or a fresh empty one when the map has none. */
    public synchronized CacheItem getCacheItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void write(OutputStream stream) throws IOException {
        Writer out = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.write(e.getKey() + "\t" + item.state.name() + "\t" + item.cached + "\t" + item.fileName + "\t" + item.count + "\n");
        }
        out.flush();
    }

    /**
     * Adds the records of a saved map; a line that is not five fields or names an unknown state
     * fails the read.
     */
    public synchronized void read(InputStream stream) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] f = line.split("\t", -1);
            if (f.length != 5) {
                throw new IOException("Bad cache record: " + line);
            }
            CacheItem item = item(f[0]);
            try {
                item.state = CacheItem.CacheState.valueOf(f[1]);
                item.count = Integer.parseInt(f[4]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad cache record: " + line, e);
            }
            item.cached = Boolean.parseBoolean(f[2]);
            item.fileName = f[3];
        }
    }
}
