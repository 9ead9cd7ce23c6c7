/*
 * Reads the chosen player type from the app's private preferences, falling back to STREAM when
 * none is stored.
 */
package com.briralin.presley.songsapp;

import android.content.Context;

/**
 * The user's player preferences.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences("com.briralin.presley.songsapp.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException if the stored name matches no PlayerType
		// constant.
		return PlayerType.valueOf(name);
	}
}
