/*
 * Checks the track-info dialog of four screens against a loopback HttpServer on port 8089, which
 * serves page at /7.html and FEED at /feed.xml. setUp starts the server, shows the activity and
 * waits up to 10 s for list rows. Each test then finds a row by its type in the screen's arrays,
 * selects that row's context item and reads the texts of the resulting dialog.
 */
package com.briralin.presley.songsapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info through each screen's context menu (group 6): file tags, and live-stream statistics. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {{Audio499983.class}, {Audio502739.class}, {Audio502747.class}, {Audio502821.class}});
	}

	private final Class<? extends Activity> screen;
	private Activity activity;
	private ActivityController<? extends Activity> controller;
	private HttpServer server;
	/**
	 * Body served at /7.html; null makes that path answer 404.
	 */
	private String page;

	/**
	 * A one-item feed whose enclosure points back at this server's /fed.ogg, which the handler
	 * answers with 404.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title><item><title>Fed</title>"
			+ "<enclosure url=\"http://127.0.0.1:8089/fed.ogg\" type=\"audio/ogg\" length=\"1\"/></item></channel></rss>";

	public TrackInfoTest(Class<? extends Activity> screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		// The shipped URLs name this port: the feed of the 502739 family and the live stream's statistics.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String text = path.equals("/7.html") ? page : path.equals("/feed.xml") ? FEED : null;
			byte[] body = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body, so a 404 or an empty page goes out
			// with headers only.
			exchange.sendResponseHeaders(text == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		Host.install();
		controller = Robolectric.buildActivity(screen).setup().visible();
		activity = controller.get();
		ListView list = activity.findViewById(R.id.recycler);
		// setUp fails when idleUntil returns false, so no test starts on an empty list.
		assertTrue(Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
	}

	@After
	public void tearDown() {
		// Stopping with no delay frees port 8089 for the next run's setUp, which binds it again.
		server.stop(0);
	}

	@Test
	public void assetTagsAreShown() {
		// Every file-descriptor data source maps to the key asset whatever its offset, so the tags
		// added below answer any asset file the app opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		String shown = trackInfo(indexOf("asset"));
		assertTrue(shown, shown.contains("Tagged Title"));
		// The 502739 family shows the tag title only; the others also artist, album and year.
		if (screen == Audio499983.class || screen == Audio502821.class) {
			assertTrue(shown, shown.contains("Tag Artist") && shown.contains("Tag Album") && shown.contains("1999"));
		}
	}

	@Test
	public void liveStreamShowsStationStatistics() {
		// The assertions below tie 5 and 7 to current listeners, 9 to peak, 32 to maximum and 96
		// to bitrate. They expect the status online, and take everything after the sixth comma,
		// commas included, as the song.
		page = "<html><body>5,1,9,32,7,96,Some Band - A Song, Part Two</body></html>";
		String shown = trackInfo(indexOf("stream"));
		assertTrue(shown, shown.contains(array("_track_titles")[indexOf("stream")]));
		assertTrue(shown, shown.contains("Some Band - A Song, Part Two"));
		assertTrue(shown, shown.contains(activity.getString(R.string.metadata_status_online)));
		assertTrue(shown, shown.contains(activity.getString(R.string.metadata_current_listeners, 5, 7)));
		assertTrue(shown, shown.contains(activity.getString(R.string.metadata_peak_listeners, 9)));
		assertTrue(shown, shown.contains(activity.getString(R.string.metadata_max_listeners, 32)));
		assertTrue(shown, shown.contains(activity.getString(R.string.metadata_bitrate, 96)));
	}

	@Test
	public void failedStatisticsShowTheItemOwnTitleOnly() {
		// With /7.html answering 404, the dialog must still open with the row's own title and no
		// status line.
		page = null;
		String shown = trackInfo(indexOf("stream"));
		assertTrue(shown, shown.contains(array("_track_titles")[indexOf("stream")]));
		assertFalse(shown, shown.contains(activity.getString(R.string.metadata_status_online)));
		assertFalse(shown, shown.contains(activity.getString(R.string.metadata_status_offline)));
	}

	@Test
	public void rotationDuringAnAssetLookupStillShowsTheInfo() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
		// Only the menu item is picked, with no wait, so the activity is recreated while the
		// lookup may still be running.
		pickTrackInfo(indexOf("asset"));
		// The field takes the new instance, so indexOf, array and later calls read it and not the
		// destroyed one.
		activity = controller.recreate().get();
		// The platform restores the open progress dialog (3) before the playlist is back; Robolectric's
		// dialogs are not restored, so the test shows it again at that point.
		activity.showDialog(3);
		assertTrue(Host.idleUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		}, 10000));
	}

	private void pickTrackInfo(int index) {
		// The item id carries the row index, and onContextItemSelected is called directly without
		// opening a context menu.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
	}

	/** Picks "Track info" on the row and returns the visible texts of the info dialog. */
	private String trackInfo(int index) {
		pickTrackInfo(index);
		// A ProgressDialog shown during the lookup is passed over, so the wait ends only on the
		// result dialog, or fails after 10 s.
		assertTrue(Host.idleUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		}, 10000));
		StringBuilder texts = new StringBuilder();
		collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
		return texts.toString();
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		// Every visible TextView is taken, empty ones and button labels included, one per line.
		if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/** The first row of the type, from the screen's arrays (a feed only adds rows after its own). */
	private int indexOf(String type) {
		int index = Arrays.asList(array("_track_types")).indexOf(type);
		assertTrue(type, index >= 0);
		return index;
	}

	private String[] array(String suffix) {
		// The array name is the screen's simple name plus the suffix, for example
		// Audio502739_track_types. getIdentifier gives 0 when no such array exists, and
		// getStringArray then throws Resources.NotFoundException.
		return activity.getResources().getStringArray(
				activity.getResources().getIdentifier(screen.getSimpleName() + suffix, "array", activity.getPackageName()));
	}
}
