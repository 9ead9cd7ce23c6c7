/*
 * Checks the playlist managers. For Audio499983 it covers saving and loading the playlist file,
 * the age limit and a missing file. It also covers expanding an RSS feed for Audio502739, handing
 * an expanded playlist to AudioService, and an interrupted load for all four managers. setUp
 * records the matching manager broadcasts in received. send clears that list, starts a manager
 * action with FILENAME and MAX_AGE_MILLISECS extras, and returns the action of the first broadcast
 * that arrives. Status is read through getStatus and, in the last test, straight from the
 * manager's SharedPreferences under STATUS. The feed test serves RSS from a loopback server on
 * port 8089, the host and port its enclosure urls name.
 */
package com.briralin.presley.songsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * The file the Audio499983 manager saves to and loads from.
	 */
	private static final String FILE = "Audio499983_playlist.json";
	/**
	 * The Audio499983 manager's action and broadcast names are built from this prefix.
	 */
	private static final String PREFIX = "com.briralin.presley.songsapp.Audio499983.PlaylistManager.";
	/**
	 * The extra names share this prefix for all four managers used here.
	 */
	private static final String EXTRA = "com.briralin.presley.songsapp.PlaylistManager.extra.";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is passed to LOAD as the
	 * maximum age.
	 */
	private static final long DAY = 86400000L;
	private static final String SAVED_502739 = "com.briralin.presley.songsapp.Audio502739.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String LOADED_502739 = "com.briralin.presley.songsapp.Audio502739.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Every broadcast the filter matches. send clears the list first.
	 */
	private final List<Intent> received = new ArrayList<>();
	private Application app;

	@Before
	public void setUp() {
		Host.install();
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// All four Audio499983 broadcasts are registered, but only SAVED and LOADED for
		// Audio502739.
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + b);
		}
		filter.addAction(SAVED_502739);
		filter.addAction(LOADED_502739);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@Test
	public void screenShowsItsRowsFromTheArrays() {
		Audio499983 activity = Robolectric.buildActivity(Audio499983.class).setup().visible().get();
		Host.idle();
		ListView list = activity.findViewById(R.id.recycler);
		String[] titles = activity.getResources().getStringArray(R.array.Audio499983_track_titles);
		assertEquals(titles.length, list.getAdapter().getCount());
		assertTrue(list.getChildCount() > 0);
		// Only the laid-out children are compared, each offset by the first visible position,
		// since rows off screen have no view.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.row_title);
			assertEquals(titles[list.getFirstVisiblePosition() + i], title.getText().toString());
		}
	}

	@Test
	public void savedPlaylistIsLoadedBackEqual() {
		Playlist saved = save();
		// Dropping the in-memory playlist means the loaded one can only come from the file.
		Audio499983_PlaylistManager.setCurrentPlaylist(null);
		String broadcast = load(DAY);
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcast);
		assertEquals(PlaylistStatus.FRESH, Audio499983_PlaylistManager.getStatus(app));
		Playlist loaded = Audio499983_PlaylistManager.getCurrentPlaylist();
		// The loaded playlist must be a different object whose content, folder, current index,
		// repeat mode and row fields all match.
		assertNotSame(saved, loaded);
		assertTrue(loaded.isSameContent(saved) && loaded.matches(saved));
		// Here the folder equals the part of the name before the slash.
		assertEquals("Audio499983", loaded.folder);
		assertEquals(2, loaded.currentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		for (int i = 0; i < saved.size(); i++) {
			assertEquals(saved.itemAt(i).title, loaded.itemAt(i).title);
			assertEquals(saved.itemAt(i).description, loaded.itemAt(i).description);
			assertEquals(saved.itemAt(i).type, loaded.itemAt(i).type);
		}
	}

	@Test
	public void playlistOlderThanTheMaxAgeIsNotLoaded() throws Exception {
		save();
		JSONObject json;
		try (InputStream in = app.openFileInput(FILE)) {
			json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// Sets savedTimeMillis to two days ago, so a load with a one-day maximum age must refuse
		// the file as stale.
		json.put("savedTimeMillis", System.currentTimeMillis() - 2 * DAY);
		// Mode 0 is MODE_PRIVATE, which replaces the file's contents.
		try (OutputStream out = app.openFileOutput(FILE, 0)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", load(DAY));
		assertEquals(PlaylistStatus.STALE, Audio499983_PlaylistManager.getStatus(app));
	}

	@Test
	public void missingFileGivesPlaylistNotLoaded() {
		app.deleteFile(FILE);
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", load(DAY));
		// The first broadcast gives the reason in its STATUS extra: NOT_FOUND.
		assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expansionFromAFeedAddsItsItemsIsSavedAndRefreshes() throws Exception {
		// A one-element array, so the handler lambda reads whatever text the test puts in it
		// later.
		String[] feed = { "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
				+ item("Feed One", "a.ogg") + item("Feed Two", "b.ogg") + "</channel></rss>" };
		// The fixed port 8089 matches the urls that item writes into the feed.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/feed.xml", exchange -> {
			byte[] body = feed[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Audio502739 activity = Robolectric.buildActivity(Audio502739.class).setup().visible().get();
			ListView list = activity.findViewById(R.id.recycler);
			// Waits for 6 rows, meaning Feed One and Feed Two at 4 and 5 after the 4 rows before
			// them, and for the saved broadcast.
			assertTrue(Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6
					&& received.stream().anyMatch(i -> SAVED_502739.equals(i.getAction())), 10000));
			assertEquals("Feed Two", ((AudioItem) list.getAdapter().getItem(5)).title);
			// Reads the saved file directly, open and then read, to check what was written.
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			loader.open(app, "Audio502739_playlist.json");
			Playlist saved = loader.read(app);
			assertEquals("Feed One", saved.itemAt(4).title);
			assertEquals("http://127.0.0.1:8089/b.ogg", saved.urlAt(5));

			// Refresh expands the feed again and shows what it lists now.
			feed[0] = feed[0].replace("</channel>", item("Feed Three", "c.ogg") + "</channel>");
			shadowOf(activity).clickMenuItem(R.id.refresh);
			// 7 rows: the 4 rows before the feed plus its three items.
			assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 7, 10000));
			assertEquals("Feed Three", ((AudioItem) list.getAdapter().getItem(6)).title);

			// The saved expansion loads back.
			app.startService(Audio502739_PlaylistManager.createLoadIntent(app, "Audio502739_playlist.json"));
			assertTrue(Host.idleUntil(() -> received.stream().anyMatch(i -> LOADED_502739.equals(i.getAction())), 5000));
			// The loaded playlist keeps all 7 rows, the feed items included.
			assertEquals(7, Audio502739_PlaylistManager.getCurrentPlaylist().size());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void expandedPlaylistIsTheOneTheServicePlays() {
		// Built from the same arrays that EXPAND gets, and named Audio499983/expanded so the
		// service can be asked for it by that id.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).withResources(app,
				R.array.Audio499983_track_files, R.array.Audio499983_track_titles,
				R.array.Audio499983_track_descriptions, R.array.Audio499983_track_types);
		builder.name = "Audio499983/expanded";
		Audio499983_PlaylistManager.setCurrentPlaylist(builder.build());
		// EXPAND carries the four array resource ids for the manager to expand.
		Intent expand = new Intent(PREFIX + "action.EXPAND", null, app, Audio499983_PlaylistManager.class);
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio499983_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio499983_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio499983_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio499983_track_types);
		app.startService(expand);
		assertTrue(Host.idleUntil(() -> Audio499983_PlaylistManager.getStatus(app) == PlaylistStatus.EXPANDED, 5000));

		AudioService service = Host.service(AudioService.class.getName());
		// Every source prepares as a 5000 ms track, so the PLAY request can go ahead.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// PLAYLIST_ID names the expanded playlist. The assert below requires the service to hold
		// the very object the manager has as current.
		app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.briralin.presley.songsapp.extra.PLAYLIST_ID", "Audio499983/expanded"));
		Host.idle();
		assertSame(Audio499983_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
	}

	@Test
	public void aLoadTheLoaderGivesUpOnEndsInErrorLoading() throws Exception {
		// The same check runs for all four managers, each found by name as id +
		// "_PlaylistManager".
		for (String id : new String[] {"Audio499983", "Audio502739", "Audio502747", "Audio502821"}) {
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
			builder.name = id + "/interrupted";
			// A playlist built with no resources is written to interrupted.json, so each manager
			// has a file to load.
			new Playlist.PlaylistLoader(builder.build()).write(app, "interrupted.json");
			Class<?> manager = Class.forName(getClass().getPackage().getName() + "." + id + "_PlaylistManager");
			// onHandleIntent is called directly through reflection, so the load runs on the test's
			// own thread, the thread the listener interrupts.
			Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			Intent load = new Intent("com.briralin.presley.songsapp." + id + ".PlaylistManager.action.LOAD")
					.putExtra(EXTRA + "FILENAME", "interrupted.json");
			// The loader stops without an exception when its thread is interrupted: here, once the
			// status says LOADING.
			SharedPreferences status = app.getSharedPreferences("com.briralin.presley.songsapp." + id + ".PlaylistManager", 0);
			// Fires on each change to the prefs and interrupts the current thread once STATUS
			// reads LOADING.
			SharedPreferences.OnSharedPreferenceChangeListener interrupt = (prefs, key) -> {
				if ("LOADING".equals(prefs.getString("STATUS", null))) Thread.currentThread().interrupt();
			};
			status.registerOnSharedPreferenceChangeListener(interrupt);
			handle.invoke(Host.service(manager.getName()), load);
			// Unregistered before the assert, so the next manager's status changes cannot trigger
			// it.
			status.unregisterOnSharedPreferenceChangeListener(interrupt);
			// Clears the interrupt flag so it does not carry into the next id or the next test.
			Thread.interrupted();
			// The id is the assertion message, naming the manager that failed.
			assertEquals(id, "ERROR_LOADING", status.getString("STATUS", null));
		}
	}

	private static String item(String title, String file) {
		return "<item><title>" + title + "</title><description>About " + title + "</description>"
				+ "<enclosure url=\"http://127.0.0.1:8089/" + file + "\" type=\"audio/ogg\" length=\"1\"/></item>";
	}

	/** Saves a playlist made from the screen's arrays through the manager's SAVE action. */
	private Playlist save() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).withResources(app,
				R.array.Audio499983_track_files, R.array.Audio499983_track_titles,
				R.array.Audio499983_track_descriptions, R.array.Audio499983_track_types);
		builder.name = "Audio499983/playlist_934937_413647_499983";
		// The repeat mode ALL_TRACKS and the current index 2 are set so the load test can check
		// that both survive the round trip.
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist playlist = builder.build();
		playlist.setCurrentIndex(2);
		Audio499983_PlaylistManager.setCurrentPlaylist(playlist);
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", send("SAVE", 0));
		return playlist;
	}

	private String load(long maxAge) {
		return send("LOAD", maxAge);
	}

	/** Starts a manager action and returns the action of the broadcast it answers with. */
	private String send(String action, long maxAge) {
		// Cleared first, so received.get(0) is this action's answer.
		received.clear();
		Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio499983_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		app.startService(intent);
		// Waits for the first broadcast; any later ones are ignored.
		assertTrue(Host.idleUntil(() -> !received.isEmpty(), 5000));
		return received.get(0).getAction();
	}
}
