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
        outer.removeDialog(3);
        outer.stopTitleBlink();
        // Here state is saved before any field changes, so the save sees the previous values.
        outer.savePlaylistState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshAdapter();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio502747 outer;
    final AudioItem item;
}
