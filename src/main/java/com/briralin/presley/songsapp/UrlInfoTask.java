package com.briralin.presley.songsapp;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Tags of an http file, read by URL.
 */
public class UrlInfoTask extends ItemInfo<String> {

	public UrlInfoTask(ItemInfo.ResultListener listener) {
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String url) {
		// The header-map overload reads network URLs; the one-argument form takes a file path. No
		// extra headers are sent.
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
