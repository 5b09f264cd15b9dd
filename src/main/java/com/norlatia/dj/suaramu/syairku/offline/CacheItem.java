package com.norlatia.dj.suaramu.syairku.offline;

/**
 * One entry of the audio cache: the name of its file in the cache directory, whether that file
 * is downloaded (the flag), its size and its download status.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    boolean flag;
    int size;
    CacheStatus status = CacheStatus.READY;

    /** The item of a key that the cache doesn't hold. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
