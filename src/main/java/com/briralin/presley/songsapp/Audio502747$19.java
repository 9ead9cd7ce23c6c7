/*
 * Runnable that dismisses Audio502747's GET_TRACK_INFO_DLG and shows a long toast saying track
 * info could not be got, changing no track-info fields.
 */
package com.briralin.presley.songsapp;

import android.widget.Toast;

final class Audio502747$19 implements Runnable
{
    Audio502747$19(final Audio502747 audio502747)
    {
        super();
        outer = audio502747;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio502747.GET_TRACK_INFO_DLG);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio502747 outer;
}
