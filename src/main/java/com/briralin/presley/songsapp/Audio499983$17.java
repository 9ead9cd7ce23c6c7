/*
 * Takes the track info found for one audio item and copies it into the outer activity's track-info
 * fields. It then saves playback state, marks track info as showing, refreshes the playlist view
 * and shows dialog 2.
 */
package com.briralin.presley.songsapp;

final class Audio499983$17 implements TrackInfoListener {
	
	final Audio499983 outer;
	final AudioItem item;
	
	Audio499983$17(final Audio499983 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(3);
		outer.stopTitleBlink();
		outer.trackInfoTitle = item.title;
		// A null info still leads to the dialog, with empty strings in place of artist, album and
		// year.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast text is always cleared here.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.savePlaybackState();
		outer.showingTrackInfo = true;
		outer.refreshPlaylistView();
		outer.showDialog(2);
	}
}
