/*
 * Fills the outer activity's track-info fields from one item's title and description only. Artist,
 * album, year and shoutcast are emptied, then it saves playback state and shows dialog 2.
 */
package com.briralin.presley.songsapp;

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
		outer.stopTitleBlink();
		// Here the playlist view is refreshed before the fields are set.
		outer.refreshPlaylistView();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.savePlaybackState();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
