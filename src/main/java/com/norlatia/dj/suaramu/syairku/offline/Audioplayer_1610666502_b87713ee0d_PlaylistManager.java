/*
 * Runs playlist work on a single background worker thread, one queued intent at a time. A load
 * reads a cached playlist file and checks its age. An expand builds a full playlist from the
 * current playlist plus four string-array resources. A save writes the current playlist through a
 * cache object. Each step records its progress in a status field that is also written to shared
 * preferences, so other components can poll it through readStatus and the is-helpers. Results go
 * out as local broadcasts, the loaded or expanded playlist is kept in a static field, and a cancel
 * intent is acted on in onStartCommand, before it is queued.
 */
package com.norlatia.dj.suaramu.syairku.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading/saving the playlist in the background.
 */
public class Audioplayer_1610666502_b87713ee0d_PlaylistManager extends IntentService {
    /**
     * Besides building every action and broadcast name, this string is also the name of the shared
     * preferences file that holds the status.
     */
    private static final String ACTION_PREFIX =
            "com.norlatia.dj.suaramu.syairku.offline.Audioplayer_1610666502_b87713ee0d.PlaylistManager";

    private static final String ACTION_PREFIX_ACTION = ACTION_PREFIX + ".action.";
    private static final String ACTION_LOAD = ACTION_PREFIX_ACTION + "LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX_ACTION + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX_ACTION + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX_ACTION + "CANCEL";

    private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + ".broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";

