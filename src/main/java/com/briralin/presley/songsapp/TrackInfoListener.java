package com.briralin.presley.songsapp;

/**
 * Receives a track's tags.
 */
interface TrackInfoListener {
	/**
	 * Its only method, so a lambda or method reference can implement it.
	 */
	void onTrackInfo(TrackInfo info);
}
