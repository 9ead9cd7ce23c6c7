package com.briralin.presley.songsapp;

/**
 * Callback for item selection on one audio item; failures only record the URL, metadata is
 * forwarded to the outer activity.
 */
final class Audio499983$16 implements ItemSelector.ItemSelectionListener {
	
	final Audio499983 outer;
	final AudioItem item;
	
	Audio499983$16(final Audio499983 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onFailure(final String url, final int type) {
		switch (type) {
			// Only failure types -3 and -1 keep the URL; other types are ignored.
			case -3:
			case -1: {
				outer.lastBadUrl = url;
				break;
			}
		}
	}
	
	@Override
	public final void onMetadata(final ShoutcastMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}
}
