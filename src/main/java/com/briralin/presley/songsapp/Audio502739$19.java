/*
 * Runnable that dismisses Audio502739's GET_TRACK_INFO_DLG and shows a long toast saying track
 * info could not be got, changing no track-info fields.
 */
package com.briralin.presley.songsapp;

import android.widget.Toast;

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
        outer.removeDialog(Audio502739.GET_TRACK_INFO_DLG);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio502739 outer;
}
