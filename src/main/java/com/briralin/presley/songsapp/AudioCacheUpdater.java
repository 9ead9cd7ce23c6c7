/*
 * Marks one cache key as downloaded and persists the change. The target map is the one
 * AudioCacheService holds for AUDIO_CACHE_FILENAME; if there is none, it is read from that file,
 * or created empty when the file does not exist. The map is then written back to the file, and
 * SAVED or ERROR is broadcast locally.
 */
package com.briralin.presley.songsapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map if there is one, else the file), and saves that file.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with any other action only leave the foreground; no broadcast is sent for them.
		if (intent == null || !"com.briralin.presley.songsapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			stopForeground(true);
			return;
		}
		String file = intent.getStringExtra("com.briralin.presley.songsapp.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.briralin.presley.songsapp.extra.KEY");
		String result;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(file);
			if (map == null) {
				try {
					map = AudioCacheLoader.read(this, file);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			// setPath must come before setStatus, which swaps the path for its final form, so a
			// PATH of song.mp3.part is stored as song.mp3.
			map.setPath(key, intent.getStringExtra("com.briralin.presley.songsapp.extra.PATH"));
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, file, map);
			result = "SAVED";
		} catch (IOException | JSONException | RuntimeException e) {
			result = "ERROR";
		}
		stopForeground(true);
		// KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back with the start extras.
		Intent broadcast = new Intent("com.briralin.presley.songsapp.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.putExtras(intent));
	}
}
