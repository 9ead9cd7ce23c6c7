package com.briralin.presley.songsapp;

/**
 * Holds the callback of ShoutcastInfoTask.
 */
final class ShoutcastInfo {

	/**
	 * Always gets a non-null value; a cancelled task does not call it.
	 */
	interface ResultListener {
		/** Called on the UI thread with the statistics, or ShoutcastMetadata.none() on failure. */
		void onResult(ShoutcastMetadata metadata);
	}

	private ShoutcastInfo() {
	}
}
