/*
 * Runs an Android service that keeps a cache of downloaded audio keyed by source URI, held in an
 * AudioCacheMap named after the file it is saved to and loaded from. Clients reach it through the
 * binder or through start commands, and the actual work goes to the FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services. Their results come back as
 * local broadcasts to four inner receivers, which update the active map and announce events under
 * AudioCache broadcast actions. A download counter keeps the service in the foreground until the
 * last started download ends.
 */
package com.briralin.presley.songsapp;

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

/**
 * Every query and command is answered from the single active map in cacheMap, and onBind hands out
 * a binder wrapping this instance.
 */
public class AudioCacheService extends Service implements CacheServiceBinding {
	/**
	 * Assigned in onCreate; every event this service sends or receives passes through this
	 * app-local broadcaster, so broadcasting methods need onCreate to have run first.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Static, so registered maps outlive one service instance within the process. Created lazily
	 * by putCacheMap; a ConcurrentHashMap accepts no null keys or values, which is why putCacheMap
	 * drops empty keys and turns a null value into a removal.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Registers or unregisters the map for a cache file name: putCacheMap("a", m) stores m,
	 * putCacheMap("a", null) removes the entry, and a null or empty key changes nothing.
	 */
	public static void putCacheMap(String key, AudioCacheMap value) {
		if (key == null || key.length() == 0)
			return;
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps == null)
			return;
		if (value == null) {
			cacheMaps.remove(key);
		} else {
			cacheMaps.put(key, value);
		}
	}

	public static AudioCacheMap getCacheMap(String key) {
		if (key == null || key.length() == 0)
			return null;
		if (cacheMaps == null)
			return null;
		return cacheMaps.get(key);
	}

	/**
	 * Wall-clock milliseconds of the last map change and the last confirmed save; a change stamped
	 * at 5000 after a save stamped at 4000 makes isChangedSinceSave true until the next SAVED
	 * broadcast.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Name of the file the active map belongs to; empty means unnamed, and saves or loads that
	 * fall back to it then do nothing, because startSaver and loadCache ignore empty names.
	 */
	private String currentFile = "";
	/**
	 * When non-empty, loaded as soon as the running save finishes, fails or is cancelled, and
	 * cleared once its load starts.
	 */
	private String nextFile = "";
	/**
	 * URIs whose download is in flight; set back to null whenever it becomes empty, so every
	 * reader checks for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Makes the map registered under file the active one and records file as currentFile. With no
	 * registered map, a fresh empty map is registered and a load started; its LOADED broadcast
	 * later calls this again with copy true. With a registered map, copy true first merges the
	 * outgoing map's entries into it.
	 */
	private void switchCache(String file, boolean copy) {
		AudioCacheMap map = getCacheMap(file);
		if (map == null) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusListener;
			putCacheMap(file, cacheMap);
			loadCache(file);
		} else {
			// Listeners are re-pointed at this instance because a map taken from the static
			// registry may carry none, as onDestroy leaves it.
			map.mapListener = mapListener;
			map.statusListener = statusListener;
			if (copy && cacheMap != null && map != cacheMap) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		currentFile = file;
	}

	/**
	 * Downloads started by download() and not yet ended; decremented when a pending download
	 * completes, is cancelled or fails, and clamped at zero, where the map is saved and the
	 * foreground notification removed.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private CacheServiceBinding.StatusListener listener;

	/**
	 * Starts a save only when a change is newer than the last confirmed save; with an empty
	 * currentFile startSaver returns without saving.
	 */
	private void saveCurrent() {
		if (isChangedSinceSave()) {
			saveCache(currentFile);
		}
	}

	/**
	 * Always writes the active map whatever name is passed, so saving under another name also
	 * registers the active map under that name in startSaver.
	 */
	private void saveCache(String file) {
		startSaver(file, cacheMap);
	}

	/**
	 * Records in private preferences, under "notfound_" plus the name, that the file is gone;
	 * loadAndMerge checks this key before loading. Empty names are ignored.
	 */
	private static void saveNotFound(Context context, String file) {
		if (file == null || file.length() <= 0) return;
		SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + file, true);
				editor.apply();
			}
		}
	}

	/**
	 * Name of the file whose plain load is running; cleared by the loader receiver and whenever
	 * receivers are registered or unregistered.
	 */
	private String loadingFile;

	/**
	 * Starts the loader service for file unless the name is empty or already loading; a second
	 * call for the same name while loadingFile holds it is dropped.
	 */
	final void loadCache(String file) {
		if (file == null || file.length() == 0 || file.equals(loadingFile))
			return;
		Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
		serviceIntent.putExtra("com.briralin.presley.songsapp.extra.FILENAME", file);
		loadingFile = file;
		startService(serviceIntent);
		if(file.equals(nextFile))nextFile = "";
	}

	/**
	 * Name of the file being saved; it suppresses duplicate saves and filters saver broadcasts, so
	 * results for any other name are ignored.
	 */
	private String savingFile;

	private void startSaver(String file, AudioCacheMap cache) {
		if (file == null || file.length() == 0 || cache == null || file.equals(savingFile))
			return;
		Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
		// The saver intent carries only the file name, so the map is registered under that name
		// before the saver starts.
		putCacheMap(file, cache);
		serviceIntent.putExtra("com.briralin.presley.songsapp.extra.FILENAME", file);
		savingFile = file;
		ContextCompat.startForegroundService(this, serviceIntent);
	}

	private boolean isChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Built once and reused, so progress updates change the same notification; the channel id must
	 * match the channel created in onCreate, and onlyAlertOnce keeps repeated updates quiet.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat
					.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// download and deleteItem consult NetworkPolicy.isAllowed, which is given the application
		// context here.
		NetworkPolicy.context = getApplicationContext();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// From Android O a notification needs an existing channel, so this low-importance, silent
		// channel is created before any download can post one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The shared static AudioCacheMap.EMPTY instance is replaced with a fresh map so entries
		// are never added to it.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		// The cacheMap field initializer runs before statusListener is initialized, so the
		// listener can only be attached here.
		cacheMap.statusListener = statusListener;

		// Each of the four receivers listens only for the result actions of one worker service.
		if (downloaderReceiver == null) {

			IntentFilter filter = new IntentFilter("com.briralin.presley.songsapp.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.briralin.presley.songsapp.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.briralin.presley.songsapp.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.briralin.presley.songsapp.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.briralin.presley.songsapp.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.briralin.presley.songsapp.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.briralin.presley.songsapp.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.briralin.presley.songsapp.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// The guard name is cleared together with registering the receiver that would
				// clear it, so a stale name cannot block new saves.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.briralin.presley.songsapp.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.briralin.presley.songsapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.briralin.presley.songsapp.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.briralin.presley.songsapp.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.briralin.presley.songsapp.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.briralin.presley.songsapp.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.briralin.presley.songsapp.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}


	@Override
	public void onDestroy() {
		// Receivers are unregistered first so no worker broadcast reaches this instance after
		// cacheMap is cleared below.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before cacheMap is cleared, since startSaver ignores a null map; the saver's
		// result is not observed here because its receiver is already gone.
		saveCurrent();
		// The map may stay reachable through the static registry, so its listeners are detached to
		// stop it calling back into this destroyed instance.
		if(cacheMap != null){
			cacheMap.statusListener = null;
			cacheMap.mapListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}


	@Override
	public boolean onUnbind(Intent intent) {
		// By returning true, future rebinds will call onRebind()
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Handles commands sent with startService; START and SET_ITEM do nothing, and each other
	 * action leads to the method of the same purpose.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.briralin.presley.songsapp.AudioCache.action.START")) {
		} else if (action.equals("com.briralin.presley.songsapp.AudioCache.action.SAVE_CACHE")) {
			String file = intent.getStringExtra("com.briralin.presley.songsapp.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current name; if both are empty the
			// save is dropped in startSaver.
			if ((file == null || file.length() == 0) &&
					currentFile != null && currentFile.length() > 0)
				file = currentFile;
			// With ONLY_IF_CHANGED the save happens only when isChangedSinceSave is true, as in
			// saveCurrent but for the chosen name.
			if (intent.getBooleanExtra("com.briralin.presley.songsapp.extra.ONLY_IF_CHANGED", false)) {
				if (isChangedSinceSave()) saveCache(file);
			} else {
				saveCache(file);
			}
		} else if (action.equals("com.briralin.presley.songsapp.AudioCache.action.LOAD_CACHE")) {
			String file = intent.getStringExtra("com.briralin.presley.songsapp.extra.FILENAME");
			if ((file == null || file.length() == 0) &&
					currentFile != null && currentFile.length() > 0)
				file = currentFile;
			loadCache(file);
		} else if (action.equals("com.briralin.presley.songsapp.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.briralin.presley.songsapp.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.briralin.presley.songsapp.extra.FROM_URI"),
					intent.getBooleanExtra("com.briralin.presley.songsapp.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.briralin.presley.songsapp.extra.AUTOPLAY", false),
					(PendingIntent) intent.getParcelableExtra("com.briralin.presley.songsapp.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.briralin.presley.songsapp.AudioCache.action.DELETE")) {
			String file = intent.getStringExtra("com.briralin.presley.songsapp.extra.FROM_URI");
			deleteItem(file);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Turns delete results reported by the active map into a DELETED broadcast or an ERROR
	 * broadcast tied to the key.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public final void onDeleteFinished(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * This initializer passes mapListener, which is declared above and so already set; moving this
	 * field above it would pass null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Each status change reported by the map stamps lastChangeTime, so the next saveCurrent writes
	 * the map, then is broadcast and forwarded to the listener field.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatus(key, status);
			if (listener != null) listener.onStatusChanged(key, status);
		}
	};

	/**
	 * Each query delegates to the active map and falls back to an empty item, false or an empty
	 * path once onDestroy has cleared cacheMap.
	 */
	@Override
	public final CacheItem getItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	@Override
	public final boolean isTracked(String key) {
		if (cacheMap != null) {
			return cacheMap.isTracked(key);
		}
		return false;
	}

	@Override
	public final boolean isCached(String key) {
		if (cacheMap != null) {
			return cacheMap.isCached(key);
		}
		return false;
	}

	@Override
	public final String getFilePath(String key) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(key);
		}
		return "";
	}

	/**
	 * Switches the active map to file; asking for the current file does nothing. A named current
	 * map is registered and saved, then the switch happens without merging. An unnamed current map
	 * has its entries merged into the target's registered map. With no active map the switch
	 * happens without merging.
	 */
	@Override
	public final void selectCache(String file) {
		if (file.length() <= 0) return;
		if (cacheMap != null) {
			if (file.equals(currentFile)) return;
			if (currentFile != null && currentFile.length() > 0) {
				putCacheMap(currentFile, cacheMap);
				saveCache(currentFile);
			} else {
				switchCache(file, true);
				return;
			}
		}
		switchCache(file, false);
	}

	/**
	 * Folds the cache stored in another file into the active map through the loader with
	 * MERGE_AND_DELETE, handled in AudioCacheLoaderReceiver. It does not set loadingFile, so
	 * repeated calls each start the loader.
	 */
	@Override
	public final void loadAndMerge(String file) {
		if (file.length() <= 0) return;
		// Files once marked as missing are not loaded again
		boolean notfound = false;
		if(file.length() > 0) {
			SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
			if (prefs != null) {
				notfound = prefs.getBoolean("notfound_" + file, false);
			}
		}
		if (notfound) return;
		if (file.equals(currentFile)) return;
		Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
		serviceIntent.putExtra("com.briralin.presley.songsapp.extra.FILENAME", file);
		serviceIntent.putExtra("com.briralin.presley.songsapp.extra.MERGE_AND_DELETE", true);
		startService(serviceIntent);
	}

	@Override
	public final void setItemFlag(String key, boolean flag) {
		if (cacheMap != null) {
			cacheMap.setFlag(key, flag);
		}
	}

	@Override
	public final void setItemProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	@Override
	public final void setItemStatus(String key, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	final boolean isPendingDownload(String uri) {
		return pendingDownloads != null &&
				uri != null && pendingDownloads.contains(uri);
	}

	/**
	 * ArraySet ignores duplicates, so adding a URI twice, as download and the DOWNLOADING
	 * broadcast both do, keeps one entry.
	 */
	private void addPendingDownload(String uri) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(uri);
	}

	/**
	 * Returns true when the URI is already in flight, already cached on disk, or a new download
	 * was started; false for a null map, an empty URI, or when NetworkPolicy disallows network
	 * use.
	 */
	@Override
	public final boolean download(
			String uri,
			boolean overwrite,
			boolean autoplay,
			PendingIntent autoplayIntent) {

		// A URI already in flight counts as accepted without starting or counting a second
		// download.
		if(isPendingDownload(uri)) return true;

		if (cacheMap == null ||
				uri == null || uri.length() <= 0) return false;
		// Without overwrite, a cached item whose file still exists is marked READY and announced
		// as ALREADY_IN_CACHE instead of fetched again; a cached item whose file is gone falls
		// through and is downloaded.
		if (!overwrite) {
			if (cacheMap.isCached(uri)) {
				String path = cacheMap.getFilePath(uri);
				if (new File(path).exists()) {
					cacheMap.setStatus(uri, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.briralin.presley.songsapp.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.briralin.presley.songsapp.extra.FROM_URI", uri);
					intent.putExtra("com.briralin.presley.songsapp.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
		}

		if (!NetworkPolicy.isAllowed()) return false;

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		// Only a download that is started is counted and enters the foreground.
		++activeDownloads;
		// Repeated calls with the same notification id keep one foreground notification however
		// many downloads run.
		startForeground(R.id.audio_download_notification, notification);

		cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
		// The cache directory is created before the downloader writes, and the item's path is
		// pointed at a temporary file for this URI.
		new File(cacheMap.getDirectory()).mkdirs();
		String partial = cacheMap.getTempPath(uri);
		cacheMap.setPath(uri, partial);
		Intent downloader = new Intent(this, FileDownloader.class);
		downloader.putExtra("com.briralin.presley.songsapp.extra.FROM_URI", uri);
		downloader.putExtra("com.briralin.presley.songsapp.extra.TO_PATH", cacheMap.getFilePath(uri));
		downloader.putExtra("com.briralin.presley.songsapp.extra.ACCEPT_HEADER", "audio/*");
		downloader.putExtra("com.briralin.presley.songsapp.extra.AUTOPLAY", autoplay);
		// The download is tagged with the cache file active now; the receivers compare this tag
		// with currentFile to tell whether the active cache has changed since.
		downloader.putExtra("com.briralin.presley.songsapp.extra.AUDIO_CACHE_FILENAME", currentFile);
		downloader.putExtra("com.briralin.presley.songsapp.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			downloader.putExtra("com.briralin.presley.songsapp.extra.AUTOPLAY_INTENT", autoplayIntent);
		// The caller's overwrite flag only decides whether the cached check above is skipped; the
		// downloader always gets false.
		downloader.putExtra("com.briralin.presley.songsapp.extra.OVERWRITE", false);
		ArrayList<String> mimes = new ArrayList<>();
		mimes.add("text/html");
		downloader.putStringArrayListExtra("com.briralin.presley.songsapp.extra.UNACCEPTABLE_MIME_TYPES", mimes);
		startService(downloader);
		// Marked pending only after the downloader has been started, so an early return above
		// never leaves a URI pending.
		addPendingDownload(uri);
		return true;
	}

	@Override
	public final boolean deleteItem(final String uri) {
		if (cacheMap != null &&
				uri != null && uri.length() > 0) {
			if (NetworkPolicy.isAllowed()) {
				if (cacheMap.isCached(uri)) {
					final String path = cacheMap.getFilePath(uri);
					if (path != null && path.length() > 0) {
						if (new File(path).exists()) {
							// Deletion runs in FileDeleteTask, so true means it was started; the
							// outcome arrives later as a DELETED broadcast with the item reset, or
							// as an ERROR for the key.
							new FileDeleteTask(new FileDeleteTask.Callback() {
								@Override
								public final void onDeleteResult(boolean result) {
									if (result) {
										cacheMap.setFlag(uri, false);
										cacheMap.setStatus(uri, CacheItem.CacheState.READY);
										broadcastDeleted(uri, path);
									} else {
										broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(new String[]{path});
							return true;
						} else {
							cacheMap.setFlag(uri, false);
							cacheMap.setStatus(uri, CacheItem.CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public final boolean enqueueDownload(String uri) {
		return download(uri, false, false, null);
	}

	@Override
	public final void cancelDownload(String uri) {
		if (cacheMap != null &&
				uri != null && uri.length() > 0) {
			CacheItem.CacheState status = cacheMap.getStatus(uri);
			if (status == CacheItem.CacheState.QUEUED ||
					status == CacheItem.CacheState.DOWNLOADING) {
				Intent downloader = new Intent("com.briralin.presley.songsapp.FileDownloader.action.CANCEL",
						null, getApplicationContext(), FileDownloader.class);
				downloader.putExtra("com.briralin.presley.songsapp.extra.FROM_URI", uri);
				downloader.putExtra("com.briralin.presley.songsapp.extra.TIMESTAMP", System.currentTimeMillis());
				downloader.putExtra("com.briralin.presley.songsapp.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(downloader);
			}
		}
	}

	/**
	 * Applies FileDownloader results to the active map. Results tagged with another cache file are
	 * still applied when the active map tracks the URI, and completed ones are also handed to
	 * AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			String audioCacheFile = intent.getStringExtra("com.briralin.presley.songsapp.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was started for the file that is still current; a null
			// tag never matches.
			boolean audioCacheCurrent = audioCacheFile != null && audioCacheFile.equals(currentFile);
			if ("com.briralin.presley.songsapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.briralin.presley.songsapp.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// A download from another cache file that the active map does not track is
					// ignored here.
					if (!audioCacheCurrent) {
						if (!cacheMap.isTracked(uri)) {
							return;
						}
					}
					String path = intent.getStringExtra("com.briralin.presley.songsapp.extra.TO_PATH");
					cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
					// Marking the URI pending lets its later result release a slot even when the
					// download did not start through download() on this instance; the counter's
					// clamp at zero absorbs that extra release.
					addPendingDownload(uri);
					Intent broadcast = new Intent();
					broadcast.setAction("com.briralin.presley.songsapp.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.briralin.presley.songsapp.extra.FROM_URI", uri);
					broadcast.putExtra("com.briralin.presley.songsapp.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			if ("com.briralin.presley.songsapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.briralin.presley.songsapp.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (audioCacheCurrent || cacheMap.isTracked(uri)) {
						String resultPath = intent.getStringExtra("com.briralin.presley.songsapp.extra.TO_PATH");
						cacheMap.setFlag(uri, true);
						cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

						// Another cache file's download autoplays from the updater's SAVED broadcast.
						if (audioCacheCurrent && intent.getBooleanExtra("com.briralin.presley.songsapp.extra.AUTOPLAY", false)) {
							PendingIntent onCompleteIntent = intent.getParcelableExtra("com.briralin.presley.songsapp.extra.AUTOPLAY_INTENT");
							if (onCompleteIntent != null) {
								// A PendingIntent cancelled in the meantime is ignored and the
								// rest of the handling still runs.
								try {
									onCompleteIntent.send();
								} catch (PendingIntent.CanceledException e) {

								}
							}
						}
						boolean isPending = audioCacheCurrent || isPendingDownload(uri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(uri, resultPath);
						// Example: with two downloads running activeDownloads is 2; this one
						// brings it to 1 and the notification stays; the next brings it to 0, the
						// map is saved if changed and the notification removed.
						if (isPending) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
					if (!audioCacheCurrent) {
						// Downloads for another cache file are recorded by the updater service
						String resultPath = intent.getStringExtra("com.briralin.presley.songsapp.extra.TO_PATH");
						if (audioCacheFile == null || audioCacheFile.length() == 0) return;
						if (uri == null || uri.length() == 0) return;
						if (resultPath == null || resultPath.length() == 0) return;
						Intent updaterIntent = new Intent("com.briralin.presley.songsapp.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(), AudioCacheUpdater.class);
						// Every extra of the downloader broadcast is copied, including AUTOPLAY
						// and AUTOPLAY_INTENT, then the three fields the updater needs are set
						// explicitly.
						if (intent != null) updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra("com.briralin.presley.songsapp.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
						updaterIntent.putExtra("com.briralin.presley.songsapp.extra.KEY", uri);
						updaterIntent.putExtra("com.briralin.presley.songsapp.extra.PATH", resultPath);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			}
			// Progress only refreshes the foreground notification; nothing in the map changes.
			if ("com.briralin.presley.songsapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.briralin.presley.songsapp.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (audioCacheCurrent || cacheMap.isTracked(uri)) {
						long progressBytes = intent.getLongExtra("com.briralin.presley.songsapp.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.briralin.presley.songsapp.extra.TOTAL_BYTES", 0);
						String resultPath = intent.getStringExtra("com.briralin.presley.songsapp.extra.TO_PATH");
						String displayName = "";
						if (resultPath != null) {
							// The display name is the last path segment, split on a slash or else
							// a backslash: "/cache/a/song.mp3" shows "song.mp3", and a path with
							// neither is shown whole.
							int pos = resultPath.lastIndexOf('/');
							if (pos < 0) pos = resultPath.lastIndexOf('\\');
							displayName = (pos >= 0 ? resultPath.substring(pos + 1) : resultPath);
						}
						Notification notification = getNotificationBuilder()
								.setContentText(displayName)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.briralin.presley.songsapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.briralin.presley.songsapp.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (audioCacheCurrent || cacheMap.isTracked(uri)) {
						cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
					}
					// Cancelled and failed downloads release their slot the same way a completed
					// one does, also when the current map does not track them, so the foreground
					// notification still stops after the last one.
					if (audioCacheCurrent || isPendingDownload(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.briralin.presley.songsapp.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.briralin.presley.songsapp.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (audioCacheCurrent || cacheMap.isTracked(uri)) {
						cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.briralin.presley.songsapp.extra.ERROR_MESSAGE");
						// A downloader error message is passed on; without one a generic ERROR is
						// sent instead.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.briralin.presley.songsapp.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.briralin.presley.songsapp.extra.ERROR_MESSAGE", errorMessage);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							broadcastError();
						}
					}
					if (audioCacheCurrent || isPendingDownload(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts to AudioCacheSaver results for the file in savingFile only. Each outcome clears
	 * savingFile so the next save may start, then loads nextFile if one is waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.briralin.presley.songsapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.briralin.presley.songsapp.extra.FILENAME");
				if (filename == null || !filename.equals(savingFile)) return;
				// Only a confirmed save moves lastSaveTime, so a cancelled or failed save leaves
				// the map counted as changed.
				lastSaveTime = System.currentTimeMillis();
				Intent broadcast = new Intent();
				broadcast.setAction("com.briralin.presley.songsapp.AudioCache.broadcast.SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.briralin.presley.songsapp.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				savingFile = "";
				if(nextFile != null && nextFile.length() > 0){
					loadCache(nextFile);
					nextFile = "";
				}
			}
			if ("com.briralin.presley.songsapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.briralin.presley.songsapp.extra.FILENAME");
				if (filename == null || !filename.equals(savingFile)) return;
				broadcastCancelled(filename);
				savingFile = "";
				if(nextFile != null && nextFile.length() > 0){
					loadCache(nextFile);
					nextFile = "";
				}
			}
			if ("com.briralin.presley.songsapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.briralin.presley.songsapp.extra.FILENAME");
				if (filename == null || !filename.equals(savingFile)) return;
				broadcastError();
				savingFile = "";
				if(nextFile != null && nextFile.length() > 0){
					loadCache(nextFile);
					nextFile = "";
				}
			}
		}
	}

	/**
	 * Reacts to AudioCacheLoader results; broadcasts flagged MERGE_AND_DELETE answer loadAndMerge,
	 * the others answer loadCache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.briralin.presley.songsapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.briralin.presley.songsapp.extra.FILENAME");
				if (filename == null || filename.length() <= 0) return;
				boolean mergeAndDelete = intent.getBooleanExtra("com.briralin.presley.songsapp.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// A merge result for the current file is ignored, and so is one whose file has
					// no registered map.
					if (filename.length() > 0 && !filename.equals(currentFile)) {
						AudioCacheMap map = getCacheMap(filename);
						if (map != null) {
							if (map != null) {
								map.mapListener = mapListener;
								map.statusListener = statusListener;
								if (map != cacheMap && cacheMap != null) {
									// The active map's entries go into the loaded map, which then
									// becomes the active map.
									map.mergeFrom(cacheMap);
								}
								cacheMap = map;
								// Example: with currentFile "songs" merging "old", the map loaded
								// from "old" absorbs the songs entries and is registered as
								// "songs", while "old" is unregistered below.
								putCacheMap(currentFile, cacheMap);
							}
							// The merged file is removed and marked so it is not merged again
							File prev = getFileStreamPath(filename);
							// getFileStreamPath resolves the name inside the app's private files
							// directory; the delete result is not used.
							final String prevPath = prev.getAbsolutePath();
							if (prev.exists()) {
								new FileDeleteTask(new FileDeleteTask.Callback() {
									@Override
									public final void onDeleteResult(boolean result) {
									}
								}).execute(new String[]{prevPath});
							}
							saveNotFound(AudioCacheService.this, filename);
							if (filename.length() > 0) {
								if(cacheMaps != null) cacheMaps.remove(filename);
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
				} else {
					// A plain load is applied only while its file is still current; switchCache
					// with copy true merges entries gathered since the switch into the loaded map.
					if (filename.equals(currentFile)) {
						switchCache(filename, true);
						if(filename.equals(nextFile))nextFile = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			}
			if ("com.briralin.presley.songsapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.briralin.presley.songsapp.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			if ("com.briralin.presley.songsapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.briralin.presley.songsapp.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.briralin.presley.songsapp.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// A merge source that does not exist is flagged so loadAndMerge skips it from
					// now on.
					saveNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
			if ("com.briralin.presley.songsapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.briralin.presley.songsapp.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.briralin.presley.songsapp.extra.MERGE_AND_DELETE", false);
				// A failed merge load is dropped without a broadcast, and this branch sets no
				// not-found flag.
				if(mergeAndDelete) {

					return;
				}
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads finished under another cache file. Each
	 * releases the slot only if the URI is still pending, because the DOWNLOADED handler already
	 * released it when the active map tracked the URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.briralin.presley.songsapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.briralin.presley.songsapp.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String pathTo = intent.getStringExtra("com.briralin.presley.songsapp.extra.PATH");
					if (intent.getBooleanExtra("com.briralin.presley.songsapp.extra.AUTOPLAY", false)) {
						PendingIntent onCompleteIntent = intent.getParcelableExtra("com.briralin.presley.songsapp.extra.AUTOPLAY_INTENT");
						if (onCompleteIntent != null) {
							try {
								onCompleteIntent.send();
							} catch (PendingIntent.CanceledException e) {

							}
						}
					}
					if (isPendingDownload(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(uri, pathTo);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(uri, pathTo);
					}
				}
			} else if ("com.briralin.presley.songsapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.briralin.presley.songsapp.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPendingDownload(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			} else if ("com.briralin.presley.songsapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.briralin.presley.songsapp.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPendingDownload(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	final void broadcastStatus(String key, CacheItem.CacheState status) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.briralin.presley.songsapp.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.briralin.presley.songsapp.extra.STATUS", status.name());
		broadcast.putExtra("com.briralin.presley.songsapp.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Generic error with an empty FILE extra and no message, used when no item or text is known.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.briralin.presley.songsapp.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.briralin.presley.songsapp.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastErrorFor(String key, String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.briralin.presley.songsapp.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.briralin.presley.songsapp.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("com.briralin.presley.songsapp.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.briralin.presley.songsapp.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.briralin.presley.songsapp.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * TO_PATH may be null when the originating broadcast lacked a path.
	 */
	final void broadcastDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.briralin.presley.songsapp.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.briralin.presley.songsapp.extra.FROM_URI", uri);
		intent.putExtra("com.briralin.presley.songsapp.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.briralin.presley.songsapp.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.briralin.presley.songsapp.extra.FROM_URI", uri);
		intent.putExtra("com.briralin.presley.songsapp.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.briralin.presley.songsapp.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.briralin.presley.songsapp.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
}
