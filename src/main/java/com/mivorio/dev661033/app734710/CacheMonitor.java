/*
 * What keeps the audio cache (AudioCacheService); its Callback hears of every state change of a
 * cached URI.
 */
package com.mivorio.dev661033.app734710;

public interface CacheMonitor {
    interface Callback {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }
}
