/*
 * Records a finished download in a cache map and writes it to its file. The map is the one
 * AudioCacheService holds, else one read with AudioCacheLoader.read, else a new empty one of the
 * default size when the file does not exist. A map read or created here is saved but not handed to
 * the service.
 */
package com.norlatia.dj.suaramu.syairku.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map in
 * memory when AudioCacheService holds one) and saves it; answers SAVED or ERROR with the
 * request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.example.dj.suaramu.syairku.offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.example.dj.suaramu.syairku.offline.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.example.dj.suaramu.syairku.offline.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startInForeground(this);
        // Any other action gets only the foreground start and stop, and no broadcast.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(EXTRA + "KEY");
            String path = intent.getStringExtra(EXTRA + "PATH");
            String result = "ERROR";
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // Only the last path segment is kept, and getFilePath later joins it to the cache
                // folder: "/any/dir/abc_song.mp3" stores "abc_song.mp3".
                cache.setFileName(key, new File(path).getName());
                // The flag is set before the status, so a status listener already sees the item as
                // in cache.
                cache.setItemFlag(key, true);
                cache.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                AudioCacheSaver.write(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras()));
        }
        stopForeground(true);
    }
}
