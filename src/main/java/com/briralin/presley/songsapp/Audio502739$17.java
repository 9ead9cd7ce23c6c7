package com.briralin.presley.songsapp;

final class Audio502739$17
	implements TrackInfoListener
{

	Audio502739$17(final Audio502739 audio502739, final AudioItem audioitem)
	{
		super();
		this$0 = audio502739;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
		this$0.removeDialog(3);
		this$0.stopBlinking();
		this$0.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blanked to empty
		// strings.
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
        // State is saved before the flag is set and the list refreshed, so the save sees the
        // previous flag value.
        this$0.savePlaybackState();
		this$0.showingTrackInfo = true;
		this$0.refreshTrackList();
		this$0.showDialog(2);
	}

	final Audio502739 this$0;
	final AudioItem item;
}
