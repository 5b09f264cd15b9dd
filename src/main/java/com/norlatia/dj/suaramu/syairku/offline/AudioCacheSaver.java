/*
 * Writes the in-memory map that AudioCacheService returns for a file name as JSON to the app's
 * private file of that name, then broadcasts the outcome. write and startInForeground are shared
 * with AudioCacheUpdater, which saves maps the same way.
 */
package com.norlatia.dj.suaramu.syairku.offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map that AudioCacheService holds for FILENAME to the file of that name in the
 * app's private files, and answers SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.example.dj.suaramu.syairku.offline.extra.FILENAME";
    private static final String BROADCAST = "com.example.dj.suaramu.syairku.offline.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Goes to the foreground before any work; stopForeground(true) at the end removes the
        // notification.
        startInForeground(this);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // When no map is held for the name, nothing is written and the answer is ERROR.
        if (cache != null) {
            try {
                write(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
        stopForeground(true);
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any previous content of the file.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(cache.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // Wrapped so callers handle one exception type.
            throw new IOException(e);
        }
    }

    /** A service started with startForegroundService goes to the foreground, as Android asks. */
    static void startInForeground(Service service) {
        // AudioCacheUpdater posts under the same notification id, so the two share one
        // notification.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOnlyAlertOnce(true)
                        .build());
    }
}
