/*
 * Declares what a bound client can ask of the audio cache service: queueing, starting and
 * cancelling downloads, deleting cached files, setting and reading each item's size, status and
 * flag, and looking up file paths, item names and the cache folder.
 */
package com.norlatia.dj.suaramu.syairku.offline;

import android.app.PendingIntent;

/**
 * What bound clients of AudioCacheService may ask of the audio cache. Keys are the audio files'
 * URIs.
 */
public interface AudioCacheApi {
    boolean queueDownload(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingAutoplayIntent);

    void cancelDownload(String uri);

    boolean deleteCache(String uri);

    void setItemSize(String uri, int newSize);

    void setItemSizeAndState(String uri, int newSize, CacheItem.CacheStatus state);

    void setItemStatus(String uri, CacheItem.CacheStatus newStatus);

    void setItemFlag(String uri, boolean flag);

    CacheItem getCacheItem(String uri);

    boolean hasItem(String uri);

    boolean isInCache(String uri);

    String getFilePath(String uri);

    String getItemName(String uri);

    String getCacheDirectory();

    void selectCurrentFile(String filename);

    void preloadFile(String filename);
}
