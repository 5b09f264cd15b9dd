/*
 * Downloads one URL per queued intent to a file or directory and reports each stage as a local
 * broadcast. onHandleIntent reads the request extras on the IntentService worker thread and calls
 * downloadFile, which holds a Wi‑Fi lock while HttpDownloader writes the file. ProgressListener
 * then broadcasts progress at chunk intervals. Cancel intents are handled at once in
 * onStartCommand on the main thread, matched against the URI and timestamp the worker stored in
 * volatile fields. A match sets the cancelled flags that the listener hands back to the
 * downloader. Each broadcast first copies the extras of the request intent.
 */
package com.norlatia.dj.suaramu.syairku.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate, and every broadcast goes through it, so receivers must register with the
     * same LocalBroadcastManager.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by cancels and onDestroy and read on the worker thread after a
     * download, hence volatile; once set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * URI and TIMESTAMP of the request being worked on, stored by the worker thread so that
     * onStartCommand can match cancel requests against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Points to the listener of the current download so the cancel paths can flag it directly.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file when the download finishes, or when the file exists and overwriting
     * is off. Returns null if either argument is null, or after an error broadcast when the
     * transfer throws an IOException. A DOWNLOADING broadcast goes out just before the transfer.
     */
    private File downloadFile(String fromUri, String toPath, String httpAccept, Collection<String> unacceptableMimeTypes, boolean overwriteExisting, Intent baseIntent) {
        File file = null;

        if ((fromUri != null) && (toPath != null)) {
            File saveTo = new File(toPath);

            // A directory target gets a name guessed from the URL; the IllegalArgumentException
            // thrown when none comes back is not caught in this class.
            if (saveTo.isDirectory()) {
                String autoName = URLUtil.guessFileName(fromUri, null, null);

                if (autoName == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

                saveTo = new File(saveTo, autoName);
            }

            // An existing file is returned untouched unless overwriting is asked for; the
            // OVERWRITE extra defaults to true.
            if (overwriteExisting || ! saveTo.exists()) {

                // The lock is not reference counted, so the single release in finally frees it
                // whatever happened during the transfer.
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (wifiLock != null) {
                        wifiLock.setReferenceCounted(false);

                        try {
                            // A failed acquire is only logged, and the download still runs without
                            // the lock.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            ex.printStackTrace();
                        }
                    }

                    String savedPath = saveTo.getAbsolutePath();

                    Intent intent = new Intent();
                    intent.setAction("com.example.dj.suaramu.syairku.offline.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The request extras are copied first, so the FROM_URI and TO_PATH put
                    // afterwards replace any keys of the same name.
                    if (baseIntent != null)
                        intent.putExtras(baseIntent.getExtras());

                    intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.TO_PATH", savedPath);

                    broadcastManager.sendBroadcast(intent);

                    // A new listener for each download, published through the volatile field so
                    // that a cancel arriving from now on reaches it.
                    progressListener = new ProgressListener(fromUri, new Intent(baseIntent));
                    // The transfer runs on this worker thread, and file is set only if it returns
                    // without an IOException.
                    HttpDownloader.download(fromUri, saveTo, httpAccept, unacceptableMimeTypes, progressListener);

                    file = saveTo;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    sendErrorBroadcast(fromUri, ex.getMessage(), baseIntent);
                } finally {
                    // Released only if held, which also covers a lock whose acquire failed.
                    if ((wifiLock != null) && wifiLock.isHeld())
                        wifiLock.release();
                }
            } else
                file = saveTo;
        }

        return file;
    }

    private void sendCancelledBroadcast(String fromUri, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.dj.suaramu.syairku.offline.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (baseIntent != null)
            intent.putExtras(baseIntent.getExtras());

        intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String message, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.dj.suaramu.syairku.offline.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (baseIntent != null)
            intent.putExtras(baseIntent.getExtras());

        intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.ERROR_MESSAGE", message);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // IntentService calls onCreate before onStartCommand or onHandleIntent, so the manager
        // exists before any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service flags the running download as cancelled through both flags, the
        // same way a cancel intent does.
        cancelled = true;

        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still reach this queue because onStartCommand passes them on to super;
        // they were acted on there and are dropped here.
        if ("com.example.dj.suaramu.syairku.offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return; // handled in onStartCommand
        }
        fromUri = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.FROM_URI");
        // A missing TIMESTAMP reads as 0, which turns off the age check in onStartCommand.
        timestamp = intent.getLongExtra("com.example.dj.suaramu.syairku.offline.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.TO_PATH");
        String httpAccept = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.ACCEPT_HEADER");
        Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.dj.suaramu.syairku.offline.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwriteExisting = intent.getBooleanExtra("com.example.dj.suaramu.syairku.offline.extra.OVERWRITE", true);

        // A missing URI or target path ends the request with an ERROR broadcast and no download.
        if ((fromUri == null) || (toPath == null)) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File savedFile = downloadFile(fromUri, toPath, httpAccept, unacceptableMimeTypes, overwriteExisting, intent);

        // Checked before the success broadcast, so a cancelled download reports CANCELLED instead
        // of DOWNLOADED even when a file came back.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
            return;
        }

        // A null result means an error broadcast was already sent or nothing could be downloaded,
        // so nothing more goes out.
        if (savedFile != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.dj.suaramu.syairku.offline.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null)
                broadcastIntent.putExtras(intent.getExtras());

            broadcastIntent.putExtra("com.example.dj.suaramu.syairku.offline.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.example.dj.suaramu.syairku.offline.extra.TO_PATH", savedFile.getAbsolutePath());

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ((action != null) && action.equals("com.example.dj.suaramu.syairku.offline.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.example.dj.suaramu.syairku.offline.extra.TIMESTAMP", 0);
                // Cancel requests older than the current download are ignored
                boolean canCancel = (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);

                // A null FROM_URI cancels whatever is running; otherwise the URI must be
                // non-empty, equal the current one and pass the age check. With the current
                // download stamped 1000, a cancel stamped 900 is ignored, while one stamped 1000,
                // 1200 or 0 is accepted.
                if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && canCancel)) {
                    cancelled = true;

                    if (progressListener != null)
                        progressListener.cancelled = true;

                    // The CANCELLED broadcast carries the current download's URI, and stopSelf
                    // stops the service as a whole, not just this download.
                    sendCancelledBroadcast(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // The cancel intent still goes to super, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback that HttpDownloader drives during a transfer. It is given the total size, asked how
     * many bytes to pass between reports, and receives each report, answering with the cancel
     * flag.
     */
    final class ProgressListener implements HttpDownloader.ProgressCallback {
        /**
         * Set from the main thread by cancels and onDestroy, and read on the worker thread in
         * onProgress.
         */
        volatile boolean cancelled;
        private Intent baseIntent;
        private String fromUri;
        private long totalBytes;

        ProgressListener(String fromUri, Intent baseIntent) {
            this.fromUri = fromUri;
            this.baseIntent = baseIntent;
        }

        // Progress is reported every 5% of the total, but at least every 2 MiB
        @Override
        public final int getChunkSize() {
            // For 100 MiB (104857600 bytes), 5% is 5242880, so a report comes every 5 MiB. For 10
            // MiB, 5% is 524288, below the 2097152 floor, so the step is 2 MiB. A total of 0 also
            // gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled, no PROGRESS broadcast is sent, and the flag is handed back to
            // HttpDownloader.
            if (! cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.example.dj.suaramu.syairku.offline.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                if (baseIntent != null)
                    intent.putExtras(baseIntent.getExtras());

                intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.PROGRESS_BYTES", downloadedBytes);
                // TOTAL_BYTES is the value setTotalBytes last stored, or 0 if it was never called.
                intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(intent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
