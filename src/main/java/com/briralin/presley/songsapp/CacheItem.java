package com.briralin.presley.songsapp;

/** One tracked track of an AudioCacheMap. */
public class CacheItem {

	public enum CacheState {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR}

	/** The map key: the track's URL. */
	public String key;
	public CacheState state = CacheState.NONE;
	/** Set while the downloaded file is kept in the cache. */
	public boolean flagged;
	/** Saved playback position. */
	public int progress;
	/** The file path: the partial file while downloading, the cached file after. */
	public String path = "";

	public CacheItem(String key) {
		this.key = key;
	}

	/**
	 * A placeholder: empty key, state NONE, empty path, progress 0, not flagged.
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}
}
