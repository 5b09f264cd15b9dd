/*
 * Runs the same scenarios against each of the three IntentService classes in SERVICES, so one test
 * body checks that all three answer alike. Each Service entry bundles the action and broadcast
 * prefix, the prefix of extra keys, accessors for the service's current playlist, a load-intent
 * factory and three status readers. The tests build intents from these, run them through Host, and
 * inspect the broadcasts collected in heard. Stored status is read back reflectively through each
 * class's static readStatus(ContextWrapper).
 */
package com.norlatia.dj.suaramu.syairku.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The three playlist services, each started by its own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistServicesTest {
    /** How a caller reaches one of the services. */
    static final class Service {
        /**
         * The service class; intents are addressed to it, and readStatus and onHandleIntent are
         * looked up on it by reflection.
         */
        final Class<? extends IntentService> type;
        /**
         * Actions are prefix + ".action." + name and broadcasts are prefix + ".broadcast." + name;
         * the status-reader test also uses it as the SharedPreferences file name.
         */
        final String prefix;
        /**
         * Prepended to every extra key, so "FILENAME" becomes extra + "FILENAME".
         */
        final String extra;
        /**
         * Set and get the service's current playlist; the tests pass null to clear it.
         */
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        /**
         * Builds a load intent from a context and a filename; the stale-file test adds
         * MAX_AGE_MILLISECS to the returned intent.
         */
        final BiFunction<Context, String, Intent> loadIntent;
        /**
         * Fixed order: index 0 is expected true for LOADING or EXPANDING, index 1 for SAVING or
         * EXPANDING, index 2 only for EXPANDING.
         */
        final List<Function<ContextWrapper, Boolean>> readers;

        Service(Class<? extends IntentService> type, String prefix, String extra, Consumer<Playlist> setCurrent,
                Supplier<Playlist> current, BiFunction<Context, String, Intent> loadIntent,
                List<Function<ContextWrapper, Boolean>> readers) {
            this.type = type;
            this.prefix = prefix;
            this.extra = extra;
            this.setCurrent = setCurrent;
            this.current = current;
            this.loadIntent = loadIntent;
            this.readers = readers;
        }
    }

    /**
     * The three entries fill the same roles with differently named methods.
     */
    static final Service[] SERVICES = {
            new Service(PlaylistManager.class,
                    "com.example.dj.suaramu.syairku.offline.Audioplayer_1605760264_31a8836475.PlaylistManager",
                    "com.example.dj.suaramu.syairku.offline.PlaylistManager.extra.",
                    PlaylistManager::setCurrentPlaylist, PlaylistManager::getCurrentPlaylist, PlaylistManager::loadIntent,
                    List.of(PlaylistManager::isLoading, PlaylistManager::isSaving, PlaylistManager::isExpanding)),
            new Service(Audioplayer_1610666479_c9ec23ab32_PlaylistManager.class,
                    "com.example.dj.suaramu.syairku.offline.Audioplayer_1610666479_c9ec23ab32.PlaylistManager",
                    "com.example.dj.suaramu.syairku.offline.PlaylistManager.extra.",
                    Audioplayer_1610666479_c9ec23ab32_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1610666479_c9ec23ab32_PlaylistManager::getLoadedPlaylist,
                    Audioplayer_1610666479_c9ec23ab32_PlaylistManager::loadIntent,
                    List.of(Audioplayer_1610666479_c9ec23ab32_PlaylistManager::isLoadingOrExpanding,
                            Audioplayer_1610666479_c9ec23ab32_PlaylistManager::isSavingOrExpanding,
                            Audioplayer_1610666479_c9ec23ab32_PlaylistManager::isExpanding)),
            new Service(Audioplayer_1610666502_b87713ee0d_PlaylistManager.class,
                    "com.norlatia.dj.suaramu.syairku.offline.Audioplayer_1610666502_b87713ee0d.PlaylistManager",
                    "com.norlatia.dj.suaramu.syairku.offline.PlaylistManager.extra.",
                    Audioplayer_1610666502_b87713ee0d_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1610666502_b87713ee0d_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1610666502_b87713ee0d_PlaylistManager::createLoadIntent,
                    List.of(Audioplayer_1610666502_b87713ee0d_PlaylistManager::isLoading,
                            Audioplayer_1610666502_b87713ee0d_PlaylistManager::isSaving,
                            Audioplayer_1610666502_b87713ee0d_PlaylistManager::isExpanding)),
    };

    private Application app;
    private Host host;
    /**
     * Broadcasts in arrival order; tests clear it before each run, so index 0, index 1 and the
     * last element refer only to that run.
     */
    private List<Intent> heard;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new Host(app);
        List<String> actions = new ArrayList<>();
        for (Service service : SERVICES) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                actions.add(service.prefix + ".broadcast." + name);
            }
            // Clears each service's current playlist so no test begins with one left set by an
            // earlier test.
            service.setCurrent.accept(null);
        }
        // Listens for fifteen actions, five for each of the three services.
        heard = Host.listen(app, actions.toArray(new String[0]));
    }

    /**
     * Every text field holds its own name, so assertSamePlaylist notices if any two fields are
     * swapped.
     */
    static Playlist original() {
        Playlist playlist = new Playlist("list-1", "Malam");
        playlist.description = "description";
        playlist.album = "album";
        playlist.artist = "artist";
        playlist.albumArtLocator = "art";
        playlist.genre = "genre";
        playlist.type = "type";
        playlist.category = "category";
        playlist.source = "source";
        playlist.format = "format";
        return playlist;
    }

    /**
     * Explicit intent to service.type. For example, "SAVE" on the third entry gives its prefix +
     * ".action.SAVE".
     */
    private Intent intent(Service service, String action) {
        return new Intent(service.prefix + ".action." + action, null, app, service.type);
    }

    /**
     * Carries four array resource ids, the filename and SAVE_AFTER_EXPANDING set to true, so a
     * successful expand is followed by a save; the first test checks for PLAYLIST_SAVED after
     * PLAYLIST_EXPANDED.
     */
    private Intent expandIntent(Service service, String filename) {
        return intent(service, "EXPAND")
                .putExtra(service.extra + "FILES_RES_ID", R.array.audioplayer_files)
                .putExtra(service.extra + "TITLES_RES_ID", R.array.audioplayer_titles)
                .putExtra(service.extra + "DESCRIPTIONS_RES_ID", R.array.audioplayer_descriptions)
                .putExtra(service.extra + "TRACK_TYPES_RES_ID", R.array.audioplayer_track_types)
                .putExtra(service.extra + "FILENAME", filename)
                .putExtra(service.extra + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs the intent and returns the last broadcast heard, checking its action. */
    private Intent send(Intent intent, Service service, String broadcast) throws Exception {
        // Clearing first means the last element must come from this intent; if nothing is heard,
        // get(-1) throws and the test fails.
        heard.clear();
        host.run(intent);
        // Lets queued broadcasts be delivered before heard is read.
        Host.idle();
        Intent last = heard.get(heard.size() - 1);
        assertEquals(service.prefix + ".broadcast." + broadcast, last.getAction());
        return last;
    }

    /**
     * Compares by value, not identity, because the loaded playlist is checked against the one
     * captured before the current playlist was cleared.
     */
    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.name, actual.name);
        assertEquals(Arrays.asList(expected.description, expected.album, expected.artist, expected.albumArtLocator,
                        expected.genre, expected.type, expected.category, expected.source, expected.format),
                Arrays.asList(actual.description, actual.album, actual.artist, actual.albumArtLocator,
                        actual.genre, actual.type, actual.category, actual.source, actual.format));
        // Sizes are checked first, so the index loop below cannot run past the end of the actual
        // list.
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            AudioItem a = expected.tracks.get(i);
            AudioItem b = actual.tracks.get(i);
            assertEquals(List.of(a.title, a.description, a.locator, a.trackType), List.of(b.title, b.description, b.locator, b.trackType));
        }
    }

    /**
     * Expand with save, then clear and load the same file: the loaded playlist must match the
     * expanded one field by field and be the playlist AudioService holds.
     */
    @Test
    public void expandSavesAndLoadBringsThePlaylistBack() throws Exception {
        for (Service service : SERVICES) {
            Playlist original = original();
            service.setCurrent.accept(original);
            heard.clear();
            host.run(expandIntent(service, "list.json"));
            Host.idle();
            assertEquals(service.prefix + ".broadcast.PLAYLIST_EXPANDED", heard.get(0).getAction());
            assertEquals("list-1", heard.get(0).getStringExtra(service.extra + "PLAYLIST_ID"));
            assertEquals(service.prefix + ".broadcast.PLAYLIST_SAVED", heard.get(1).getAction());
            assertEquals(PlaylistStatus.SAVED, readStatus(service));
            Playlist expanded = service.current.get();
            // The expanded playlist must be the very object AudioService holds, not a copy.
            assertSame(expanded, AudioService.getPlaylist());
            assertEquals("Malam", expanded.name);
            assertEquals(3, expanded.tracks.size());
            assertEquals("Syairku Malam", expanded.tracks.get(1).title);
            assertEquals("dj_rindu", expanded.tracks.get(2).locator);
            assertEquals("raw", expanded.tracks.get(2).trackType);

            // With the current playlist cleared, the playlist seen after loading can only come
            // from list.json.
            service.setCurrent.accept(null);
            Intent loaded = send(service.loadIntent.apply(app, "list.json"), service, "PLAYLIST_LOADED");
            assertEquals("list-1", loaded.getStringExtra(service.extra + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.FRESH, readStatus(service));
            assertSamePlaylist(expanded, service.current.get());
            assertSame(service.current.get(), AudioService.getPlaylist());
        }
    }

    private PlaylistStatus readStatus(Service service) throws Exception {
        // A static method, hence the null receiver; the Application is passed as the
        // ContextWrapper.
        return (PlaylistStatus) service.type.getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, app);
    }

    private String status(Intent broadcast, Service service) {
        return broadcast.getStringExtra(service.extra + "STATUS");
    }

    /**
     * Three failure paths: a missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND, an empty
     * filename gives ERROR with ERROR_LOADING, and a file older than its allowed age gives STALE.
     */
    @Test
    public void loadReportsMissingEmptyAndStaleFiles() throws Exception {
        for (Service service : SERVICES) {
            assertEquals("NOT_FOUND", status(send(service.loadIntent.apply(app, "missing.json"), service, "PLAYLIST_NOT_LOADED"), service));
            assertEquals("ERROR_LOADING", status(send(service.loadIntent.apply(app, ""), service, "ERROR"), service));

            service.setCurrent.accept(original());
            send(intent(service, "SAVE").putExtra(service.extra + "FILENAME", "old.json"), service, "PLAYLIST_SAVED");
            // Waiting 20 ms makes old.json older than the 10 ms limit set on the next line.
            Thread.sleep(20);
            Intent stale = service.loadIntent.apply(app, "old.json").putExtra(service.extra + "MAX_AGE_MILLISECS", 10L);
            assertEquals("STALE", status(send(stale, service, "PLAYLIST_NOT_LOADED"), service));
        }
    }

    /**
     * Without a current playlist both save and expand fail; with one but no FILENAME extra, save
     * still fails and ERROR_SAVING is also the stored status.
     */
    @Test
    public void saveAndExpandNeedACurrentPlaylistAndAFilename() throws Exception {
        for (Service service : SERVICES) {
            // The current playlist is null here because setUp cleared it for every service.
            assertEquals("ERROR_SAVING", status(send(intent(service, "SAVE").putExtra(service.extra + "FILENAME", "x.json"), service, "ERROR"), service));
            assertEquals("ERROR_EXPANDING", status(send(expandIntent(service, "x.json"), service, "ERROR"), service));
            service.setCurrent.accept(original());
            assertEquals("ERROR_SAVING", status(send(intent(service, "SAVE"), service, "ERROR"), service));
            assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(service));
        }
    }

    /**
     * The CANCEL intent goes through onStartCommand while later work calls onHandleIntent
     * directly, bypassing the queue; each later load or expand must yield exactly one ERROR
     * broadcast with the matching cancelled status.
     */
    @Test
    public void cancelStopsLoadsAndExpandsThatFollow() throws Exception {
        for (Service service : SERVICES) {
            service.setCurrent.accept(original());
            // Saving c.json first gives the later load and expand both a file and a current
            // playlist, so cancellation is the only reason left for them to fail.
            send(intent(service, "SAVE").putExtra(service.extra + "FILENAME", "c.json"), service, "PLAYLIST_SAVED");
            ServiceController<? extends IntentService> controller = Robolectric.buildService(service.type).create();
            Intent cancel = intent(service, "CANCEL");
            controller.get().onStartCommand(cancel, 0, 1);
            // getDeclaredMethod finds the method only if service.type declares it itself;
            // setAccessible is needed because onHandleIntent is protected in IntentService.
            java.lang.reflect.Method handle = service.type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            String[] reports = {"CANCELLED_LOADING", "CANCELLED_EXPANDING"};
            Intent[] work = {service.loadIntent.apply(app, "c.json"), expandIntent(service, "c.json")};
            for (int i = 0; i < work.length; i++) {
                heard.clear();
                handle.invoke(controller.get(), work[i]);
                Host.idle();
                assertEquals(1, heard.size());
                assertEquals(service.prefix + ".broadcast.ERROR", heard.get(0).getAction());
                assertEquals(reports[i], status(heard.get(0), service));
                // The cancelled status must be both broadcast and stored, e.g. CANCELLED_EXPANDING
                // for the second work intent.
                assertEquals(reports[i], readStatus(service).name());
            }
            controller.destroy();
        }
    }

    @Test
    public void statusReadersReadWhatTheServiceStored() throws Exception {
        for (Service service : SERVICES) {
            for (PlaylistStatus stored : new PlaylistStatus[]{PlaylistStatus.LOADING, PlaylistStatus.SAVING, PlaylistStatus.EXPANDING, PlaylistStatus.FRESH}) {
                // commit() writes synchronously, so readStatus on the next line sees the new
                // value.
                app.getSharedPreferences(service.prefix, Context.MODE_PRIVATE).edit().putString("STATUS", stored.name()).commit();
                assertEquals(stored, readStatus(service));
                List<Boolean> expected = List.of(stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING,
                        stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING, stored == PlaylistStatus.EXPANDING);
                for (int i = 0; i < 3; i++) {
                    assertEquals(expected.get(i), service.readers.get(i).apply(app));
                }
            }
        }
    }
}
