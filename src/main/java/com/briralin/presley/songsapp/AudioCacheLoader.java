/*
 * Loads one saved cache file on the worker thread. The FILENAME extra names a private file, read
 * turns its JSON array into a new AudioCacheMap, and the map is registered with AudioCacheService
 * under that name. The outcome is sent as a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
package com.briralin.presley.songsapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map of the file FILENAME from private storage and registers it with
 * AudioCacheService.putCacheMap under that name before broadcasting LOADED.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String file = intent.getStringExtra("com.briralin.presley.songsapp.extra.FILENAME");
		String result;
		try {
			AudioCacheService.putCacheMap(file, read(this, file));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			// openFileInput found no such file; this catch must stay ahead of the IOException one,
			// since FileNotFoundException is a subclass of it.
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException | RuntimeException e) {
			result = "ERROR";
		}
		// The start extras (FILENAME, MERGE_AND_DELETE) are echoed.
		Intent broadcast = new Intent("com.briralin.presley.songsapp.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.putExtras(intent));
	}

	static AudioCacheMap read(Context context, String file) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
		}
		// The whole file is buffered first because JSONArray needs the complete text; the new map
		// starts with no listeners.
		AudioCacheMap map = new AudioCacheMap(null);
		map.putAll(new JSONArray(bytes.toString("UTF-8")));
		return map;
	}
}
