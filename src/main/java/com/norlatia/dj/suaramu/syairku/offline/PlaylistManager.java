/*
 * Background service that loads, expands and saves a playlist, handling one request at a time on
 * its worker thread and reporting each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in a private SharedPreferences file, which other
 * components query through the static readStatus helpers. A load reads a cached playlist from a
 * file and, if it is young enough, makes it the static current playlist. An expand takes that
 * current playlist, builds a larger one from four string-array resources and can then save it, and
 * a save writes the current playlist to a file. Cancel requests are handled on the main thread in
 * onStartCommand, setting flags that the worker checks after each step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast this service sends goes through it, so receivers must be
     * registered with LocalBroadcastManager in the same process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread replaces it on each load or save while onStartCommand and
     * onDestroy, on the main thread, mark it cancelled.
     */
    private volatile Playlist.PlaylistCache cache;
    /**
     * Only a cancel request sets this, and nothing in this class clears it, so later load and
     * expand requests handled by the same instance report a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance: load and expand replace it, and expand and
     * save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in a field so the main thread can cancel an expansion running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    //Current status; it is also written to SharedPreferences so that other
    //components can read it through readStatus()
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * ACTION_CANCEL is acted on in onStartCommand; the other three are handled in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.example.dj.suaramu.syairku.offline.Audioplayer_1605760264_31a8836475.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.example.dj.suaramu.syairku.offline.Audioplayer_1605760264_31a8836475.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.dj.suaramu.syairku.offline.Audioplayer_1605760264_31a8836475.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.dj.suaramu.syairku.offline.Audioplayer_1605760264_31a8836475.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions: LOADED carries the filename and playlist id, NOT_LOADED the filename and
     * status name, and ERROR the status name plus whichever of filename and playlist id is known.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.example.dj.suaramu.syairku.offline.Audioplayer_1605760264_31a8836475.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.example.dj.suaramu.syairku.offline.Audioplayer_1605760264_31a8836475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String ACTION_PLAYLIST_EXPANDED = "com.example.dj.suaramu.syairku.offline.Audioplayer_1605760264_31a8836475.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED = "com.example.dj.suaramu.syairku.offline.Audioplayer_1605760264_31a8836475.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_ERROR = "com.example.dj.suaramu.syairku.offline.Audioplayer_1605760264_31a8836475.PlaylistManager.broadcast.ERROR";

    //name of the SharedPreferences file holding the status
    private static final String KEY_NAMESPACE = "com.example.dj.suaramu.syairku.offline.Audioplayer_1605760264_31a8836475.PlaylistManager";
    //prefix of the intent extras
    private static final String EXTRA_NAMESPACE = "com.example.dj.suaramu.syairku.offline.PlaylistManager";
    /**
     * Used as the file to load or save, and in an expand request as the file to save the expanded
     * playlist to.
     */
    static final String EXTRA_FILENAME = EXTRA_NAMESPACE + ".extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_NAMESPACE + ".extra.STATUS";
    /**
     * Key inside the preferences file, distinct from EXTRA_STATUS, which is an intent extra.
     */
    private static final String STATUS = "STATUS";
    private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_NAMESPACE + ".extra.MAX_AGE_MILLISECS";

    /**
     * Array resource ids for an expand request; a missing extra reads as 0.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_NAMESPACE + ".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_NAMESPACE + ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAMESPACE + ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAMESPACE + ".extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a boolean flag in the expand branch; the name of the file to save to comes from
     * EXTRA_FILENAME.
     */
    static final String EXTRA_FILENAME_TO_SAVE_AFTER_EXPANDING = EXTRA_NAMESPACE + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_NAMESPACE + ".extra.PLAYLIST_ID";


    public PlaylistManager() {
        // Names the worker thread that IntentService creates.
        super("Audioplayer_1605760264_31a8836475_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so broadcaster is ready when
        // onHandleIntent first uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the cache is left alone, so a save in progress is not marked
        // cancelled; otherwise a loading or saving cache is flagged CANCELLED.
        if(status != PlaylistStatus.SAVING){
            if(cache != null){
                if(cache.isLoading() || cache.isSaving()){
                    cache.state = Playlist.PlaylistCache.CacheState.CANCELLED;
                }
            }
        }
        if(expander != null){
            if(expander.isPending() || expander.isRunning()){
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * A null filename or id is left out of the intent; the status extra tells receivers which step
     * failed.
     */
    private void broadcastError(String filename, String id){
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null){
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(id != null){
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename){
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Persists through commit(), which writes synchronously, so readStatus in another component
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus value){
        status = value;
        putStatus(STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status){
        SharedPreferences prefs = getSharedPreferences(
                KEY_NAMESPACE, MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name is turned back into a
     * constant by valueOf, which throws IllegalArgumentException if the string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                KEY_NAMESPACE, MODE_PRIVATE);
        if(prefs != null){
            if(prefs.contains(STATUS)){
                String resultStr = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(resultStr);
            }
        }
        return(result);
    }

    static boolean isExpanding(ContextWrapper context){
        return(readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving, so while an expand runs, isLoading and isSaving
     * both return true.
     */
    static boolean isLoading(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an intent that makes this service load the playlist from the
     * given file.
     *
     * @see IntentService
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        //a max age of 0 accepts the cached playlist whatever its age
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0l);
        return(intent);
    }

    /**
     * Returns a playlist only in the fresh case, which is also the only case that notifies
     * AudioService. If the cache is cancelled or reports an error without throwing, the status
     * stays LOADING and null is returned. Example: with maxAgeMillis 86,400,000 and a cache
     * stamped 90,000,000 ms before now, age is 90,000,000, above the limit, so the status becomes
     * STALE. A negative age is also STALE unless maxAgeMillis is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        Playlist result = null;
        cache = new Playlist.PlaylistCache();
        if(cache != null){
            try {
                // Taken before reading, so time spent on the read does not add to the measured
                // age.
                long timeNow = System.currentTimeMillis();
                cache.load(this, filename);
                if(!cache.isCancelled() && !cache.hasError()){
                    long age = timeNow - cache.timestamp;
                    if(maxAgeMillis <= 0l || (age >= 0l && age <= maxAgeMillis)){
                        result = cache.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);

                    }else{
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must be caught before IOException because it is a subclass; otherwise a missing
                // file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(result);
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise a
     * new cache wrapping the playlist replaces the field, so cancel requests and onDestroy then
     * act on this save.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if(playlist == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        }else{
            // Set before the write, so onDestroy sees SAVING and does not mark this cache
            // cancelled.
            setStatus(PlaylistStatus.SAVING);
            cache = new Playlist.PlaylistCache(playlist);

            if(cache != null) {
                try {
                    cache.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }

            }
        }
    }

    /**
     * Returns the preferences namespace followed by a dot.
     */
    static public String keyPrefix(){
        return(KEY_NAMESPACE + ".");
    }

    /**
     * Written from the worker thread after a successful load or expand and read by expand and
     * save.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist(){
        return(currentPlaylist);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while an earlier request is still being handled. The cancel intent is still passed
            // to super, which queues it, and onHandleIntent ignores it.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(cache != null){
                    cache.state = Playlist.PlaylistCache.CacheState.CANCELLED;
                }
                if(expander != null){
                    expander.cancel();
                }
                stopSelf();

            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first, so readers see LOADING even when the filename turns out to be
                // missing.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is the default only when the extra is absent; loadIntent() always
                // passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS,
                        DateUtils.DAY_IN_MILLIS);

                if(filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                }else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after the load because a cancel can arrive mid-read; cancellation
                    // wins even over a loaded playlist, though AudioService may already have been
                    // told of it. The expander field is checked too, so an expander left cancelled
                    // by an earlier expand also marks this load cancelled.
                    if (cancelled || (cache != null && cache.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        if (playlist != null) {

                            if (playlist != null) {

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                        } else {
                            // The status extra tells receivers why: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the cache reported an error without
                            // throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }

            }else if (ACTION_EXPAND.equals(action)) {
                final Playlist playlist;
                final int filesResId, titlesResId, descriptionsResId, trackTypesResId;

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier load or expand; this is null
                // if none has happened in this process.
                playlist = getCurrentPlaylist();

                if(playlist == null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }else {
                    final String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    Playlist expandedPlaylist = null;
                    // All four ids must be supplied: a missing one stays 0, and getStringArray
                    // throws Resources.NotFoundException for an unknown id.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // A null filename still passes the empty-string check below, so the flag is
                    // read; savePlaylist later rejects it with ERROR_SAVING.
                    final String filenameToSaveAfterExpanding = intent.getStringExtra(
                            EXTRA_FILENAME);
                    if (!"".equals(filenameToSaveAfterExpanding)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_FILENAME_TO_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel already received ends the request before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    }else if(playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field before expand() runs, so a cancel or onDestroy
                            // on the main thread can stop it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.album = playlist.album;
                                expander.artist = playlist.artist;
                                expander.albumArtLocator = playlist.albumArtLocator;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion wins over any result built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        // AudioService is notified and the current playlist replaced before the
                        // EXPANDED broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if(expandedPlaylist != null){
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the broadcast, so the status moves on from EXPANDED
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filenameToSaveAfterExpanding);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current playlist; if there is none, savePlaylist changes the status to
                // ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = getCurrentPlaylist();
                final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filenameToSave);

            } else if (ACTION_CANCEL.equals(action)) {
                //onStartCommand() handles this so nothing to do here
            }
        }
    }
}
