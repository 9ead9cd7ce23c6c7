package com.briralin.presley.songsapp;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of one track with MediaMetadataRetriever and hands them to the listener on the UI
 * thread. A file whose tags cannot be read gives an ItemMetadata with no values.
 */
abstract class ItemInfo<P> extends TrackInfoTask<P, ItemMetadata> {

	interface ResultListener {
		void onResult(ItemMetadata metadata);
	}

	private final ResultListener listener;

	ItemInfo(ResultListener listener) {
		this.listener = listener;
	}

	abstract void setDataSource(MediaMetadataRetriever retriever, P source);

	@Override
	protected ItemMetadata doInBackground(P... sources) {
		ItemMetadata metadata = new ItemMetadata();
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first source is read.
			setDataSource(retriever, sources[0]);
			metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		} catch (RuntimeException e) {
			Log.w("ItemInfo", "Cannot read tags: " + e);
		} finally {
			try {
				// Both exception types are caught; release may declare IOException.
				retriever.release();
			} catch (IOException | RuntimeException e) {
				// Nothing left to free.
			}
		}
		return metadata;
	}

	@Override
	protected void onPostExecute(ItemMetadata metadata) {
		// Runs on the UI thread; the listener must not be null.
		listener.onResult(metadata);
	}
}
