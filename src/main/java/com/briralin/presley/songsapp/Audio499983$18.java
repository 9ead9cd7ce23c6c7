package com.briralin.presley.songsapp;

/**
 * Shows dialog 2 with only the item's title and description, all looked-up fields cleared.
 */
final class Audio499983$18 implements Runnable {
	
	final Audio499983 outer;
	final AudioItem item;
	
	Audio499983$18(final Audio499983 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio499983.access$5300(outer);
		Audio499983.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio499983.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
