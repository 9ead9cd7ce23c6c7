/*
 * Lists what the cache service offers per track key: queries of tracking, cache state and file
 * path, changes to an item's flag, progress and status, and downloads, deletes and cancels by URI,
 * with a listener told of status changes.
 */
package com.briralin.presley.songsapp;

import android.app.PendingIntent;

/** What a screen asks of the bound audio cache service. */
public interface CacheServiceBinding {

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}

	CacheItem getItem(String key);

	boolean isTracked(String key);

	boolean isCached(String key);

	String getFilePath(String key);

	void selectCache(String file);

	void loadAndMerge(String file);

	void setItemFlag(String key, boolean flag);

	void setItemProgress(String key, int progress);

	void setItemStatus(String key, CacheItem.CacheState status);

	boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteItem(String uri);

	boolean enqueueDownload(String uri);

	void cancelDownload(String uri);
}
