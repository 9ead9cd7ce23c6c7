/*
 * Saves one registered cache map to disk on the worker thread. The FILENAME extra selects both the
 * map held by AudioCacheService and the private file it is written to as a JSON array. The service
 * stays in the foreground while each intent is handled, then reports SAVED or ERROR through a
 * local broadcast that carries the start extras.
 */
package com.briralin.presley.songsapp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in private storage. */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService: it goes to the foreground at once.
		startForeground(R.id.audio_cache_saver_notification, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String file = intent.getStringExtra("com.briralin.presley.songsapp.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(file);
		// ERROR stays when no map is registered under the name, and nothing is written then.
		String result = "ERROR";
		try {
			if (map != null) {
				write(this, file, map);
				result = "SAVED";
			}
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		// The notification is removed before the broadcast, whatever the result.
		stopForeground(true);
		Intent broadcast = new Intent("com.briralin.presley.songsapp.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.putExtras(intent));
	}

	static void write(Context context, String file, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces any earlier content, so an earlier, longer save leaves no trailing
		// text.
		try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
			out.write(map.toJson().toString().getBytes("UTF-8"));
		}
	}

	/** The small notification of a cache file being written; on the channel AudioCacheService creates. */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.cache_saving))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOnlyAlertOnce(true)
				.build();
	}
}
