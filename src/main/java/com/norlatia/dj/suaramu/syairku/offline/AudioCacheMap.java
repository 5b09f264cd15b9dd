/*
 * Keeps each URI's CacheItem in an access-ordered LinkedHashMap, so get and put move an entry to
 * the newest end and removeEldestEntry evicts from the oldest. Setters create missing items;
 * getters return CacheItem.empty() without adding one. Most methods lock the map itself, while the
 * status and delete listeners are called outside that lock. toJson and fromJson give the form that
 * AudioCacheSaver writes and AudioCacheLoader reads.
 */
package com.norlatia.dj.suaramu.syairku.offline;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory audio cache: items by URI, at most {@code capacity} of them. Adding one more drops
 * the least recently used item; its downloaded file is deleted and the delete listener told.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0 this map keeps nothing: any put exceeds the capacity and evicts the entry
     * just added.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The true argument orders entries by access, not insertion: with capacity 2 and items A
        // then B, reading A and then adding C evicts B.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called by LinkedHashMap after each put, when size is at most one over, so at
                // most one item goes per put.
                if (size() > AudioCacheMap.this.capacity) {
                    evict(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void evict(final String key, CacheItem item) {
        final String path = pathOf(item);
        // Only a downloaded item whose file exists has its file deleted; the entry is dropped
        // either way.
        if (item.flag && path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(success -> {
                // Read once, so the null check and the call use the same listener even if the
                // field changes meanwhile.
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, path, success);
                }
            }).execute(path);
        }
    }

    /** The items of another map join this one, replacing this map's items of the same keys. */
    synchronized void merge(AudioCacheMap other) {
        // Locks this map, then the other, so neither changes during the copy. Entries go in oldest
        // first, so the other's most recent ends up most recent here, and puts past capacity evict
        // as usual, deleting files.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    synchronized boolean hasItem(String key) {
        // containsKey does not count as an access, so this leaves the order unchanged.
        return items.containsKey(key);
    }

    /** Whether the item's file is downloaded. */
    synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    void setItemStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener runs after the status is stored and outside the lock, so it can read the
        // map back.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setItemFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    void setItemSizeAndState(String key, int size, CacheItem.CacheStatus status) {
        // Two separately locked steps; only the status reaches the listener.
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /** The path of the item's file, or "" when it has none. */
    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? pathOf(item) : "";
    }

    private String pathOf(CacheItem item) {
        return item.fileName.length() > 0 ? new File(getCacheDirectory(), item.fileName).getAbsolutePath() : "";
    }

    synchronized String getItemName(String key) {
        return getItem(key).fileName;
    }

    /** The app's cache folder for audio; Android points java.io.tmpdir at the app's cache directory. */
    String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /** A file name for a URI: its own name, after a hash that keeps names of other URIs apart. */
    String createFileName(String uri) {
        // guessFileName gets no content disposition or MIME type, so the name comes from the URI
        // alone.
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("flag", item.flag)
                    .put("size", item.size).put("status", item.status.name()));
        }
        // Shape: {"capacity": n, "items": {uri: {fileName, flag, size, status name}}}.
        return new JSONObject().put("capacity", capacity).put("items", json);
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // The new map has no listeners, so the statuses set below reach no one.
        AudioCacheMap map = new AudioCacheMap(json.getInt("capacity"), null);
        JSONObject items = json.getJSONObject("items");
        for (Iterator<String> keys = items.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject item = items.getJSONObject(key);
            map.setFileName(key, item.getString("fileName"));
            map.setItemFlag(key, item.getBoolean("flag"));
            map.setItemSizeAndState(key, item.getInt("size"), CacheItem.CacheStatus.valueOf(item.getString("status")));
        }
        return map;
    }
}
