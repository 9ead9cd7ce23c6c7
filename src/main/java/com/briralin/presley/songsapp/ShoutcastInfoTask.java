/*
 * In the background, derives the statistics URL from the stream URL and fetches it with 15-second
 * connect and read timeouts. The page text then goes to ShoutcastMetadata.parse. A non-200 answer,
 * or any IO or runtime failure, yields ShoutcastMetadata.none(); only failures are logged.
 * onPostExecute passes whichever result comes out to the listener.
 */
package com.briralin.presley.songsapp;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics page of a live stream's server: scheme, host and port of the stream URL
 * with the path "/7.html".
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {

	private final ShoutcastInfo.ResultListener listener;

	public ShoutcastInfoTask(ShoutcastInfo.ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(urls[0]);
			URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) stats.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Shoutcast servers answer 7.html only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return ShoutcastMetadata.none();
			}
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					page.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			// The whole body is buffered first and then decoded as UTF-8 before parsing.
			return ShoutcastMetadata.parse(page.toString("UTF-8"));
		} catch (IOException | RuntimeException e) {
			Log.w("ShoutcastInfoTask", "No statistics for " + urls[0] + ": " + e);
			return ShoutcastMetadata.none();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata metadata) {
		listener.onResult(metadata);
	}
}
