/*
 * One entry of an AudioCacheMap: the cache state of a track's URI, whether its downloaded file is
 * in use, the file's name in the cache folder, and a count the screens keep with it (the resume
 * position).
 */
package com.mivorio.dev661033.app734710;

public class CacheItem {
    /**
     * QUEUED when a download is asked for, DOWNLOADING, DOWNLOADED (file written), READY (already
     * cached, or after a delete), CANCELLED, ERROR; the screens' sync tasks add the playback states.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public volatile CacheState state = CacheState.NONE;
    public volatile boolean cached;
    public volatile String fileName = "";
    public volatile int count;

    /**
     * A fresh entry for a URI the map does not know.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
