package com.briralin.presley.songsapp;

/**
 * A track's artist, album and year tags.
 */
class TrackInfo {
	/**
	 * Fields start null until set.
	 */
	String artist;
	String album;
	String year;
}
