package com.briralin.presley.songsapp;

import android.widget.Toast;

/**
 * Reports a failed track info lookup by closing dialog 3 and showing a long toast.
 */
final class Audio502739$19 implements Runnable
{
    Audio502739$19(final Audio502739 audio502739)
    {
        super();
        outer = audio502739;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio502739 outer;
}
