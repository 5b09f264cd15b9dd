/*
 * Tests AudioCacheService under Robolectric by starting it through Host, pointing downloads at a
 * LoopbackServer and then running the services it starts. setUp records every broadcast of the
 * listed actions into heard, in arrival order, and tests check those broadcasts together with
 * cache items, files on disk and the foreground state. Tests that need a step to stop halfway,
 * such as a running download or a save, build the started service themselves with Robolectric and
 * deliver its intents by hand. Cache maps held in memory are dropped with putCache(name, null),
 * which makes the next selection or preload read the saved file.
 */
package com.norlatia.dj.suaramu.syairku.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** AudioCacheService with the services that it starts run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the action, extra and broadcast names the service is driven with here.
     */
    static final String NAME = "com.example.dj.suaramu.syairku.offline.";
    static final String BROADCAST = NAME + "AudioCache.broadcast.";

    private Application app;
    private LoopbackServer server;
    private Host host;
    private AudioCacheService service;
    private String tmpdir;
    private List<Intent> heard;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Android points java.io.tmpdir at the app's cache directory.
        tmpdir = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        server = new LoopbackServer();
        // Tests that count broadcasts for a single step clear this list first, because it keeps
        // growing for the whole test.
        heard = Host.listen(app, Stream.of("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "DELETED",
                "SAVED", "LOADED", "CANCELLED", "ERROR").map(action -> BROADCAST + action).toArray(String[]::new));
        start();
    }

    private void start() throws Exception {
        host = new Host(app);
        // Every test begins with a started service; start is called again later to act as a new
        // process.
        host.run(new Intent(NAME + "AudioCache.action.START", null, app, AudioCacheService.class));
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.stop();
        server.close();
        // tmpdir holds the value that setProperty replaced in setUp, so the next test sees the
        // original property.
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /**
     * Gives the STATUS extra of each broadcast of one action; String.valueOf turns a missing extra
     * into "null", so counting broadcasts works for actions that carry no status.
     */
    private List<String> heard(String action) {
        return heard.stream().filter(intent -> intent.getAction().equals(BROADCAST + action))
                .map(intent -> String.valueOf(intent.getStringExtra(NAME + "extra.STATUS"))).collect(Collectors.toList());
    }

    private String download(String path) throws Exception {
        String uri = server.url(path);
        // true means the download was queued; the downloader only runs on the following line, so
        // the file is in place when this returns.
        assertTrue(service.queueDownload(uri));
        host.runStartedServices();
        return uri;
    }

    @Test
    public void downloadFillsTheCacheAndAutoplays() throws Exception {
        String uri = server.url("/audio/lagu.mp3");
        // The autoplay broadcast is checked later as the first broadcast the app sent.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.run(new Intent(NAME + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(NAME + "extra.FROM_URI", uri).putExtra(NAME + "extra.AUTOPLAY", true)
                .putExtra(NAME + "extra.AUTOPLAY_INTENT", autoplay));
        // The service is already in the foreground with the download notification before the
        // queued download runs.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        host.runStartedServices();

        // One download goes QUEUED, then DOWNLOADING, then DOWNLOADED, with one broadcast each for
        // the last two actions.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard("STATUS_CHANGE"));
        assertEquals(1, heard("DOWNLOADING").size());
        assertEquals(1, heard("DOWNLOADED").size());
        assertTrue(service.isInCache(uri));
        File file = new File(service.getFilePath(uri));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(server.body, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        heard.clear();
        // A second request for a cached URI without the second argument set answers
        // ALREADY_IN_CACHE and starts no service.
        assertTrue(service.download(uri, false, false, null));
        Host.idle();
        assertEquals(1, heard("ALREADY_IN_CACHE").size());
        assertNull(shadowOf(app).getNextStartedService());

        server.body = "ID3 new take".getBytes();
        // With the second argument true the URI is fetched again and the file now holds the new
        // body.
        assertTrue(service.download(uri, true, false, null));
        host.runStartedServices();
        assertArrayEquals(server.body, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void noNetworkAndHttpErrorsLeaveNothingCached() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network queueDownload returns false and starts nothing; the old network
        // is kept so that it can be put back.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.queueDownload(server.url("/audio/a.mp3")));
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // An HTTP failure leaves the item at ERROR, sends one ERROR broadcast, caches nothing and
        // still ends the foreground state.
        String uri = download("/missing.mp3");
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(uri).status);
        assertEquals(1, heard("ERROR").size());
        assertFalse(service.isInCache(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelEndsARunningDownload() throws Exception {
        // A 3 MiB body (3 << 20 bytes) with a gate holds the transfer open while the cancel is
        // sent.
        server.body = new byte[3 << 20];
        server.gate = new CountDownLatch(1);
        String uri = server.url("/audio/big.mp3");
        service.queueDownload(uri);
        Intent intent = shadowOf(app).getNextStartedService();
        // The downloader is built by hand, not run through host, so its first command is still
        // running when the cancel intent arrives as start id 2.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, intent).create();
        downloader.startCommand(0, 1);
        // Waits until the server reaches the gate and then until the item shows DOWNLOADING, so
        // the cancel hits a download that is under way.
        server.gateReached.await();
        Host.await(() -> service.getCacheItem(uri).status == CacheItem.CacheStatus.DOWNLOADING);

        service.cancelDownload(uri);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        Host.idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(uri).status);
        downloader.destroy();
        // The gate opens only after the downloader is destroyed, letting the held server response
        // finish.
        server.gate.countDown();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.isInCache(uri));
    }

    @Test
    public void deleteRemovesTheFileEvenOffline() throws Exception {
        String uri = download("/audio/hapus.mp3");
        String other = download("/audio/lain.mp3");
        File file = new File(service.getFilePath(uri));
        File otherFile = new File(service.getFilePath(other));
        // Deleting needs no network: it is turned off before the DELETE command.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.run(new Intent(NAME + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(NAME + "extra.FROM_URI", uri));
        Host.await(() -> !heard("DELETED").isEmpty());
        assertFalse(file.exists());
        assertFalse(service.isInCache(uri));

        // The service goes while the file is deleted.
        host.run(new Intent(NAME + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(NAME + "extra.FROM_URI", other));
        // The service stops right after the second DELETE, yet the file still goes and a second
        // DELETED broadcast arrives.
        host.stop();
        Host.await(() -> heard("DELETED").size() == 2);
        assertFalse(otherFile.exists());
    }

    @Test
    public void itemsPastTheCapacityLoseTheirFiles() throws Exception {
        // A map that holds a single item, so each new download pushes out the one before.
        AudioCacheService.putCache("small", new AudioCacheMap(1, null));
        service.selectCurrentFile("small");
        host.runStartedServices();
        String first = download("/audio/satu.mp3");
        File firstFile = new File(service.getFilePath(first));
        // A folder with a file in it can't be deleted.
        firstFile.delete();
        // The first download's file becomes a folder with a file in it; the test then expects an
        // ERROR_MESSAGE broadcast with the unable_to_delete_file text for that path, and the item
        // leaves the cache anyway.
        new File(firstFile, "inside").mkdirs();
        String second = download("/audio/dua.mp3");
        Host.await(() -> heard.stream().anyMatch(intent -> intent.hasExtra(NAME + "extra.ERROR_MESSAGE")));
        assertFalse(service.hasItem(first));
        assertTrue(heard.stream().anyMatch(intent -> app.getString(R.string.unable_to_delete_file, firstFile.getAbsolutePath())
                .equals(intent.getStringExtra(NAME + "extra.ERROR_MESSAGE"))));

        File secondFile = new File(service.getFilePath(second));
        // The third download pushes out the second, whose plain file is deleted and announced with
        // DELETED.
        download("/audio/tiga.mp3");
        Host.await(() -> !heard("DELETED").isEmpty());
        assertFalse(secondFile.exists());
        assertFalse(service.hasItem(second));
    }

    /**
     * Sends a cache command for a file name and runs the services it starts; with onlyIfChanged
     * true a save happens only after a change.
     */
    private void command(String action, String filename, boolean onlyIfChanged) throws Exception {
        host.run(new Intent(NAME + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(NAME + "extra.FILENAME", filename).putExtra(NAME + "extra.ONLY_IF_CHANGED", onlyIfChanged));
        host.runStartedServices();
    }

    @Test
    public void cacheFilesAreSavedAndLoadedBack() throws Exception {
        service.selectCurrentFile("satu.cache");
        host.runStartedServices();
        // Selecting a cache file that doesn't exist yet gives one ERROR broadcast.
        assertEquals(1, heard("ERROR").size());
        String uri = download("/audio/simpan.mp3");
        // A finished download saves the current cache file once.
        assertEquals(1, heard("SAVED").size());
        // No change since the last save, so the first command saves nothing, and the forced save
        // after it brings the count to 2.
        command("SAVE_CACHE", null, true);
        assertEquals(1, heard("SAVED").size());
        command("SAVE_CACHE", null, false);
        assertEquals(2, heard("SAVED").size());
        // A change made while the file is written is still unsaved after SAVED.
        host.run(new Intent(NAME + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        Intent saverIntent = shadowOf(app).getNextStartedService();
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class, saverIntent).create();
        // The saver is run by hand and the change is made before it is destroyed; that run is the
        // third SAVED, and because the change is still pending the next save-if-changed makes a
        // fourth.
        saver.get().onHandleIntent(saverIntent);
        Thread.sleep(2);
        service.setItemStatus("while-saving", CacheItem.CacheStatus.READY);
        saver.destroy();
        command("SAVE_CACHE", null, true);
        assertEquals(4, heard("SAVED").size());

        service.setItemStatus("memory-only", CacheItem.CacheStatus.READY);
        // Loading the file keeps an item that exists only in memory instead of replacing the map
        // with the file's contents.
        command("LOAD_CACHE", "satu.cache", false);
        assertEquals(1, heard("LOADED").size());
        assertTrue(service.hasItem("memory-only"));

        // A new process: nothing in memory, so selecting the file loads it.
        String fileName = service.getItemName(uri);
        // Stops the service and runs what it left pending, then drops the in-memory map so that
        // the restarted service must read satu.cache.
        host.stop();
        host.runStartedServices();
        AudioCacheService.putCache("satu.cache", null);
        start();
        service.selectCurrentFile("satu.cache");
        host.runStartedServices();
        assertTrue(service.isInCache(uri));
        // The reloaded item keeps its file name and DOWNLOADED status.
        assertEquals(fileName, service.getItemName(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(uri).status);

        // Another file: the current one is saved first; the new one is not there yet.
        heard.clear();
        // Selecting another file first saves the current one (one SAVED), then reports ERROR since
        // dua.cache is missing, and the item of satu.cache is no longer held.
        service.selectCurrentFile("dua.cache");
        host.runStartedServices();
        assertEquals(1, heard("SAVED").size());
        assertEquals(1, heard("ERROR").size());
        assertFalse(service.hasItem(uri));
        // A file that is not the current one loads too, and can load again.
        command("LOAD_CACHE", "satu.cache", false);
        command("LOAD_CACHE", "satu.cache", false);
        assertEquals(2, heard("LOADED").size());
    }

    @Test
    public void preloadMergesASavedFileOnce() throws Exception {
        service.selectCurrentFile("lama.cache");
        host.runStartedServices();
        String uri = download("/audio/lama.mp3");
        service.selectCurrentFile("baru.cache");
        host.runStartedServices();
        // Dropping the in-memory map makes preloadFile read lama.cache from disk into the current
        // cache.
        AudioCacheService.putCache("lama.cache", null);

        service.preloadFile("lama.cache");
        host.runStartedServices();
        assertTrue(service.isInCache(uri));
        // After it merges, the preloaded file is deleted; a second preload of the same name starts
        // no service, and the same holds for a name with no file.
        Host.await(() -> !app.getFileStreamPath("lama.cache").exists());

        service.preloadFile("lama.cache");
        assertNull(shadowOf(app).getNextStartedService());
        service.preloadFile("hilang.cache");
        host.runStartedServices();
        service.preloadFile("hilang.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenIntoIt() throws Exception {
        service.selectCurrentFile("pertama.cache");
        host.runStartedServices();
        String uri = server.url("/audio/nanti.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The download is queued while pertama.cache is current, then the current file changes
        // before it runs.
        service.download(uri, false, true, autoplay);
        service.selectCurrentFile("kedua.cache");
        heard.clear();
        host.runStartedServices();

        assertFalse(service.hasItem(uri));
        // The finished item is written into the file that was current when the download was
        // queued, and DOWNLOADED and autoplay still arrive.
        assertTrue(AudioCacheLoader.read(app, "pertama.cache").isInCache(uri));
        assertEquals(1, heard("DOWNLOADED").size());
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
