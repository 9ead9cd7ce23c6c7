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
        // Removes dialog 3 and shows a message instead; the duration argument 1 is
        // Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
    private final Audio502821 owner;
}
