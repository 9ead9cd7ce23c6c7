package com.briralin.presley.songsapp;
// TEMP stub for compile check only
public class Audio502747 extends android.app.Activity {
	String lastHtml, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	boolean showingTrackInfo;
	void showTrackInfo(AudioItem i, ShoutcastMetadata m) {}
	void stopTitleBlink() {}
	void refreshAdapter() {}
	void savePlaylistState() {}
}
