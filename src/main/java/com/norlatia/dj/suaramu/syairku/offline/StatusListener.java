package com.norlatia.dj.suaramu.syairku.offline;

/**
 * Told each time an item of an AudioCacheMap changes status.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
