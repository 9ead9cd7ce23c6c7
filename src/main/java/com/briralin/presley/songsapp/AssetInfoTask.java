/*
 * Points a MediaMetadataRetriever at the asset's byte range (descriptor, start offset, length), so
 * ItemInfo can read that asset's tags and report them to the listener.
 */
package com.briralin.presley.songsapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Tags of a bundled asset, read from its AssetFileDescriptor.
 */
public class AssetInfoTask extends ItemInfo<AssetFileDescriptor> {

	public AssetInfoTask(ItemInfo.ResultListener listener) {
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
		retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	}
}
