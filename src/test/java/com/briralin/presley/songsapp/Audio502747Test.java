/*
 * Fakes media playback and serves the activity's feed from a local MediaServer on port 8089. It
 * then checks that the list fills, that the second row shows the expected title, and that tapping
 * that row sets the AudioService playing and the track title to that row's title. The server is
 * stopped in finally even if an assertion fails.
 */
package com.briralin.presley.songsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;
import media.MediaServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio502747Test {

	@Test
	public void opensWithItsTitleAndRowsAndPlaysATappedRow() throws Exception {
		// Every data source reports a 5000 ms duration with no preparation delay, so playback can
		// start without real media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// File descriptors for assets become data sources named by their offset, so the shadow
		// player can identify them.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset-fd@" + offset);
		// Its list names a feed, which the local media server serves.
		MediaServer server = new MediaServer(8089).start();
		try {
			Host.install();
			Audio502747 activity = Robolectric.buildActivity(Audio502747.class).setup().visible().get();
			AudioService service = Host.service(AudioService.class.getName());
			ListView list = activity.findViewById(R.id.recycler);
			// More than one row must appear, because the test reads and taps the row at index 1.
			assertTrue(Host.idleUntil(() -> list.getChildCount() > 1, 10000));
			assertEquals(activity.getString(R.string.Audio502747_activity_title), activity.getActionBar().getTitle().toString());
			String[] titles = activity.getResources().getStringArray(R.array.Audio502747_track_titles);
			assertEquals(titles[1], ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
			list.getChildAt(1).performClick();
			assertTrue(Host.idleUntil(service::isPlaying, 5000));
			assertEquals(titles[1], ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		} finally {
			server.stop();
		}
	}
}
