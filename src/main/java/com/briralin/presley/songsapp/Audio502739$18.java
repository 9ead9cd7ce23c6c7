package com.briralin.presley.songsapp;

/**
 * Fallback used when no track info arrives: shows dialog 2 with only the item's own title and
 * description.
 */
final class Audio502739$18 implements Runnable
{
    Audio502739$18(final Audio502739 audio502739, final AudioItem audioitem)
    {
        super();
        this$0 = audio502739;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.stopBlinking();
        // Here the list is refreshed before the fields change; the listener path refreshes after
        // setting the flag.
        this$0.refreshTrackList();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.savePlaybackState();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio502739 this$0;
    final AudioItem item;
}
