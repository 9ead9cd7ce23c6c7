package com.briralin.presley.songsapp;

/**
 * The state of a playlist manager, kept in its preferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * UNKNOWN, then in-progress states, outcomes, errors and cancellations.
	 */
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	FRESH,
	STALE,
	NOT_FOUND,
	EXPANDED,
	SAVED,
	ERROR_LOADING,
	ERROR_SAVING,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
