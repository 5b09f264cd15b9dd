/*
 * Runs playlist loading, expanding and saving as queued background requests, reports each outcome
 * as a local broadcast, and records a status both in a volatile field and in private shared
 * preferences. Callers start it with ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intents, and
 * onHandleIntent handles them one at a time on the worker thread. ACTION_CANCEL is acted on
 * earlier, in onStartCommand on the UI thread. A load reads a cached playlist file, checks its age
 * and keeps the result in a static field, which later expand and save requests take as their
 * input. The static status readers let other components poll progress from preferences without a
 * service instance.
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

public class Audioplayer_1610666479_c9ec23ab32_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance. A successful load or expand replaces it, and
	 * expand and save read it, so those two requests fail with an error status unless a load or
	 * setLoadedPlaylist has put a playlist here first.
	 */
	private static Playlist loadedPlaylist = null;
	
	private LocalBroadcastManager broadcaster = null;
	
	/**
	 * Written on the UI thread by a cancel request and read on the worker thread, hence volatile.
	 * Nothing in this class clears it, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Hold the cache and expander of the request in progress so onStartCommand and onDestroy,
	 * running on the UI thread, can mark them cancelled. Each load or save replaces cache, and
	 * each expand replaces expander.
	 */
	private volatile Playlist.PlaylistCache cache = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	private static final String PREFS_NAME = "com.example.dj.suaramu.syairku.offline.Audioplayer_1610666479_c9ec23ab32.PlaylistManager";
	
	static final String KEY_STATUS = "STATUS";
	
	/**
	 * Prefix shared by the action and broadcast names; getNamePrefix returns it to callers.
	 */
	private static final String PACKAGE_NAME = "com.example.dj.suaramu.syairku.offline.Audioplayer_1610666479_c9ec23ab32.PlaylistManager."; 
	
	public static String getNamePrefix() { return PACKAGE_NAME; }
	
	static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + "broadcast.PLAYLIST_LOADED"; 
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + "broadcast.PLAYLIST_NOT_LOADED";   
	static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + "broadcast.PLAYLIST_EXPANDED"; 
	static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + "broadcast.PLAYLIST_SAVED"; 
	static final String BROADCAST_ERROR = PACKAGE_NAME + "broadcast.ERROR";
	
	static final String ACTION_LOAD = PACKAGE_NAME + "action.LOAD";
	static final String ACTION_SAVE = PACKAGE_NAME + "action.SAVE";
	static final String ACTION_EXPAND = PACKAGE_NAME + "action.EXPAND";
	static final String ACTION_CANCEL = PACKAGE_NAME + "action.CANCEL";
	
	private static final String EXTRA_PACKAGE_NAME = "com.example.dj.suaramu.syairku.offline.PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME = EXTRA_PACKAGE_NAME + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_NAME + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PACKAGE_NAME + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_NAME + "FILES_RES_ID"; 
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME + "SAVE_AFTER_EXPANDING";
	
	static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
	/**
	 * Mirror of the last value passed to setStatus. broadcastError and the not-loaded broadcast
	 * send its name, so it must be set before they are called.
	 */
	private volatile PlaylistStatus status = DEFAULT_STATUS;

	
	public Audioplayer_1610666479_c9ec23ab32_PlaylistManager() {
		super("Audioplayer_1610666479_c9ec23ab32_PlaylistManager");
	}
	
	// intent: a load Intent for the PlaylistManager to use.
	static Intent loadIntent(Context context, String filename) {
		// The max age is written as 0 explicitly, which turns off loadPlaylist's staleness check
		// because that check only applies when maxage > 0. Without this extra, onHandleIntent
		// would fall back to one day.
		Intent intentPm = new Intent(ACTION_LOAD, null, context, 
				Audioplayer_1610666479_c9ec23ab32_PlaylistManager.class);
		intentPm.putExtra(EXTRA_FILENAME, filename);
		long defaultMaxAge = 0;
		intentPm.putExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);
		return intentPm;
	}
	
	// ---------------------------------------------------------------------------
	// RETURN: the Playlist that was loaded, or NULL if one couldn't be loaded.
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist playlist = null;
		// A new cache per call, stored in the field so a cancel from the UI thread can change its
		// state while the load runs.
		cache = new Playlist.PlaylistCache();
		if (cache != null) {
			try {
				// Taken before reading the file, so the age is measured against when the load
				// began.
				long cur_time = System.currentTimeMillis();
				cache.load(this, filename);
				// If the cache reports cancelled or an error, neither branch runs: the status
				// stays LOADING and null is returned, and onHandleIntent tells these cases apart
				// by checking the cache again.
				if (!cache.isCancelled() && !cache.hasError()) {
					long age = cur_time - cache.timestamp;

					// With maxage = 86,400,000 (one day) and a timestamp 90,000,000 ms before
					// cur_time, age exceeds maxage, so the status becomes STALE and null is
					// returned. A negative age, from a timestamp later than now, is also stale,
					// while maxage 0 accepts any age.
					if (maxage > 0 && (age < 0 || age > maxage)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = cache.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the playlist here, before onHandleIntent stores it
						// and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
        		// A missing file is recorded as NOT_FOUND rather than ERROR_LOADING, and its stack
        		// trace is not printed.
        		setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}				
		}
		return playlist;		
	}
	
	// ---------------------------------------------------------------------------
	// POST: the given Playlist has been saved to the filename passed as a parameter.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails before any cache is made. The
		// filename, which may be null, goes to broadcastError, which then leaves that extra out.
		if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
    	// Stored in the field so a cancel request can mark it. onDestroy leaves it alone, because
    	// the status is SAVING by now.
    	cache = new Playlist.PlaylistCache(playlist);
		if (cache != null) {
	    	try {
	        	cache.save(this, filename);
	        	
	        	// Set before the broadcast, so a receiver calling readStatus on receipt sees
	        	// SAVED.
	        	setStatus(PlaylistStatus.SAVED);
	        	
	    		broadcastSaved(filename);
	        	
	        } catch (IOException e) {
	            e.printStackTrace();
	            
	        	setStatus(PlaylistStatus.ERROR_SAVING);
	        
	    		broadcastError(filename, null);
	        }			
		}
	}
	
	// ---------------------------------------------------------------------------
	// PRE: newStatus is the latest playlist status to be updated / recorded.  
	private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        
        // The field feeds this instance's broadcasts, and the preference copy lets readStatus
        // answer from any Context.
        putStatus(KEY_STATUS, newStatus);   		
	}
	
	// ---------------------------------------------------------------------------
	// PRE: filename is the file the playlist was saved to.
	private void broadcastSaved(String filename) {
		Intent intentOut = new Intent();
		intentOut.setAction(BROADCAST_PLAYLIST_SAVED);
		intentOut.addCategory(Intent.CATEGORY_DEFAULT);
		intentOut.putExtra(EXTRA_FILENAME, filename);
		// Sent through LocalBroadcastManager, so only receivers registered in this app's process
		// get it.
		broadcaster.sendBroadcast(intentOut);
	}

	// ---------------------------------------------------------------------------
	// POST: the name of newStatus has been stored under key in the preferences.
	private void putStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	            // The enum name is stored so readStatus can map it back with valueOf. commit
	            // writes synchronously, so a readStatus right after this call sees the new value.
	            editor.putString(key, newStatus.name());
	            editor.commit();   	            		
	        }
		}
	}
	
	// ---------------------------------------------------------------------------
	// PARAM: filename is the file being saved or loaded, or NULL if n/a. 
	// PARAM: playlistID is the ID of a playlist to be expanded, or NULL if n/a.
	private void broadcastError(String filename, String playlistId) {
		Intent intentOut = new Intent();
		intentOut.setAction(BROADCAST_ERROR);
		intentOut.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Carries the status that callers set just before, so receivers can tell a failure such as
		// CANCELLED_LOADING from ERROR_SAVING.
		intentOut.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intentOut.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentOut.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intentOut);			
	}
	
	// ---------------------------------------------------------------------------
	// RETURN: the playlist that was most recently loaded, if valid, or null
	// otherwise.
	static Playlist getLoadedPlaylist() {
		// A failed load does not clear this, so the previous playlist stays in place.
		return loadedPlaylist;
	}
	
	
	// ---------------------------------------------------------------------------
	// RETURN: true if the recorded playlist status is EXPANDING.
	static boolean isExpanding(ContextWrapper context) {
		// Reads preferences, not the instance field, so it works from any ContextWrapper while no
		// service is running.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	// ---------------------------------------------------------------------------
	// RETURN: true if the recorded playlist status is LOADING or EXPANDING.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);		
	}
	
	// ---------------------------------------------------------------------------
	// RETURN: true if the recorded playlist status is SAVING or EXPANDING.
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);		
	}
	// ---------------------------------------------------------------------------
	// RETURN: the most recently read / recorded playlist status.   
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returned unchanged when nothing has been recorded yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Restore preferences
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, DEFAULT_STATUS.name()));	            
			}
		}
	    return status;
	}
	
	/**
	 * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE work on, without a
	 * load.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set here because onHandleIntent and the broadcast helpers use it, and they run only
		// after onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Note: if the status is set to SAVING then the save is allowed to finish.
		if (status != PlaylistStatus.SAVING) {
			if (cache != null && (cache.isLoading() || cache.isSaving())) {
				cache.state = Playlist.PlaylistCache.CacheState.CANCELLED;
			}		
		}
		// The expander is cancelled whatever the status.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

        super.onDestroy();
	}
	
	// ---------------------------------------------------------------------------
	// RUNS IN BACKGROUND THREAD
	@Override
	protected void onHandleIntent(Intent intentIn) {
		// A null intent is ignored.
		if (intentIn == null) {
			return;
		}
		final String action = intentIn.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Recorded first so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intentIn.getStringExtra(EXTRA_FILENAME);

			// Note: if there is no maxAge then it defaults to one day.
			long maxAgeMillisecs = intentIn.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					DateUtils.DAY_IN_MILLIS);
			
			if (filename == null || "".equals(filename)) {
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(filename, null);
				return;
			}
			
        	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		
        	// Checked after loadPlaylist returns, so a cancel from the UI thread overrides the
        	// result even when a playlist was read. The expander checked here may be left over
        	// from an earlier expand request.
        	if (cancelled ||
        			(cache != null && cache.isCancelled()) ||
        			(expander != null && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
        		return;
        	}

			// Null here means STALE, NOT_FOUND, ERROR_LOADING or a cache error that left LOADING;
			// the status extra tells receivers which.
			if (playlist == null) {
            	Intent intentOut = new Intent();
        		intentOut.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        		intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        		intentOut.putExtra(EXTRA_STATUS, status.name());
        		intentOut.putExtra(EXTRA_FILENAME, filename);
        		broadcaster.sendBroadcast(intentOut);			
				return;
			}
		
        	if (playlist != null) {
    			Intent intentOut = new Intent();
    			intentOut.setAction(BROADCAST_PLAYLIST_LOADED);
    			intentOut.addCategory(Intent.CATEGORY_DEFAULT);
    			
    			// Stored before broadcasting, so receivers that call getLoadedPlaylist on receipt
    			// get this playlist.
    			Audioplayer_1610666479_c9ec23ab32_PlaylistManager.loadedPlaylist = playlist;
    			
    			intentOut.putExtra(EXTRA_FILENAME, filename);
    			intentOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    			
    			broadcaster.sendBroadcast(intentOut);
        	}
		} else
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Note: the extras give the resource ids of the string arrays holding the 
			// files / titles / descriptions / trackTypes used to expand the playlist.
		    Playlist playlist_to_expand = getLoadedPlaylist();
		    
		    if (playlist_to_expand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
	        	return;
		    }
			
			String playlistId = playlist_to_expand.id;
			boolean save_after_expanding = false;
			
			int files_res_id = intentIn.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles_res_id = intentIn.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int description_res_id = intentIn.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int track_types_res_id = intentIn.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intentIn.getStringExtra(EXTRA_FILENAME);
			
			// A null filename passes this test too, so the save flag is still read; savePlaylist
			// then rejects the null name with ERROR_SAVING.
			if (!"".equals(filename)) {
        		save_after_expanding = intentIn.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);				
			}

	        Playlist postExpandPlaylist = null;
			
        	// The cancel flag is checked here once, before any resources are read.
        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlist_to_expand.id);
        		return;
        	} else {
            	Resources resources = getResources();
            	if (resources != null) {
    				// Stored in the field before expanding so a cancel can reach it. It takes the
    				// loaded playlist's id and name, then its type, category, source and format.
    				expander = new Playlist.PlaylistExpander(playlist_to_expand.id, playlist_to_expand.name);
    				if (expander != null) {
     					String[] filesArray = resources.getStringArray(files_res_id);
    					String[] titlesArray = resources.getStringArray(titles_res_id);
    					String[] descriptionsArray = resources.getStringArray(description_res_id);
    					String[] trackTypesArray = resources.getStringArray(track_types_res_id);
    					
    					expander.type = playlist_to_expand.type;
    					expander.category = playlist_to_expand.category;
    					expander.source = playlist_to_expand.source;
    					expander.format = playlist_to_expand.format;
    					postExpandPlaylist =
    							expander.expand(
    									filesArray, 
    									titlesArray, 
    									descriptionsArray, 
    									trackTypesArray).build();
    					
   	        		}
            	}
		    }

    		// A cancel during expansion is reported even if build produced a playlist.
    		if ((expander != null && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistId);
        		return;
    		}

			// Null when getResources gave null or the build returned null.
			if (postExpandPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
	        	return;
			}

        	if (postExpandPlaylist != null) {
 				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService is told before loadedPlaylist is replaced and the broadcast goes
				// out, the same order as in a load.
				AudioService.onPlaylistExpanded(postExpandPlaylist);
				
                Intent intentOut = new Intent();
        		intentOut.setAction(BROADCAST_PLAYLIST_EXPANDED);
        		intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        		
    			// Replaces the loaded playlist, so a later ACTION_SAVE writes the expanded one.
    			Audioplayer_1610666479_c9ec23ab32_PlaylistManager.loadedPlaylist = postExpandPlaylist; 
    			
    			intentOut.putExtra(EXTRA_PLAYLIST_ID, postExpandPlaylist.id);
    			
    			broadcaster.sendBroadcast(intentOut);			
        	}
        	// Runs after the EXPANDED broadcast, so the status moves on to SAVING, then to SAVED
        	// or ERROR_SAVING.
        	if (save_after_expanding) {
        		savePlaylist(postExpandPlaylist, filename);
        	}
		} else
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
						
			String filename = intentIn.getStringExtra(EXTRA_FILENAME);
			
	        // With no loaded playlist, savePlaylist records ERROR_SAVING and broadcasts an error.
	        savePlaylist(getLoadedPlaylist(), filename);				
		} else
		if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
    // ---------------------------------------------------------------------------
	// RUNS IN UI THREAD
	// RETURN: a value to set the service start-ability.
	// NOTE: called each time the service is activated.
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null &&
					
					ACTION_CANCEL.equals(action)) {
				// Handled here, before the intent is queued, so a cancel reaches a load or expand
				// already running instead of waiting its turn.
				cancelled = true;
				
				if (cache != null) {
					cache.state = Playlist.PlaylistCache.CacheState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service, which runs onDestroy's cleanup.
				stopSelf();
			}
		}
		
        // Cancel intents are still passed on and queued, and onHandleIntent does nothing with
        // them.
        return super.onStartCommand(intent, flags, startId);
    }
}
