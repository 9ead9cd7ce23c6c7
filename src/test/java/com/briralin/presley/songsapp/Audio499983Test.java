/*
 * Starts the activity under Robolectric after Host.install() and lets Host.idle() run pending
 * work. It then checks the action bar title, that the six player controls are visible, that a
 * track title view exists, and the colour of the controls panel's background.
 */
package com.briralin.presley.songsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio499983Test {

	@Test
	public void opensWithItsTitleAndPlayerControls() {
		// Called before the activity is built, so it is in place during the activity's setup.
		Host.install();
		Audio499983 activity = Robolectric.buildActivity(Audio499983.class).setup().visible().get();
		Host.idle();
		assertEquals(activity.getString(R.string.Audio499983_activity_title), activity.getActionBar().getTitle().toString());
		for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		assertNotNull(activity.findViewById(R.id.track_title));
		// The toolbar swatch, the theme's colour, is handed on to the controls' panel.
		assertEquals(activity.getColor(R.color.primary_dark), ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
	}
}
