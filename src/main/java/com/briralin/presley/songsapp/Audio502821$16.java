/*
 * Forwards stream metadata, together with the item it was created for, to the owner's
 * showTrackInfo, and on some failures stores the failed URL in the owner's lastFailedUrl.
 */
package com.briralin.presley.songsapp;

final class Audio502821$16
 implements ItemSelector.ItemSelectionListener
{
    Audio502821$16(Audio502821 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFailure(String url, int code)
    {
        // Only codes -3 and -1 record the URL; codes 0, -2 and every unlisted value fall to
        // default and are ignored.
        switch (code)
        {
        case 0:
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            owner.lastFailedUrl = url;
            return;
        }
    }

    private final Audio502821 owner;
    private final AudioItem item;
}
