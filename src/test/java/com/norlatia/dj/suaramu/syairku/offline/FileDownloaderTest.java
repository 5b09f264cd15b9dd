/*
 * Drives FileDownloader against a local HTTP server and records its local broadcasts. The tests
 * check the order of the DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR actions, the
 * extras each one carries, and what ends up on disk. Most tests hand an intent to Host and then
 * idle the main looper so that queued broadcasts are delivered. The cancel test instead starts the
 * service through onStartCommand, so the download runs on the service's worker thread while cancel
 * intents arrive. Each test gets a fresh server, closed afterwards.
 */
package com.norlatia.dj.suaramu.syairku.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** FileDownloader against an HTTP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Each extra key and broadcast action is one of these prefixes plus a suffix such as FROM_URI
     * or PROGRESS.
     */
    static final String EXTRA = "com.example.dj.suaramu.syairku.offline.extra.";
    static final String BROADCAST = "com.example.dj.suaramu.syairku.offline.FileDownloader.broadcast.";

    private Application app;
    private LoopbackServer server;
    private List<Intent> heard;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LoopbackServer();
        // The receiver is registered before any download, so no broadcast is missed; the list
        // fills as the local broadcast manager delivers them.
        heard = Host.listen(app, Stream.of("DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR")
                .map(action -> BROADCAST + action).toArray(String[]::new));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent download(String path, String toPath) {
        Intent intent = new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", server.url(path))
                .putExtra(EXTRA + "ACCEPT_HEADER", "audio/*").putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "base")
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
        // A null toPath leaves TO_PATH out entirely, which is the case the error test uses for
        // missing parameters.
        return toPath == null ? intent : intent.putExtra(EXTRA + "TO_PATH", toPath);
    }

    private List<String> actions() {
        // Strips the broadcast prefix, so an action reads as, for example, DOWNLOADED.
        return heard.stream().map(intent -> intent.getAction().substring(BROADCAST.length())).collect(Collectors.toList());
    }

    private void handle(Intent intent) throws Exception {
        new Host(app).run(intent);
        // Idling after the run delivers the broadcasts that were posted to the main looper during
        // it.
        Host.idle();
    }

    @Test
    public void downloadsIntoAFolderWithProgress() throws Exception {
        File folder = app.getCacheDir();
        // The target is a folder, so the file takes its name from the last URL path segment:
        // /audio/lagu.mp3 is saved as lagu.mp3.
        handle(download("/audio/lagu.mp3", folder.getPath()));
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        File saved = new File(folder, "lagu.mp3");
        assertArrayEquals(server.body, Files.readAllBytes(saved.toPath()));
        assertEquals(saved.getAbsolutePath(), heard.get(2).getStringExtra(EXTRA + "TO_PATH"));
        // The single PROGRESS broadcast reports the whole body, so the progress and the total both
        // equal its length.
        assertEquals(server.body.length, heard.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(server.body.length, heard.get(1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        // The server saw exactly one request, and its Accept header was the one passed in.
        assertEquals(List.of("audio/*"), server.acceptHeaders);
        for (Intent broadcast : heard) {
            // Each broadcast carries the request's AUDIO_CACHE_FILENAME.
            assertEquals("base", broadcast.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        }
    }

    @Test
    public void errorsAreBroadcastAndNothingIsDownloaded() throws Exception {
        handle(download("/audio/a.mp3", null));
        // With no TO_PATH, the downloader fails before DOWNLOADING and sends only ERROR, with the
        // invalid-parameters message.
        assertEquals(List.of("ERROR"), actions());
        assertEquals(app.getString(R.string.error_invalid_parameters), heard.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // The last body ends short of its Content-Length.
        for (String path : new String[]{"/missing.mp3", "/page.html", "/audio/cut.mp3"}) {
            heard.clear();
            // Only /audio/cut.mp3 is cut short, by 10 bytes. /missing.mp3 fails on its 404 and
            // /page.html on its text/html type.
            server.shortBy = path.startsWith("/audio/") ? 10 : 0;
            File target = new File(app.getCacheDir(), "x.mp3");
            handle(download(path, target.getPath()));
            assertEquals(List.of("DOWNLOADING", "ERROR"), actions());
            assertTrue(heard.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            // No failure leaves a partial file at the target.
            assertFalse(target.exists());
        }
    }

    @Test
    public void anExistingFileIsKeptUnlessOverwritten() throws Exception {
        File existing = new File(app.getCacheDir(), "old.mp3");
        Files.write(existing.toPath(), new byte[]{1, 2, 3});
        // With OVERWRITE false and the target already present, only DOWNLOADED is sent. The server
        // records no request, and the old bytes stay as they were.
        handle(download("/audio/old.mp3", existing.getPath()).putExtra(EXTRA + "OVERWRITE", false));
        assertEquals(List.of("DOWNLOADED"), actions());
        assertTrue(server.acceptHeaders.isEmpty());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(existing.toPath()));
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        // A 3 MiB body (3 << 20) with a gate: the server sends the first 2.5 MiB and then waits,
        // so the download is still running when the cancels arrive.
        server.body = new byte[3 << 20];
        server.gate = new CountDownLatch(1);
        File target = new File(app.getCacheDir(), "big.mp3");
        // This download is stamped 1000, and each cancel's TIMESTAMP is compared with it.
        Intent intent = download("/audio/big.mp3", target.getPath()).putExtra(EXTRA + "TIMESTAMP", 1000L);
        // Built and started through the controller rather than Host, so the service's own worker
        // thread runs the download and the test thread stays free to send cancels.
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, intent).create();
        FileDownloader downloader = controller.get();
        downloader.onStartCommand(intent, 0, 1);
        // First waits until the server has sent its first part, then until a PROGRESS broadcast
        // has arrived, so the download is mid-transfer.
        server.gateReached.await();
        Host.await(() -> actions().contains("PROGRESS"));

        Intent cancel = new Intent("com.example.dj.suaramu.syairku.offline.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        // A cancel for a different URL must not stop the download.
        downloader.onStartCommand(new Intent(cancel).putExtra(EXTRA + "FROM_URI", server.url("/audio/other.mp3")), 0, 2);
        // A cancel for the same URL stamped 500, earlier than the download's 1000, must not stop
        // it either.
        downloader.onStartCommand(new Intent(cancel).putExtra(EXTRA + "FROM_URI", server.url("/audio/big.mp3"))
                .putExtra(EXTRA + "TIMESTAMP", 500L), 0, 3);
        Host.idle();
        assertFalse(actions().contains("CANCELLED"));

        // A cancel for the same URL stamped 2000, later than the download's 1000, is the one that
        // stops it.
        downloader.onStartCommand(new Intent(cancel).putExtra(EXTRA + "FROM_URI", server.url("/audio/big.mp3"))
                .putExtra(EXTRA + "TIMESTAMP", 2000L), 0, 4);
        // Opens the gate so the server sends the rest and the blocked transfer can return.
        server.gate.countDown();
        // Idles the main looper until CANCELLED has been heard twice.
        Host.await(() -> actions().stream().filter("CANCELLED"::equals).count() == 2);
        assertFalse(actions().contains("DOWNLOADED"));
        assertFalse(target.exists());
        // The queued cancels reach the worker too, after the download; it skips them.
        CountDownLatch drained = new CountDownLatch(1);
        // mServiceLooper is the worker's looper, reached by reflection. A message posted there
        // runs only after every intent queued before it, so all three cancels have been handled
        // once the latch opens.
        new Handler(ReflectionHelpers.<Looper>getField(downloader, "mServiceLooper")).post(drained::countDown);
        drained.await();
        Host.idle();
        // Handling the left-over cancels must not produce an ERROR broadcast.
        assertFalse(actions().contains("ERROR"));
    }
}
