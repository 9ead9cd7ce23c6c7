/*
 * Performs the same track-info fill-in as the listener but without a track: it closes dialog 3 and
 * stops the blink, keeps only the item's title and description, and blanks artist, album, year and
 * shoutcast.
 */
package com.briralin.presley.songsapp;

final class Audio502821$18
 implements Runnable
{
    Audio502821$18(Audio502821 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopBlink();
        // Refreshes the list before the fields are set, unlike the listener version, which
        // refreshes it after.
        owner.refreshList();

        owner.trackInfoTitle = item.title;

        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The list position is saved and showingTrackInfo is set before dialog 2 opens.
        owner.saveListPosition();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    private final Audio502821 owner;
    private final AudioItem item;
}
