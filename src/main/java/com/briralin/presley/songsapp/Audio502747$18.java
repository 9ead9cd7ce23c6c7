/*
 * Runnable that shows Audio502747's track-info dialog for one AudioItem with no looked-up details:
 * after stopping the title blink it saves playlist state, then blanks artist, album, year and
 * Shoutcast text, keeps the item's title and description, refreshes the adapter and shows
 * TRACK_INFO_DLG.
 */
package com.briralin.presley.songsapp;

final class Audio502747$18 implements Runnable
{
    Audio502747$18(final Audio502747 audio502747, final AudioItem audioitem)
    {
        super();
        outer = audio502747;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio502747.GET_TRACK_INFO_DLG);
        outer.stopTitleBlink();
        outer.savePlaylistState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshAdapter();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio502747.TRACK_INFO_DLG);
    }

    final Audio502747 outer;
    final AudioItem item;
}