    private static final String EXTRA_PREFIX = "com.norlatia.dj.suaramu.syairku.offline.PlaylistManager.extra.";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less means no age limit in loadPlaylist; when the extra is absent,
     * onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Assigned in onCreate, which runs before any intent is handled; every broadcast method uses
     * it, so local broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistCache cache;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never reset, so every intent this instance handles
     * afterwards sees it as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; it is written by the loaded and expanded
     * broadcasts and by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Every action and broadcast name defined here starts with the returned string, though the
     * extra names do not.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Creates an intent that loads the playlist from the given file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String playlist) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1610666502_b87713ee0d_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlist);
        // Zero disables the age check, whereas leaving the extra out would apply the one-day
        // default.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Gets the status of the loading/expanding process.
     *
     * @param serviceContextWrapper the context wrapper
     * @return the status of the loading/expanding process
     */
    static PlaylistStatus readStatus(ContextWrapper serviceContextWrapper) {
        // Returns UNKNOWN when nothing has been stored yet; stored values are always enum names
        // written by putStatus, so valueOf maps them back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = serviceContextWrapper
                .getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            // Must match the key that setStatus passes to putStatus.
            String statusName = "STATUS";

            if (sharedPref.contains(statusName)) {
                String defaultValue = PlaylistStatus.UNKNOWN.name();
                String statusValue = sharedPref.getString(statusName, defaultValue);

                status = PlaylistStatus.valueOf(statusValue);
            }
        }
        return status;
    }

    /**
     * EXPANDING answers true here and also in isSaving.
     */
    static boolean isLoading(ContextWrapper serviceContextWrapper) {
        PlaylistStatus status = readStatus(serviceContextWrapper);

        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper serviceContextWrapper) {
        PlaylistStatus status = readStatus(serviceContextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper serviceContextWrapper) {
        PlaylistStatus status = readStatus(serviceContextWrapper);

        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    public Audioplayer_1610666502_b87713ee0d_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audioplayer_1610666502_b87713ee0d_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish. Only a pending or running load through the shared
        // cache is marked cancelled, while the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (cache != null
                    && (cache.isLoading()
                    || cache.isSaving())) {
                cache.state = Playlist.PlaylistCache.CacheState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so a poller briefly sees it
                // even for a request that at once becomes ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                if ((filename != null)
                        && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loadPlaylist returns, so a cancel during the load overrides its
                // result, even a playlist that was read; an expander left in the field by an
                // earlier expand on this instance also counts.
                if (cancelled
                        || ((cache != null)
                        && (cache.isCancelled()))
                        || ((expander != null)
                        && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                } else {
                    // A null playlist carries whatever status loadPlaylist left, for example
                    // NOT_FOUND or STALE.
                    if (playlist != null) {
                        // This also stores the playlist as currentPlaylist, which later expand and
                        // save intents read.
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands whatever playlist was last loaded, expanded or set through
                // setCurrentPlaylist.
                Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String filename = null;
                boolean saveAfterExpanding = false;

                String playlistId;
                if (playlist != null) {
                    playlistId = playlist.id;

                    Resources resources = null;
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    String[] filenames = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;

                    // All four ids are passed to getStringArray below, so the caller must supply
                    // each one; 0 is only the default for an absent extra.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename turns saving off. A null filename still reads the flag,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = "".equals(filename) ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before the expander exists ends the expand here, with
                    // no playlist built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            resources = getResources();

                            if (resources != null) {
                                // Kept in a field so that onStartCommand and onDestroy, on the
                                // main thread, can cancel it while expand runs.
                                expander = new Playlist.PlaylistExpander(playlist.id,
                                        playlist.name);
                                if (expander != null) {
                                    filenames = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);

                                    // The descriptive fields come from the source playlist, while
                                    // track data comes from the four arrays.
                                    expander.description = playlist.description;
                                    expander.album = playlist.album;
                                    expander.artist = playlist.artist;
                                    expander.genre = playlist.genre;

                                    expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // A cancel during expand discards any playlist that was built: nothing is
                    // stored, announced or saved.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // Order matters: the status becomes EXPANDED and AudioService is told
                            // first, the broadcast then stores currentPlaylist, and only after
                            // that does the optional save move the status on to SAVING and SAVED.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            broadcastPlaylistExpanded(expandedPlaylist);

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Without a current playlist, the error broadcast carries neither a filename
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves the static current playlist, not anything carried in the intent.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Saves the playlist to a file.
     *
     * @param filename - the file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename ends in ERROR_SAVING and an error
        // broadcast carrying the filename.
        if ((playlist != null)
                && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any cache left by a load, so a cancel request reaches this save.
            cache = new Playlist.PlaylistCache(playlist);

            if (cache == null) {
                return;
            }

            try {
                cache.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                // Only IOException is caught here, and it becomes ERROR_SAVING; other exceptions
                // propagate out of onHandleIntent.
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start request, before the intent is queued, so a cancel
        // takes effect on running work instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (cache != null) {
                    cache.state = Playlist.PlaylistCache.CacheState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }

        // Cancel intents are also passed on and queued, but onHandleIntent does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that later expand and save intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Worked example: with maxAge at one day (86,400,000 ms), a cache whose timestamp is
     * 90,000,000 ms old becomes STALE and null is returned. A timestamp in the future gives a
     * negative age, which is rejected unless maxAge is zero or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        cache = new Playlist.PlaylistCache();

        if (cache != null) {
            try {
                // The time is taken before the load, so time spent reading the file does not count
                // toward the age.
                long nowInMilliseconds = System.currentTimeMillis();
                cache.load(this, filename);
                // A cancelled or failed load returns null and leaves the status at LOADING.
                if (!cache.isCancelled()
                        && !cache.hasError()) {
                    long ageInMilliseconds = nowInMilliseconds - cache.timestamp;
                    if ((maxAgeInMilliseconds <= 0)
                            || ((ageInMilliseconds >= 0)
                            && (ageInMilliseconds <= maxAgeInMilliseconds))) {
                        playlist = cache.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(ACTION_PREFIX,
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field, which is used by onDestroy and the broadcast extras, in step with the
     * stored preference, which is used by readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Stored before sending, so a receiver calling getCurrentPlaylist gets this playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status extra tells receivers why no playlist came back.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status extra is always present; filename and playlist id are added only when they
        // are non-null.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

}
