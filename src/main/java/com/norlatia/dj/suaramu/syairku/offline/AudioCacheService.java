/*
 * Runs a service that keeps an in-memory map of cached audio items for one selected cache file and
 * hands disk loads, saves, updates and downloads to separate worker services through start
 * intents. Workers report back by local broadcast to four inner receivers, which update the
 * current map, the set of pending download keys and the active-download counter, then re-announce
 * each outcome as an AudioCache broadcast. Maps are kept in a static table keyed by cache file
 * name, so a map can be looked up by name after it was stored. The savingFileName and
 * loadingFileName guards stop a second save or load of a file already in progress. Each started
 * download raises a counter behind a foreground notification; when the counter drops back to zero
 * the map is saved if it changed and the notification is removed.
 */
package com.norlatia.dj.suaramu.syairku.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

	public AudioCacheService() {
	}

	/**
	 * Capacity argument for each new AudioCacheMap built here: in the field initializer, in
	 * onCreate and in selectFile. Its unit is defined by AudioCacheMap.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Acts only on results whose file name equals savingFileName, so a late result for another
	 * file is ignored. Each outcome clears savingFileName, which lets startSaver accept that name
	 * again, and then starts any load queued in pendingFileName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.dj.suaramu.syairku.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Marks the cache clean as of the save's start. Any status change after that
					// moment, even one while the file was written, keeps hasUnsavedChanges true.
					lastSaveTime = saveStartTime;
					broadcastSaved(filename);
					// Must be cleared before a queued load starts, so the saver guard in
					// startSaver reflects that nothing is being saved.
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.example.dj.suaramu.syairku.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.example.dj.suaramu.syairku.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results in two modes. With MERGE_AND_DELETE, as sent by preloadFile, the
	 * loaded map is folded into the current one, and the file is deleted and flagged as not found.
	 * Without it, the load finishes selection of the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.dj.suaramu.syairku.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.FILENAME");
				if (filename == null || filename.length() <= 0) {
					return;
				}
				if (intent.getBooleanExtra("com.example.dj.suaramu.syairku.offline.extra.MERGE_AND_DELETE", false)) {
					boolean merged = false;
					// A preloaded file that is already the current file is not merged into itself.
					if (filename.length() > 0 && !filename.equals(currentFileName)) {
						// Only a map stored in caches under this name can be merged; if there is
						// none, merged stays false and nothing is broadcast.
						AudioCacheMap newCache = getCache(filename);
						if (newCache != null) {
							newCache.deleteListener = deleteCallback;
							newCache.statusListener = cacheListener;
							if (newCache != currentCache) {
								if(currentCache != null) {
									// Merge with current cache
									newCache.merge(currentCache);
								}
							}
							// The merged map now stands for the current file: it is stored under
							// currentFileName, not under the preloaded name. If currentFileName is
							// empty, putCache ignores the call.
							currentCache = newCache;
							putCache(currentFileName, currentCache);

							// getFileStreamPath resolves the name inside the app's private files
							// directory. The file is deleted in the background because its items
							// now live in the current map, and the deletion result is not
							// reported.
							File file = getFileStreamPath(filename);
							String path = file.getAbsolutePath();
							if(file.exists()) {
								FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public void onComplete(boolean success) {
										// not requiring any broadcast here
									}
								});
								task.execute(path);
							}
							// Sets the not-found flag that preloadFile checks, so this file is not
							// preloaded again.
							markNotFound(AudioCacheService.this, filename);
							// Drops the old name so it no longer maps to the merged map.
							if (caches != null) {
								caches.remove(filename);
							}
							merged = true;
						}
					}
					if (merged) {
						// Counts the merge as a change, so hasUnsavedChanges turns true and the
						// merged map is written by the next saveIfChanged.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else {
					// Another file's map stays in caches until that file is selected.
					if (filename.equals(currentFileName)) {
						// loadingFileName is cleared only after this call. If no map is stored
						// under the name, selectFile's own loadFile sees the name still loading
						// and does not start a second loader.
						selectFile(filename, true);
						if (filename.equals(pendingFileName)) {
							pendingFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
					}
					// Sent even when the loaded file is not the current one, so listeners learn
					// that the load finished.
					broadcastLoaded(filename);
					loadingFileName = "";
				}
			} else if ("com.example.dj.suaramu.syairku.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.FILENAME");
				// Only the load started by loadFile is tracked; preloads never set
				// loadingFileName, so their cancels fall through here.
				if(filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.example.dj.suaramu.syairku.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.FILENAME");
				// A missing file during a preload only sets the not-found flag and sends no error;
				// a missing file during a normal load is reported as an error.
				if(intent.getBooleanExtra("com.example.dj.suaramu.syairku.offline.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.example.dj.suaramu.syairku.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.FILENAME");
				// Errors from preloads are ignored; an error from a normal load is reported only
				// when its name matches loadingFileName.
				if(!intent.getBooleanExtra("com.example.dj.suaramu.syairku.offline.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the results of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * tagged with a cache file other than the current one. Only keys still in pendingUris give
	 * back a slot of activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.dj.suaramu.syairku.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.PATH");
					if (intent.getBooleanExtra("com.example.dj.suaramu.syairku.offline.extra.AUTOPLAY", false)) {
						final PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.example.dj.suaramu.syairku.offline.extra.AUTOPLAY_INTENT");
						if (pendingAutoplayIntent != null) {
							// Fire pending intent
							try {
								// PendingIntent.send throws CanceledException when the intent can
								// no longer be sent; the autoplay request is then dropped without
								// a report.
								pendingAutoplayIntent.send();
							} catch (PendingIntent.CanceledException exc) {
								// ignored
							}
						}
					}
					// A key that is not pending was never counted by this service, so it is
					// announced but activeDownloads is left alone.
					if (isPendingDownload(key)) {
						if (pendingUris != null) {
							pendingUris.remove(key);
							if (pendingUris.isEmpty()) {
								pendingUris = null;
							}
						}
						broadcastDownloaded(key, path);
						// Example: two downloads started give a count of 2. The first finish
						// lowers it to 1 and the notification stays; the second lowers it to 0,
						// which saves changes and removes the foreground notification. The clamp
						// keeps extra finishes from driving the count below zero.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.example.dj.suaramu.syairku.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// A cancel for a pending key frees its slot without any AudioCache broadcast.
				final String key = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingUris != null) {
						pendingUris.remove(key);
						if (pendingUris.isEmpty()) {
							pendingUris = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.example.dj.suaramu.syairku.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)){
				// An error for a pending key frees its slot in the same way as a cancel.
				final String key = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingUris != null) {
						pendingUris.remove(key);
						if (pendingUris.isEmpty()) {
							pendingUris = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * AUDIO_CACHE_FILENAME names the cache file that was current when download() started the
	 * transfer. An event is applied to currentCache when that file is still current or when the
	 * current map already holds the key; otherwise only the hand-off below can run.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String filename = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.AUDIO_CACHE_FILENAME");
			boolean current = (filename != null && filename.equals(currentFileName));
			if ("com.example.dj.suaramu.syairku.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String key = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.FROM_URI");
				// addPending puts the key into a set, so a repeated DOWNLOADING event for one key
				// adds no second entry.
				if (key != null && key.length() > 0 && (current || currentCache.hasItem(key))) {
					final String path = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.TO_PATH");
					currentCache.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADING);
					addPending(key);
					broadcastDownloading(key, path);
				}
			}
			if ("com.example.dj.suaramu.syairku.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String key = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (current || currentCache.hasItem(key)) {
						final String path = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.TO_PATH");
						// The flag is set to true here and set back to false by deleteCache after
						// the file is removed.
						currentCache.setItemFlag(key, true);
						currentCache.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.example.dj.suaramu.syairku.offline.extra.AUTOPLAY", false)) {
							final PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.example.dj.suaramu.syairku.offline.extra.AUTOPLAY_INTENT");
							if (pendingAutoplayIntent != null) {
								// Fire pending intent
								try {
									pendingAutoplayIntent.send();
								} catch (PendingIntent.CanceledException exc) {
									// ignored
								}
							}
						}
						// Computed before the key is removed from pendingUris, because once it is
						// removed isPendingDownload would return false and the slot would not be
						// freed.
						boolean wasPending = (current || isPendingDownload(key));
						if (pendingUris != null) {
							pendingUris.remove(key);
							if (pendingUris.isEmpty()) {
								pendingUris = null;
							}
						}
						broadcastDownloaded(key, path);
						if (wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// The download was started for another cache file. AudioCacheUpdater is given
					// the original extras plus the file name, key and path, so it can record the
					// result for that file; its outcome returns through AudioCacheUpdaterReceiver.
					if(!current) {
						final String path = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.TO_PATH");
						if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
							Intent updateIntent = new Intent("com.example.dj.suaramu.syairku.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copies every extra of the downloader broadcast, including
								// AUTOPLAY and AUTOPLAY_INTENT. The putExtra calls that follow add
								// or overwrite the named entries.
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.example.dj.suaramu.syairku.offline.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.example.dj.suaramu.syairku.offline.extra.KEY", key);
							updateIntent.putExtra("com.example.dj.suaramu.syairku.offline.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
				// DOWNLOADED is fully handled here, so none of the later checks run for it.
				return;
			}
			if ("com.example.dj.suaramu.syairku.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.FROM_URI");
				if(key != null && key.length() > 0 && (current || currentCache.hasItem(key))) {
					long bytes = intent.getLongExtra("com.example.dj.suaramu.syairku.offline.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.example.dj.suaramu.syairku.offline.extra.TOTAL_BYTES", 0);
					// Shows only the last path segment: text after the last '/', or after the last
					// '\' if there is no '/'. For example "dir/song.mp3" becomes "song.mp3"; a
					// path with no separator is shown whole, and a missing path shows "".
					String fileName = "";
					String path = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.TO_PATH");
					if(path != null) {
						fileName = path;
						int start = fileName.lastIndexOf('/');
						if (start < 0) {
							start = fileName.lastIndexOf('\\');
						}
						if (start >= 0) {
							fileName = fileName.substring(start + 1);
						}
					}
					// The shared builder keeps this content text until download() resets it.
					// setProgress takes int values, so both byte counts are cast.
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)totalBytes, (int)bytes, false)
							.build();
					// Uses the same id as startForeground, so each update replaces the text and
					// progress of the foreground notification.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}
			if ("com.example.dj.suaramu.syairku.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.FROM_URI");
				// The CANCELLED status is written even when the key was not pending; only pending
				// keys, or downloads tagged for the current file, free a slot.
				if(key != null && key.length() > 0 && (current || currentCache.hasItem(key))) {
					currentCache.setItemStatus(key, CacheItem.CacheStatus.CANCELLED);
					if (current || isPendingDownload(key)) {
						if (pendingUris != null) {
							pendingUris.remove(key);
							if (pendingUris.isEmpty()) {
								pendingUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.example.dj.suaramu.syairku.offline.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.FROM_URI");
				if(key != null && key.length() > 0 && (current || currentCache.hasItem(key))) {
					currentCache.setItemStatus(key, CacheItem.CacheStatus.ERROR);
					String message = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.ERROR_MESSAGE");
					// The one-argument broadcastErrorMessage puts the text in the FILE extra;
					// without a message, an ERROR with an empty FILE is sent.
					if (message != null && message.length() > 0) {
						broadcastErrorMessage(message);
					} else {
						broadcastError();
					}
					if (current || isPendingDownload(key)) {
						if (pendingUris != null) {
							pendingUris.remove(key);
							if (pendingUris.isEmpty()) {
								pendingUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
		}
	}

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Downloads counted since the foreground notification started: raised in
	 * startForegroundNotification, lowered as each one finishes, never left below zero.
	 */
	private int activeDownloads;
	/**
	 * Name of the file whose save is in progress, or "" when none is; onCreate sets it to "".
	 */
	private String savingFileName;
	/**
	 * Name of the file whose normal load is in progress, or "" when none is; preloads do not set
	 * it.
	 */
	private String loadingFileName;
	/**
	 * Cache file whose map is currentCache; "" until a file is selected.
	 */
	private String currentFileName = "";
	/**
	 * A load queued behind a running save, started from the saver receiver; "" means none.
	 */
	private String pendingFileName = "";
	/**
	 * Times in milliseconds from System.currentTimeMillis: last status change, start of the last
	 * completed save, and start of the save in progress.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * Static, so stored maps outlive a single service instance and can be reached by name through
	 * putCache and getCache. It is created on first putCache and stays null until then.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Second listener that cacheListener forwards each status change to when it is non-null.
	 */
	private StatusListener statusListener;
	/**
	 * Keys whose downloads are in flight. It is set back to null when its last key is removed, and
	 * isPendingDownload treats null as empty.
	 */
	private Set<String> pendingUris;

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Attached to each map this service uses. A failed deletion becomes an ERROR broadcast
	 * carrying the key and a localized message that names the path.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String code, String path, boolean success) {
			if(success) {
				broadcastDeleted(code, path);
			} else {
				broadcastErrorMessage(code, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Field initializers run in textual order, so deleteCallback is already non-null when this map
	 * is built.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

	/**
	 * Each status change records its time, which makes hasUnsavedChanges true, then is broadcast
	 * as STATUS_CHANGE with the key in the FILE extra.
	 */
	private StatusListener cacheListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChanged(key, status);
			if(statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Counts one download, then starts or refreshes the foreground state. Repeated calls reuse one
	 * notification id, so only one notification is shown.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null cache removes the entry; a null or empty file name is ignored entirely.
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(filename, cache);
				} else {
					caches.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, before any map was stored, or when nothing is stored under
	 * the name.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && caches != null) {
			return caches.get(filename);
		}
		return null;
	}

	/**
	 * Writes "notfound_" plus the file name as true into the preferences file named TAG; apply()
	 * writes to disk in the background. preloadFile reads this flag.
	 */
	private static void markNotFound(Context context, String filename) {
		if(filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putBoolean(PREFKEY_NOTFOUND + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Ignores a file that is already being saved. The map is stored under the name before the
	 * saver starts, and only the name travels in the intent. saveStartTime is kept for the SAVED
	 * handler, which copies it into lastSaveTime.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			putCache(filename, cache);
			saverIntent.putExtra("com.example.dj.suaramu.syairku.offline.extra.FILENAME", filename);
			savingFileName = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * With no stored map, an empty map becomes current and a load starts; the LOADED handler later
	 * merges it into the loaded one. With a stored map, that map is reused, gets this service's
	 * listeners, and, when keepItems is true, takes in the items of the previous map.
	 * currentFileName is set last in both branches.
	 */
	private void selectFile(String filename, boolean keepItems) {
		AudioCacheMap newCache = getCache(filename);
		if (newCache == null) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
			currentCache.statusListener = cacheListener;
			putCache(filename, currentCache);
			loadFile(filename);
		} else {
			newCache.deleteListener = deleteCallback;
			newCache.statusListener = cacheListener;
			if (keepItems && currentCache != null && newCache != currentCache) {
				newCache.merge(currentCache);
			}
			currentCache = newCache;
		}
		currentFileName = filename;
	}

	private static final String TAG = "AudioCacheService";
	private static final String PREFKEY_NOTFOUND = "notfound_";

	/**
	 * Saves currentCache under currentFileName, and only when a status change came after the start
	 * of the last completed save.
	 */
	private void saveIfChanged() {
		if(hasUnsavedChanges()) {
			startSaver(currentFileName, currentCache);
		}
	}

	/**
	 * True only when a status change happened after the start of the last completed save.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Created once and reused for every download and progress update. It uses the "audio_cache"
	 * channel that onCreate creates on Android O and later, where a channel is required.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
		    notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				    .setContentTitle(getString(R.string.status_downloading))
				    .setCategory("service")
				    .setSmallIcon(android.R.drawable.stat_sys_download)
				    .setTicker("")
				    .setOnlyAlertOnce(true)
				    .setOngoing(true)
				    .setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder that holds this service.
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		ConnectivityChecker.init(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O. This one uses low importance, is hidden
		// on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}
		// Perform *ALL* resource allocations here, onDestroy() will take care of releasing them
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			// A map that is missing or equals AudioCacheMap.EMPTY is replaced, so the receivers
			// below always start with a usable current map.
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
		}
		currentCache.statusListener = cacheListener;
		// Each receiver is registered only once per instance and listens to every result action of
		// its worker; the filters also require CATEGORY_DEFAULT.
		if (downloaderReceiver == null) {
			IntentFilter categoryFilter = new IntentFilter("com.example.dj.suaramu.syairku.offline.FileDownloader.broadcast.DOWNLOADED");
			categoryFilter.addAction("com.example.dj.suaramu.syairku.offline.FileDownloader.broadcast.DOWNLOADING");
			categoryFilter.addAction("com.example.dj.suaramu.syairku.offline.FileDownloader.broadcast.PROGRESS");
			categoryFilter.addAction("com.example.dj.suaramu.syairku.offline.FileDownloader.broadcast.CANCELLED");
			categoryFilter.addAction("com.example.dj.suaramu.syairku.offline.FileDownloader.broadcast.ERROR");
			categoryFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, categoryFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter categoryFilter = new IntentFilter("com.example.dj.suaramu.syairku.offline.AudioCacheSaver.broadcast.SAVED");
			categoryFilter.addAction("com.example.dj.suaramu.syairku.offline.AudioCacheSaver.broadcast.CANCELLED");
			categoryFilter.addAction("com.example.dj.suaramu.syairku.offline.AudioCacheSaver.broadcast.ERROR");
			categoryFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, categoryFilter);
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter categoryFilter = new IntentFilter("com.example.dj.suaramu.syairku.offline.AudioCacheLoader.broadcast.LOADED");
			categoryFilter.addAction("com.example.dj.suaramu.syairku.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			categoryFilter.addAction("com.example.dj.suaramu.syairku.offline.AudioCacheLoader.broadcast.CANCELLED");
			categoryFilter.addAction("com.example.dj.suaramu.syairku.offline.AudioCacheLoader.broadcast.ERROR");
			categoryFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, categoryFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter categoryFilter = new IntentFilter("com.example.dj.suaramu.syairku.offline.AudioCacheUpdater.broadcast.SAVED");
			categoryFilter.addAction("com.example.dj.suaramu.syairku.offline.AudioCacheUpdater.broadcast.CANCELLED");
			categoryFilter.addAction("com.example.dj.suaramu.syairku.offline.AudioCacheUpdater.broadcast.ERROR");
			categoryFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, categoryFilter);
			}
		}
	}

	/**
	 * Receivers are unregistered before the final save, so that save's result is not handled by
	 * this instance. Listeners are then detached because the map may stay in the static caches
	 * table after this service is gone.
	 */
	@Override
	public void onDestroy() {
		// Release *ALL* resources here

		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service is starting, due to a call to startService()

		final String action = intent.getAction();
		if (action.equals("com.example.dj.suaramu.syairku.offline.AudioCache.action.START")) {
			// Nothing to be done if we get restarted
		} else if (action.equals("com.example.dj.suaramu.syairku.offline.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.FILENAME");
			// SAVE_CACHE and LOAD_CACHE fall back to the current file when no FILENAME is given.
			// With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			if (!intent.getBooleanExtra("com.example.dj.suaramu.syairku.offline.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.example.dj.suaramu.syairku.offline.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			// An empty name, or one already loading, starts nothing.
			loadFile(filename);
			// Load cache with specified name into memory
		} else if (action.equals("com.example.dj.suaramu.syairku.offline.AudioCache.action.SET_ITEM")) {
			// Nothing to be done for individual items here
		} else if (action.equals("com.example.dj.suaramu.syairku.offline.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.dj.suaramu.syairku.offline.extra.OVERWRITE", false);
			boolean autoPlayOnDownload = intent.getBooleanExtra("com.example.dj.suaramu.syairku.offline.extra.AUTOPLAY", false);
			PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.example.dj.suaramu.syairku.offline.extra.AUTOPLAY_INTENT");
			// The return value of download is not used here; failure shows only as no broadcast.
			download(key, overwrite, autoPlayOnDownload, pendingAutoplayIntent);
			// Download specified file and store it in the cache
		} else if (action.equals("com.example.dj.suaramu.syairku.offline.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.example.dj.suaramu.syairku.offline.extra.FROM_URI");
			deleteCache(key);
			// Delete file associated with the specified key from the cache
		}

		// Do not let the system re-create the service if it gets terminated
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Each broadcast method sends an AudioCache event with CATEGORY_DEFAULT through the local
	 * broadcast manager, so it reaches only receivers in this app process.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.dj.suaramu.syairku.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status travels as its enum name, so receivers can rebuild it with valueOf.
	 */
	private void broadcastStatusChanged(String filename, CacheItem.CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.example.dj.suaramu.syairku.offline.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.STATUS", status.name());
		intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.dj.suaramu.syairku.offline.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.dj.suaramu.syairku.offline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.dj.suaramu.syairku.offline.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.dj.suaramu.syairku.offline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.dj.suaramu.syairku.offline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.example.dj.suaramu.syairku.offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Puts the message in the FILE extra and sends no ERROR_MESSAGE; the two-argument form below
	 * puts the key in FILE and the text in ERROR_MESSAGE.
	 */
	private void broadcastErrorMessage(String message) {
		Intent intent = new Intent();
		intent.setAction("com.example.dj.suaramu.syairku.offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.FILE", message);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.example.dj.suaramu.syairku.offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.dj.suaramu.syairku.offline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dj.suaramu.syairku.offline.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Always saves currentCache, whatever name is given; selectCurrentFile relies on this to store
	 * the outgoing map under the old name before switching.
	 */
	private void saveCache(String filename) {
		startSaver(filename, currentCache);
	}

	/**
	 * A queued load for this same name is dropped from pendingFileName because it is now running.
	 * Unlike the saver, the loader is started with startService.
	 */
	final void loadFile(String filename) {
		if(filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.example.dj.suaramu.syairku.offline.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(loaderIntent);
			if(filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	private void addPending(String uri) {
		if(pendingUris == null) {
			pendingUris = new ArraySet<>();
		}
		pendingUris.add(uri);
	}

	/**
	 * False for a null key or while no download is pending.
	 */
	final boolean isPendingDownload(String uri) {
		return (pendingUris != null && uri != null && pendingUris.contains(uri));
	}

	// AudioCacheApi public interface methods

	@Override
	public boolean queueDownload(String uri) {
		return download(uri, false, false, null);
	}

	/**
	 * Returns true when the key is already pending, when its cached file still exists, or when a
	 * download was started. It returns false with no current map, an empty key, or no
	 * connectivity.
	 */
	@Override
	public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingAutoplayIntent) {

		// Checked first, so a repeated request neither starts a second downloader nor counts
		// twice. Example: calling download(u) twice gives true both times, with activeDownloads
		// still 1.
		if(isPendingDownload(uri)) {
			return true;
		}

		if (currentCache == null || uri == null || uri.length() <= 0) {
			return false;
		}
		// With overwrite set the cache check is skipped. An entry whose file has vanished also
		// falls through and is downloaded again.
		if (!overwrite && currentCache.isInCache(uri)) {
			String cachedPath = currentCache.getFilePath(uri);
			if (new File(cachedPath).exists()) {
				currentCache.setItemStatus(uri, CacheItem.CacheStatus.READY);
				broadcastAlreadyInCache(uri, cachedPath);
				return true;
			}
		}
		if (ConnectivityChecker.isAvailable()) {
			currentCache.setItemStatus(uri, CacheItem.CacheStatus.QUEUED);
			// Creates the cache directory if needed; the result of mkdirs is not checked.
			new File(currentCache.getCacheDirectory()).mkdirs();
			// The item gets its file name before getFilePath is read below, so TO_PATH points at
			// that name.
			final String filename = currentCache.createFileName(uri);
			currentCache.setFileName(uri, filename);
			Intent downloaderIntent = new Intent(this, FileDownloader.class);
			downloaderIntent.putExtra("com.example.dj.suaramu.syairku.offline.extra.FROM_URI", uri);
			downloaderIntent.putExtra("com.example.dj.suaramu.syairku.offline.extra.TO_PATH", currentCache.getFilePath(uri));
			downloaderIntent.putExtra("com.example.dj.suaramu.syairku.offline.extra.ACCEPT_HEADER", "audio/*");
			downloaderIntent.putExtra("com.example.dj.suaramu.syairku.offline.extra.AUTOPLAY", autoplay);
			// Tags the download with the file that is current now. FileDownloaderReceiver compares
			// this tag when results arrive, so a switch of file in between sends the result to
			// AudioCacheUpdater.
			downloaderIntent.putExtra("com.example.dj.suaramu.syairku.offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
			downloaderIntent.putExtra("com.example.dj.suaramu.syairku.offline.extra.TIMESTAMP", System.currentTimeMillis());
			if (pendingAutoplayIntent != null) {
				downloaderIntent.putExtra("com.example.dj.suaramu.syairku.offline.extra.AUTOPLAY_INTENT", pendingAutoplayIntent);
			}
			downloaderIntent.putExtra("com.example.dj.suaramu.syairku.offline.extra.OVERWRITE", overwrite);
			// Responses of type text/html are listed as unacceptable for an audio download.
			ArrayList<String> mimeTypes = new ArrayList<String>();
			mimeTypes.add("text/html");
			downloaderIntent.putStringArrayListExtra("com.example.dj.suaramu.syairku.offline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
			// The builder is shared with progress updates, so the text left by an earlier download
			// is cleared.
			NotificationCompat.Builder builder = getNotificationBuilder()
					.setContentText("");
			Notification notification = builder.build();
			// The foreground notification starts before the downloader does, and the key becomes
			// pending only after both have started.
			startForegroundNotification(notification);
			startService(downloaderIntent);
			addPending(uri);
			return true;
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items get a CANCEL request. The result comes back as a
	 * FileDownloader CANCELLED broadcast, handled in FileDownloaderReceiver.
	 */
	@Override
	public void cancelDownload(String uri) {
		if (currentCache != null && uri != null && uri.length() > 0) {
			CacheItem.CacheStatus status = currentCache.getStatus(uri);
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent downloaderIntent = new Intent("com.example.dj.suaramu.syairku.offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				downloaderIntent.putExtra("com.example.dj.suaramu.syairku.offline.extra.FROM_URI", uri);
				downloaderIntent.putExtra("com.example.dj.suaramu.syairku.offline.extra.TIMESTAMP", System.currentTimeMillis());
				downloaderIntent.putExtra("com.example.dj.suaramu.syairku.offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(downloaderIntent);
			}
		}
	}

	/**
	 * Returns true whenever the current map lists the key, even if its path is empty and nothing
	 * changes. An existing file is removed in the background, and the result is applied to the map
	 * captured here. If the file is already gone, the flag is cleared and the status set to READY
	 * at once.
	 */
	@Override
	public boolean deleteCache(final String uri) {
		if (currentCache != null && uri != null && uri.length() > 0) {
			if (currentCache.isInCache(uri)) {
				final String path = currentCache.getFilePath(uri);
				// The callback may run after onDestroy has nulled currentCache.
				final AudioCacheMap cache = currentCache;
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onComplete(boolean success) {
								if (success) {
									cache.setItemFlag(uri, false);
									cache.setItemStatus(uri, CacheItem.CacheStatus.READY);
									broadcastDeleted(uri, path);
								} else {
									broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						task.execute(path);
					} else {
						currentCache.setItemFlag(uri, false);
						currentCache.setItemStatus(uri, CacheItem.CacheStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * This and the accessors below go to currentCache. When it is null, as after onDestroy,
	 * setters do nothing and getters return an empty item, false or "".
	 */
	@Override
	public void setItemSize(String uri, int newSize) {
		if (currentCache != null) {
			currentCache.setItemSize(uri, newSize);
		}
	}

	@Override
	public void setItemSizeAndState(String uri, int newSize, CacheItem.CacheStatus state) {
		if (currentCache != null) {
			currentCache.setItemSizeAndState(uri, newSize, state);
		}
	}

	@Override
	public void setItemStatus(String uri, CacheItem.CacheStatus newStatus) {
		if (currentCache != null) {
			currentCache.setItemStatus(uri, newStatus);
		}
	}

	@Override
	public void setItemFlag(String uri, boolean flag) {
		if (currentCache != null) {
			currentCache.setItemFlag(uri, flag);
		}
	}

	@Override
	public CacheItem getCacheItem(String uri) {
		if (currentCache != null) {
			return currentCache.getItem(uri);
		}
		return CacheItem.empty();
	}

	@Override
	public boolean hasItem(String uri) {
		if (currentCache != null) {
			return currentCache.hasItem(uri);
		}
		return false;
	}

	@Override
	public boolean isInCache(String uri) {
		if (currentCache != null) {
			return currentCache.isInCache(uri);
		}
		return false;
	}

	@Override
	public String getFilePath(String uri) {
		if (currentCache != null) {
			return currentCache.getFilePath(uri);
		}
		return "";
	}

	@Override
	public String getItemName(String uri) {
		if (currentCache != null) {
			return currentCache.getItemName(uri);
		}
		return "";
	}

	@Override
	public String getCacheDirectory() {
		if (currentCache != null) {
			return currentCache.getCacheDirectory();
		}
		return "";
	}

	/**
	 * Reselecting the current file does nothing. The first selection keeps the items gathered so
	 * far by merging them into the chosen map. A real switch stores and saves the outgoing map
	 * under its old name, then selects the new file without merging.
	 */
	@Override
	public void selectCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (currentCache != null) {
				if (filename.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					selectFile(filename, true);
					return;
				}
				putCache(currentFileName, currentCache);
				saveCache(currentFileName);
			}
			selectFile(filename, false);
		}
	}

	/**
	 * Skips files flagged as not found and the current file. The load is sent with
	 * MERGE_AND_DELETE, so the loader receiver folds its items into the current map and deletes
	 * the file. loadingFileName is not set, so a preload does not block loadFile.
	 */
	@Override
	public void preloadFile(String filename) {
		if(filename.length() > 0) {
			boolean noPreload = false;
			int length = filename.length();
			if (length > 0) {
				SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
				if (prefs != null) {
					noPreload = prefs.getBoolean(PREFKEY_NOTFOUND + filename, false);
				}
			}
			if(!noPreload) {
				if (!filename.equals(currentFileName)) {
					Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
					loaderIntent.putExtra("com.example.dj.suaramu.syairku.offline.extra.FILENAME", filename);
					loaderIntent.putExtra("com.example.dj.suaramu.syairku.offline.extra.MERGE_AND_DELETE", true);
					startService(loaderIntent);
				}
			}
		}
	}
}
