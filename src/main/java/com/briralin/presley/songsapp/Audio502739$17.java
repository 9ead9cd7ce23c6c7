/*
 * Handles a track-info result for one AudioItem by filling Audio502739's trackInfo fields from the
 * item and the result, then saving state, refreshing the list and showing TRACK_INFO_DLG.
 */
package com.briralin.presley.songsapp;

final class Audio502739$17
	implements TrackInfoListener
{

	Audio502739$17(final Audio502739 audio502739, final AudioItem audioitem)
	{
		super();
		outer = audio502739;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo)
	{
		outer.removeDialog(Audio502739.GET_TRACK_INFO_DLG);
		outer.stopBlinking();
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
        outer.savePlaybackState();
		outer.showingTrackInfo = true;
		outer.refreshTrackList();
		outer.showDialog(Audio502739.TRACK_INFO_DLG);
	}

	final Audio502739 outer;
	final AudioItem item;
}
