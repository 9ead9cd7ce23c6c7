/*
 * Closes dialog 3 on the owner and shows a long toast built from the unable_to_get_track_info
 * string resource.
 */
package com.briralin.presley.songsapp;

import android.widget.Toast;

final class Audio502821$19
 implements Runnable
{

    Audio502821$19(Audio502821 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Removes dialog 3 and shows a message instead.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    private final Audio502821 owner;
}
