package com.briralin.presley.songsapp;

final class Audio502747$17
	implements TrackInfoListener
{

	Audio502747$17(final Audio502747 audio502747, final AudioItem audioitem)
	{
		super();
		this$0 = audio502747;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
		this$0.removeDialog(3);
		this$0.stopTitleBlink();
		this$0.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // The adapter refreshes before the flag is set, and state is saved after it, so the save
        // sees the new flag.
        this$0.refreshAdapter();
		this$0.showingTrackInfo = true;
        this$0.savePlaylistState();
		this$0.showDialog(2);
	}

	final Audio502747 this$0;
	final AudioItem item;
}
