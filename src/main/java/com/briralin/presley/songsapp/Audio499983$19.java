/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.briralin.presley.songsapp;

import android.widget.Toast;

final class Audio499983$19 implements Runnable {
	
	final Audio499983 outer;
	
	Audio499983$19(final Audio499983 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
