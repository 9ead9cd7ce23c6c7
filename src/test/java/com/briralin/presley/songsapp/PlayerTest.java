/*
 * Drives AudioService through the views of the Audio499983 screen and, in one test, through three
 * screens whose lists name a feed. ShadowMediaPlayer gives every source a 5000 ms track that
 * prepares at once. open builds a screen, fetches the service and idles. tap and tapRow click a
 * view and then idle, so the screen and service have reacted before the asserts. Tests read the
 * playback state, the playlist's current index and the title view. They advance the main looper to
 * let playback reach a position, hit a scheduled error or end. The repeat and shuffle indicators
 * are checked both through their toasts and through the service's default repeat mode.
 */
package com.briralin.presley.songsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import media.MediaServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player, driven from the Audio499983 screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/**
	 * Kept so a test can recreate or tear down the screen.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private AudioService service;
	/**
	 * The single MediaInfo that every source gets. A test may schedule an error on it before open.
	 */
	private MediaInfo media;

	@Before
	public void setUp() {
		// Every data source is a 5 s track that prepares at once.
		media = new MediaInfo(5000, 0);
		ShadowMediaPlayer.setMediaInfoProvider(source -> media);
		// Asset tracks play from a file descriptor; name it without reflecting into the JDK.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset-fd@" + offset);
	}

	private void open() {
		open(Audio499983.class);
	}

	private void open(Class<? extends Activity> screen) {
		Host.install();
		controller = Robolectric.buildActivity(screen).setup().visible();
		activity = controller.get();
		service = Host.service(AudioService.class.getName());
		Host.idle();
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
		Host.idle();
	}

	private void tapRow(int index) {
		// setSelection brings the row on screen. getChildAt counts from the first visible row, so
		// with row 3 first visible, index 5 is child 2.
		android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.recycler);
		list.setSelection(index);
		Host.idle();
		list.getChildAt(index - list.getFirstVisiblePosition()).performClick();
		// The result of the wait is not asserted here; callers check isPlaying themselves.
		Host.idleUntil(() -> service.isPlaying(), 2000);
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
	}

	@Test
	public void tappingARowPlaysItAndShowsPause() {
		open();
		tapRow(1);
		assertTrue(service.isPlaying());
		assertEquals(1, service.getPlaylist().currentIndex());
		assertEquals("Morning Tone Two", title());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void everyScreenPlaysATappedRow() throws IOException {
		// The screens whose lists name a feed expand it from the local media server.
		MediaServer server = null;
		try {
			server = new MediaServer(8089).start();
		} catch (BindException e) {
			// A media server already runs on this machine.
		}
		try {
			// The titles arrays line up with the screens by index.
			int[] titles = { R.array.Audio502739_track_titles, R.array.Audio502747_track_titles, R.array.Audio502821_track_titles };
			Class<?>[] screens = { Audio502739.class, Audio502747.class, Audio502821.class };
			for (int i = 0; i < screens.length; i++) {
				open(screens[i].asSubclass(Activity.class));
				// The result of this wait is not asserted. If the list never fills, tapRow and the
				// asserts below fail instead.
				Host.idleUntil(() -> service.getPlaylist() != null && service.getPlaylist().size() > 2, 10000);
				tapRow(1);
				assertTrue(screens[i].getSimpleName(), service.isPlaying());
				assertEquals(activity.getResources().getStringArray(titles[i])[1], title());
				assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
				controller.pause().stop().destroy();
			}
		} finally {
			if (server != null) {
				server.stop();
			}
		}
	}

	@Test
	public void pauseThenPlayResumes() {
		open();
		tapRow(0);
		// Advances the looper 1200 ms so the position read below is past 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		tap(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// The player object is kept to check that resuming reuses it instead of creating a new
		// one.
		Object player = service.player;
		int position = service.getPosition();
		assertTrue(position >= 1000);
		tap(R.id.play);
		assertTrue(service.isPlaying());
		assertSame(player, service.player);
		// It goes on from where it paused, not from the start.
		assertTrue(service.getPosition() >= position && service.getPosition() < position + 500);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void nextWrapsWithRepeatAllAndStaysWithRepeatOne() {
		open();
		// The index of the last row. Pressing next from there must wrap to 0.
		int last = service.getPlaylist().size() - 1;
		// The repeat mode cycles from off to one, then all, then off again, as
		// repeatIndicatorCyclesAndIsRemembered shows. Two taps from off give ALL_TRACKS.
		tap(R.id.indicator_repeat);
		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatModeDefault());
		tapRow(last);
		tap(R.id.next);
		Host.idleUntil(() -> service.isPlaying(), 2000);
		assertEquals(0, service.getPlaylist().currentIndex());
		assertEquals("Morning Tone One", title());

		// Two more taps move the mode from all to off, then to one.
		tap(R.id.indicator_repeat);
		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatModeDefault());
		tap(R.id.next);
		Host.idleUntil(() -> service.isPlaying(), 2000);
		assertEquals(0, service.getPlaylist().currentIndex());
		// When the track ends it plays again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		Host.idleUntil(() -> service.isPlaying(), 2000);
		assertEquals(0, service.getPlaylist().currentIndex());
	}

	@Test
	public void shuffleFromATappedRowPlaysEveryOtherTrackOnceThenStops() {
		open();
		tap(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		tapRow(1);
		int size = service.getPlaylist().size();
		Set<Integer> played = new HashSet<>();
		// From row 1, size - 1 presses of next are made. With 5 rows, that is 4 presses reaching
		// rows 0, 2, 3 and 4 in some order.
		for (int i = 1; i < size; i++) {
			tap(R.id.next);
			assertTrue(Host.idleUntil(() -> service.isPlaying(), 2000));
			played.add(service.getPlaylist().currentIndex());
		}
		// After row 1 is removed, size - 1 distinct rows are only possible if no row repeated and
		// row 1 never came back.
		played.remove(1);
		assertEquals(size - 1, played.size());
		// One more next after every row has played must stop playback, not start a new round.
		tap(R.id.next);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
	}

	@Test
	public void repeatIndicatorCyclesAndIsRemembered() {
		open();
		// Each tap moves to the next mode and shows its toast: current song, then all songs, then
		// off, then back to one.
		tap(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatModeDefault());

		// Recreation builds a new activity, and that activity must show the remembered mode's
		// icon.
		controller.recreate();
		activity = controller.get();
		Host.idle();
		ImageView indicator = activity.findViewById(R.id.indicator_repeat);
		// getCreatedFromResId tells which drawable resource the indicator was given.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
		// From ONE_TRACK the next tap goes to all songs, which shows the cycle resumed where it
		// was.
		tap(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatModeDefault());
	}

	@Test
	public void shareSendsTheTrackWithItsDetails() {
		open();
		AudioItem item = service.getPlaylist().itemAt(0);
		// Sets the three details that the share text puts in parentheses.
		item.album = "Dawn";
		item.artist = "The Tones";
		item.year = "1999";
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The text is "Listening to" and the title, followed by the album, artist and year,
		// comma-separated in parentheses.
		assertEquals("Listening to Morning Tone One (Dawn, The Tones, 1999)", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aMediaErrorShowsInTheTitle() {
		// Scheduled before open so it applies to the player the tap creates: error what 1, extra
		// -1004, at 1000 ms.
		media.scheduleErrorAtOffset(1000, 1, -1004);
		open();
		tapRow(0);
		// Advancing 1500 ms passes the 1000 ms error offset.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Host.idle();
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		// The title view shows the formatted error with the track title and both error codes.
		assertEquals(activity.getString(R.string.audio_error_playing, "Morning Tone One", 1, -1004), title());
	}
}
