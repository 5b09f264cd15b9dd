/*
 * Reads a saved cache map on the IntentService worker thread, one intent at a time. It decodes the
 * named file as UTF-8 JSON into an AudioCacheMap, hands that map to AudioCacheService, and reports
 * the outcome through a local broadcast. AudioCacheUpdater also calls read directly when the
 * service holds no map.
 */
package com.norlatia.dj.suaramu.syairku.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into an AudioCacheMap, puts it with AudioCacheService.putCache and
 * answers LOADED, FILE_NOT_FOUND or ERROR, keeping MERGE_AND_DELETE on the answer.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.dj.suaramu.syairku.offline.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.example.dj.suaramu.syairku.offline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.putCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the prefix plus the result, e.g. BROADCAST + "ERROR"; the merge flag is
        // passed back, false when the request had none.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheSaver.EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }

    /**
     * @throws FileNotFoundException when there is no such cache file
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of file.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // An empty file gives an empty string, which JSONObject rejects, so it surfaces as the
            // IOException below.
            return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
        } catch (JSONException e) {
            throw new IOException("Not a cache file: " + filename, e);
        }
    }
}
