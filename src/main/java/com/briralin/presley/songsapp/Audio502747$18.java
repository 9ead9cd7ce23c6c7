package com.briralin.presley.songsapp;

final class Audio502747$18 implements Runnable
{
    Audio502747$18(final Audio502747 audio502747, final AudioItem audioitem)
    {
        super();
        this$0 = audio502747;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.stopTitleBlink();
        // Here state is saved before any field changes, so the save sees the previous values.
        this$0.savePlaylistState();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshAdapter();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio502747 this$0;
    final AudioItem item;
}
