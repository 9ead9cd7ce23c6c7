package com.briralin.presley.songsapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Tags of a bundled asset, read from its AssetFileDescriptor, which is closed afterwards.
 */
public class AssetInfoTask extends ItemInfo<AssetFileDescriptor> {

	public AssetInfoTask(ItemInfo.ResultListener listener) {
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			try {
				afd.close();
			} catch (IOException e) {
				// Already read.
			}
		}
	}
}
