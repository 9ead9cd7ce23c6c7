package com.briralin.presley.songsapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * When the audio cache may be used. The application context comes from AudioCacheService.onCreate;
 * until then there is no cache storage, so nothing is allowed.
 */
public final class NetworkPolicy {

	/**
	 * Volatile: set by the cache service and read from other threads.
	 */
	static volatile Context context;

	private NetworkPolicy() {
	}

	/** Caching allowed: the cache's storage is known. */
	public static boolean allowCache() {
		return context != null;
	}

	/** Downloads allowed now: the device has a connected network. */
	public static boolean allowDownload() {
		Context c = context;
		if (c == null) return false;
		ConnectivityManager manager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity manager counts as no network.
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/** Whether the cache service may download into and delete from the cache. */
	public static boolean isAllowed() {
		return allowCache();
	}
}
