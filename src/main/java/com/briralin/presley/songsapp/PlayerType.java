package com.briralin.presley.songsapp;

/**
 * How the player plays a track.
 */
public enum PlayerType {
	/**
	 * The only constant, so every PlayerType value is STREAM.
	 */
	STREAM
}
