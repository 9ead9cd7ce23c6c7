package com.briralin.presley.songsapp;

/**
 * Holds the callback of a live-stream item's statistics lookup.
 */
final class ItemSelector {

	interface ItemSelectionListener {
		void onMetadata(ShoutcastMetadata metadata);

		void onFailure(String url, int code);
	}

	/**
	 * Never instantiated; it only holds the listener type.
	 */
	private ItemSelector() {
	}
}
