package com.briralin.presley.songsapp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tracked items of one cache file, by URL. A download goes to the item's temporary path
 * (the file name plus TEMP_SUFFIX); the downloader renames it to the final path, which the item
 * takes when its state becomes DOWNLOADED. Synchronized: the saver reads it on its own thread.
 */
public class AudioCacheMap {

	public interface MapListener {
		void onDeleteFinished(String key, String path, boolean success);
	}

	static final String TEMP_SUFFIX = ".part";

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public MapListener mapListener;
	public CacheServiceBinding.StatusListener statusListener;

	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(MapListener mapListener) {
		this.mapListener = mapListener;
	}

	/** The path a temporary path stands for once its download is complete. */
	static String finalPath(String path) {
		// For example, "x.mp3.part" becomes "x.mp3". A path without the suffix is returned
		// unchanged.
		return path.endsWith(TEMP_SUFFIX) ? path.substring(0, path.length() - TEMP_SUFFIX.length()) : path;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	private CacheItem track(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.flagged;
	}

	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.path : "";
	}

	public String getTempPath(String key) {
		// The hash keeps tracks with the same file name at different URLs apart.
		String name = key.replaceFirst("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), String.format("%08x_%s", key.hashCode(), name) + TEMP_SUFFIX).getPath();
	}

	public synchronized void setPath(String key, String path) {
		track(key).path = path;
	}

	public String getDirectory() {
		return NetworkPolicy.context != null ? new File(NetworkPolicy.context.getFilesDir(), "audio_cache").getPath() : "";
	}

	public synchronized void setFlag(String key, boolean flag) {
		track(key).flagged = flag;
	}

	public synchronized void setProgress(String key, int progress) {
		track(key).progress = progress;
	}

	public void setStatus(String key, CacheItem.CacheState status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = track(key);
			changed = item.state != status;
			item.state = status;
			// A ".part" path becomes the final path here, so callers must set the path before
			// setting DOWNLOADED.
			if (status == CacheItem.CacheState.DOWNLOADED) item.path = finalPath(item.path);
		}
		// The listener runs outside the lock and only on a real change. The field is read once, so
		// clearing it concurrently cannot cause a null call.
		CacheServiceBinding.StatusListener listener = statusListener;
		if (changed && listener != null) listener.onStatusChanged(key, status);
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/** Copies the other map's items over this one's. */
	public void mergeFrom(AudioCacheMap other) {
		// Going through JSON copies the items, and only one map's lock is held at a time.
		putAll(other.toJson());
	}

	synchronized JSONArray toJson() {
		JSONArray array = new JSONArray();
		try {
			for (CacheItem item : items.values()) {
				array.put(new JSONObject().put("key", item.key).put("state", item.state.name())
						.put("flagged", item.flagged).put("progress", item.progress).put("path", item.path));
			}
		} catch (JSONException e) {
			// This is made unchecked so callers need not declare it. The saver reports it as
			// ERROR.
			throw new IllegalStateException(e);
		}
		return array;
	}

	synchronized void putAll(JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			// A non-object entry makes o null and throws. An unknown state name throws
			// IllegalArgumentException, and a missing one gives NONE. An existing key is replaced
			// but keeps its place in iteration order.
			CacheItem item = new CacheItem(o.optString("key"));
			item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
			item.flagged = o.optBoolean("flagged");
			item.progress = o.optInt("progress");
			item.path = o.optString("path");
			items.put(item.key, item);
		}
	}
}
