/*
 * Handles a track-info result for one AudioItem by filling Audio502747's trackInfo fields from the
 * item and the result, then refreshing the adapter, setting showingTrackInfo, saving playlist
 * state and showing TRACK_INFO_DLG.
 */
package com.briralin.presley.songsapp;

final class Audio502747$17
	implements TrackInfoListener
{

	Audio502747$17(final Audio502747 audio502747, final AudioItem audioitem)
	{
		super();
		outer = audio502747;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo)
	{
		outer.removeDialog(Audio502747.GET_TRACK_INFO_DLG);
		outer.stopTitleBlink();
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, but with blank artist, album and year rather than
		// values left over from an earlier track.
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshAdapter();
		outer.showingTrackInfo = true;
        outer.savePlaylistState();
		outer.showDialog(Audio502747.TRACK_INFO_DLG);
	}

	final Audio502747 outer;
	final AudioItem item;
}
