/*
 * When track info arrives, closes dialog 3 and stops the blink, then fills the owner's track-info
 * fields from the item's title and description and from the track. After that it saves the list
 * position, sets showingTrackInfo, refreshes the list and shows dialog 2.
 */
package com.briralin.presley.songsapp;

final class Audio502821$17
 implements TrackInfoListener
{
    Audio502821$17(Audio502821 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        owner.removeDialog(3);
        owner.stopBlink();

        owner.trackInfoTitle = item.title;

        // A null track leaves artist, album and year as empty strings rather than null.
        if (track != null)
        {
            owner.trackInfoArtist = track.artist;
            owner.trackInfoAlbum = track.album;
            owner.trackInfoYear = track.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // The shoutcast field is always blanked on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.saveListPosition();
        owner.showingTrackInfo = true;
        owner.refreshList();
        owner.showDialog(2);
    }

    private final Audio502821 owner;
    private final AudioItem item;
}
