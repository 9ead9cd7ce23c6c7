/*
 * Runnable that shows Audio502739's track-info dialog for one AudioItem with no looked-up details:
 * it refreshes the list, blanks artist, album, year and Shoutcast text, keeps the item's title and
 * description, then saves state and shows TRACK_INFO_DLG.
 */
package com.briralin.presley.songsapp;

final class Audio502739$18 implements Runnable
{
    Audio502739$18(final Audio502739 audio502739, final AudioItem audioitem)
    {
        super();
        outer = audio502739;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio502739.GET_TRACK_INFO_DLG);
        outer.stopBlinking();
        outer.refreshTrackList();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.savePlaybackState();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio502739.TRACK_INFO_DLG);
    }

    final Audio502739 outer;
    final AudioItem item;
}
