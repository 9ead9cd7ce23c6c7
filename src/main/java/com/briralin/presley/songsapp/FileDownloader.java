/*
 * Downloads run one at a time on the IntentService worker, while a cancel request skips that
 * queue: onStartCommand records its URI in a concurrent set that the worker checks before it
 * starts and between buffer reads. Each download reports through local broadcasts named by their
 * stage: DOWNLOADING, then throttled PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR. Without
 * OVERWRITE, an existing final file ends the request as DOWNLOADED with no network call.
 */
package com.briralin.presley.songsapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over http into TO_PATH, one download at a time. A TO_PATH ending in
 * AudioCacheMap.TEMP_SUFFIX is renamed to its final path when complete; the DOWNLOADED broadcast
 * carries that final path. Every broadcast carries the start intent's extras.
 */
public class FileDownloader extends IntentService {
	private static final String EXTRA = "com.briralin.presley.songsapp.extra.";
	private static final String CANCEL = "com.briralin.presley.songsapp.FileDownloader.action.CANCEL";

	/** URIs to cancel; written on the main thread, read by the download. */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here, on the main thread, so it reaches a download that is running.
		if (intent != null && CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (uri != null) cancelled.add(uri);
		}
		// The cancel intent is still queued here, so the worker sees it after any running download
		// and reports it if no download used it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uri = intent == null ? null : intent.getStringExtra(EXTRA + "FROM_URI");
		if (uri == null) return;
		if (CANCEL.equals(intent.getAction())) {
			// A cancel no download took: nothing of it is downloading any more.
			if (cancelled.remove(uri)) send(result("CANCELLED", intent));
			return;
		}
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		File part = new File(toPath);
		File done = new File(AudioCacheMap.finalPath(toPath));
		// A cancel that arrived while this request waited in the queue ends it before any network
		// work.
		if (cancelled.remove(uri)) {
			send(result("CANCELLED", intent));
			return;
		}
		// The DOWNLOADED broadcast replaces the copied TO_PATH extra with the final file's path.
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && done.exists()) {
			send(result("DOWNLOADED", intent).putExtra(EXTRA + "TO_PATH", done.getPath()));
			return;
		}
		send(result("DOWNLOADING", intent));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			// getResponseCode sends the request; any code outside 2xx, such as 404, becomes an
			// IOException, so the catch deletes the partial file and broadcasts ERROR.
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException(getString(R.string.download_error_http, code, uri));
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared: a Content-Type of "Audio/MPEG; charset=x" is looked
			// up as "audio/mpeg", so the refused list has to hold lowercase types.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException(getString(R.string.download_error_type, type, uri));
			}
			// Is -1 when the server sends no length, and receivers get that value unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLength();
			long bytes = 0;
			long lastProgress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				int n;
				while ((n = in.read(buffer)) != -1) {
					// remove consumes the request, so a later download of the same URI is not
					// cancelled; the stream is closed before the partial file is deleted.
					if (cancelled.remove(uri)) {
						out.close();
						part.delete();
						send(result("CANCELLED", intent));
						return;
					}
					out.write(buffer, 0, n);
					bytes += n;
					// Sends PROGRESS at most once every 250 ms; lastProgress starts at 0, so the
					// first chunk always reports.
					if (System.currentTimeMillis() - lastProgress > 250) {
						lastProgress = System.currentTimeMillis();
						send(result("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
			// When TO_PATH already names the final file, the data is in place and no rename is
			// needed.
			if (!part.equals(done)) {
				// An older final file is removed before the rename; if the rename still fails, the
				// catch deletes the partial file and reports ERROR.
				done.delete();
				if (!part.renameTo(done)) throw new IOException(getString(R.string.download_error_save, done.getPath()));
			}
			send(result("DOWNLOADED", intent).putExtra(EXTRA + "TO_PATH", done.getPath())
					.putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total));
		} catch (IOException e) {
			part.delete();
			send(result("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private static Intent result(String name, Intent start) {
		Intent broadcast = new Intent("com.briralin.presley.songsapp.FileDownloader.broadcast." + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every start extra, so a receiver can match each result to its request by
		// FROM_URI.
		return broadcast.putExtras(start);
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
