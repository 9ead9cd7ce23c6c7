/*
 * Exercises the audio download cache end to end against loopback HTTP servers that the test starts
 * itself. Each test begins with a null map put for audio_cache.dat, reads the bundled track3.ogg
 * to compare downloads against, and records every ERROR broadcast in errors. The tests drive
 * AudioCacheService either through a screen's context menu or directly with download,
 * cancelDownload and selectCache. They then poll the cache state through Host.idleUntil, with a
 * time limit for each wait. The last test round-trips a cache map through the saver and loader
 * services, matching their broadcasts by the FILENAME extra. Each server that serve starts is kept
 * in servers so that tearDown can stop it.
 */
package com.briralin.presley.songsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Downloads: the cache service, its downloader, loader and saver, through a screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * The cache file name that every test selects. setUp puts a null map for it, so no map carries
	 * over from an earlier test.
	 */
	private static final String CACHE = "audio_cache.dat";

	/**
	 * Servers started by serve and stopped in tearDown. A serve call that hit BindException adds
	 * nothing here.
	 */
	private final List<HttpServer> servers = new ArrayList<>();
	/**
	 * Every ERROR broadcast since setUp. A test that counts errors clears the list first.
	 */
	private final List<Intent> errors = new ArrayList<>();
	/**
	 * Bytes of the bundled asset. They are served for track3.ogg and /track.ogg and compared with
	 * the downloaded files.
	 */
	private byte[] track;

	@Before
	public void setUp() throws IOException {
		// With null put for CACHE, the first test's wait for a non-null getCacheMap only passes
		// once the screen's start-up has supplied a map.
		AudioCacheService.putCacheMap(CACHE, null);
		// The path is relative to the working directory, so the test must run from the module
		// root.
		track = Files.readAllBytes(new File("src/main/assets/Audio499983/track3.ogg").toPath());
		Host.install();
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent);
			}
		}, filter("com.briralin.presley.songsapp.AudioCache.broadcast.ERROR"));
	}

	@After
	public void tearDown() {
		// stop(0) waits zero seconds for open exchanges to finish before closing.
		for (HttpServer server : servers) server.stop(0);
	}

	@Test
	public void downloadFromTheContextMenuThenDelete() throws IOException {
		// The screen's third track is http://127.0.0.1:8089/Audio499983/track3.ogg. If the port is
		// taken, it is the media stand-in server serving the same asset tree.
		serve(8089);
		Audio499983 activity = Robolectric.buildActivity(Audio499983.class).setup().visible().get();
		// setUp put null for CACHE, so a non-null map here means the screen's start-up has put one
		// in place.
		assertTrue(Host.idleUntil(() -> AudioCacheService.getCacheMap(CACHE) != null, 5000));
		String url = "http://127.0.0.1:8089/Audio499983/track3.ogg";
		AudioCacheService service = Host.service(AudioCacheService.class.getName());

		// Download and play: once downloaded, the track plays from its file.
		File file = new File(AudioCacheMap.finalPath(AudioCacheService.getCacheMap(CACHE).getTempPath(url)));
		DataSource source = DataSource.toDataSource(file.getPath());
		// A 3000 ms media info registered for exactly this file lets ShadowMediaPlayer prepare it.
		// It must be registered before the download can lead to playback.
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(3000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects the shadow of every MediaPlayer created from here on, so the one given the
		// downloaded file can be found.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// In RoboMenu.add the group id, 11, picks the action and the item id, 2, picks the row.
		// Row 2 is the third track.
		activity.onContextItemSelected(new RoboMenu(activity).add(11, 2, 0, "Download"));
		// The test also waits for the foreground to stop, which checks that the service drops its
		// notification once no download is left.
		assertTrue(Host.idleUntil(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADED
				&& shadowOf(service).isForegroundStopped(), 10000));
		assertTrue(service.isCached(url));
		assertEquals(file.getPath(), service.getFilePath(url));
		// Byte-for-byte equality with the asset shows that the whole body was written.
		assertArrayEquals(track, Files.readAllBytes(file.toPath()));
		assertEquals("downloaded", rowStatus(activity, 2));
		// Playback starts after the download, so the test waits for any created player whose data
		// source is the downloaded file.
		assertTrue(Host.idleUntil(() -> players.stream().anyMatch(p -> source.equals(p.getDataSource())), 5000));

		// Asked again, it is already in the cache: nothing downloads, so no foreground notification stays.
		activity.onContextItemSelected(new RoboMenu(activity).add(12, 2, 0, "Queue"));
		Host.idle();
		assertTrue(shadowOf(service).isForegroundStopped());

		// Group 19 deletes row 2's cached file.
		activity.onContextItemSelected(new RoboMenu(activity).add(19, 2, 0, "Delete"));
		assertTrue(Host.idleUntil(() -> !file.exists() && !service.isCached(url), 5000));
		// getItem still returns an item after the delete, with its flag cleared.
		assertFalse(service.getItem(url).flagged);
	}

	@Test
	public void cancelledDownloadEndsCancelled() throws IOException {
		AudioCacheService service = cacheService();
		// Port 0 lets the system pick a free port. The /slow/ path keeps the transfer running long
		// enough to cancel it partway.
		String url = "http://127.0.0.1:" + serve(0).getAddress().getPort() + "/slow/track.ogg";
		service.download(url, false, false, null);
		// The cancel is sent only once DOWNLOADING is seen, so it stops a running transfer.
		assertTrue(Host.idleUntil(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADING, 5000));
		service.cancelDownload(url);
		assertTrue(Host.idleUntil(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED, 5000));
		assertFalse(service.isCached(url));
		// getFilePath still answers for an uncached url, and no file may exist at that path.
		assertFalse(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void missingOrRefusedFileEndsInError() throws IOException {
		AudioCacheService service = cacheService();
		String base = "http://127.0.0.1:" + serve(0).getAddress().getPort();
		// Cleared so that only this test's broadcasts are counted.
		errors.clear();
		service.download(base + "/missing.ogg", false, false, null);
		assertTrue(Host.idleUntil(() -> service.getItem(base + "/missing.ogg").state == CacheItem.CacheState.ERROR, 5000));
		// One more idle before counting lets any broadcast still queued arrive, so the check for
		// exactly one error holds.
		Host.idle();
		assertEquals(1, errors.size());
		String message = errors.get(0).getStringExtra("com.briralin.presley.songsapp.extra.ERROR_MESSAGE");
		assertNotNull(message);
		// The server's 404 status must appear in the message. The message is also the assertion
		// text if the check fails.
		assertTrue(message, message.contains("404"));

		// A 200 answer of type text/html also ends in ERROR and leaves no file behind.
		service.download(base + "/page.html", false, false, null);
		assertTrue(Host.idleUntil(() -> service.getItem(base + "/page.html").state == CacheItem.CacheState.ERROR, 5000));
		assertFalse(new File(service.getFilePath(base + "/page.html")).exists());
		// With both downloads failed, the service must no longer be in the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aDownloadEndedAfterTheCacheFileChangedIsReleased() throws IOException {
		AudioCacheService service = cacheService();
		String base = "http://127.0.0.1:" + serve(0).getAddress().getPort();
		// Fails after the switch to a file that does not track it.
		service.download(base + "/missing.ogg", false, false, null);
		service.selectCache("other.dat");
		// The pending entry must still be released, although the map now selected does not track
		// this url.
		assertTrue(Host.idleUntil(() -> !service.isPendingDownload(base + "/missing.ogg"), 5000));
		assertTrue(shadowOf(service).isForegroundStopped());

		// Cancelled, and the switch comes before the cancel is reported.
		service.selectCache(CACHE);
		Host.idle();
		service.download(base + "/slow/track.ogg", false, false, null);
		assertTrue(Host.idleUntil(() -> service.getItem(base + "/slow/track.ogg").state == CacheItem.CacheState.DOWNLOADING, 5000));
		service.cancelDownload(base + "/slow/track.ogg");
		// The switch comes right after cancelDownload, before any idle lets the cancellation be
		// processed.
		service.selectCache("other.dat");
		assertTrue(Host.idleUntil(() -> !service.isPendingDownload(base + "/slow/track.ogg"), 5000));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void savedCacheMapLoadsBackEqual() {
		// Called only to select CACHE. Its result is not needed.
		cacheService();
		AudioCacheMap map = new AudioCacheMap(null);
		// There are two entries. One is downloaded and flagged, with a .part path. The other is
		// paused and has only progress. The round trip therefore covers each field set here.
		map.setPath("http://127.0.0.1/a.ogg", "/data/a.ogg.part");
		map.setStatus("http://127.0.0.1/a.ogg", CacheItem.CacheState.DOWNLOADED);
		map.setFlag("http://127.0.0.1/a.ogg", true);
		map.setProgress("http://127.0.0.1/b.ogg", 1234);
		map.setStatus("http://127.0.0.1/b.ogg", CacheItem.CacheState.PAUSED);
		// Published under saved.dat, the name the saver is then asked to write.
		AudioCacheService.putCacheMap("saved.dat", map);
		List<String> results = new ArrayList<>();
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Turns a broadcast into text such as "SAVED saved.dat". The greedy regex drops
				// everything up to the action's last dot, so ...AudioCacheSaver.broadcast.SAVED
				// becomes SAVED.
				results.add(intent.getAction().replaceFirst(".*\\.", "") + " " + intent.getStringExtra("com.briralin.presley.songsapp.extra.FILENAME"));
			}
		}, filter("com.briralin.presley.songsapp.AudioCacheSaver.broadcast.SAVED", "com.briralin.presley.songsapp.AudioCacheLoader.broadcast.LOADED"));

		// Started as a foreground service. The check below expects it to leave the foreground once
		// the map is saved.
		app().startForegroundService(new Intent(app(), AudioCacheSaver.class).putExtra("com.briralin.presley.songsapp.extra.FILENAME", "saved.dat"));
		assertTrue(Host.idleUntil(() -> results.contains("SAVED saved.dat"), 5000));
		assertTrue(shadowOf((AudioCacheSaver) Host.service(AudioCacheSaver.class.getName())).isForegroundStopped());
		// Clearing the entry means the map read below can only come from the file.
		AudioCacheService.putCacheMap("saved.dat", null);
		app().startService(new Intent(app(), AudioCacheLoader.class).putExtra("com.briralin.presley.songsapp.extra.FILENAME", "saved.dat"));
		assertTrue(Host.idleUntil(() -> results.contains("LOADED saved.dat"), 5000));

		AudioCacheMap loaded = AudioCacheService.getCacheMap("saved.dat");
		// Comparing the JSON text checks every saved field at once. The asserts below show the
		// .part suffix dropped from the file path and the progress of 1234 kept.
		assertEquals(map.toJson().toString(), loaded.toJson().toString());
		assertEquals("/data/a.ogg", loaded.getFilePath("http://127.0.0.1/a.ogg"));
		assertTrue(loaded.isCached("http://127.0.0.1/a.ogg"));
		assertEquals(1234, loaded.getItem("http://127.0.0.1/b.ogg").progress);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds a filter for the given actions and adds the default category.
	 */
	private static IntentFilter filter(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/**
	 * Returns the cache service with CACHE selected. The idle lets the work queued by the
	 * selection run before the caller uses the service.
	 */
	private static AudioCacheService cacheService() {
		AudioCacheService service = Host.service(AudioCacheService.class.getName());
		service.selectCache(CACHE);
		Host.idle();
		return service;
	}

	/**
	 * Reads a row's status text by creating and binding a fresh holder rather than finding the
	 * on-screen view, so it works whether or not the row is laid out.
	 */
	private static String rowStatus(Audio499983 activity, int row) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
		PlaylistAdapter.RowHolder holder = adapter.onCreateViewHolder(list, 0);
		adapter.onBindViewHolder(holder, row);
		return ((TextView) holder.itemView.findViewById(R.id.row_status)).getText().toString();
	}

	/**
	 * A loopback server: /Audio499983/track3.ogg and /track.ogg serve the bundled track, /slow/...
	 * trickles bytes until the client goes, /page.html is html, anything else is 404.
	 */
	private HttpServer serve(int port) throws IOException {
		HttpServer server;
		try {
			// Binds to loopback only. Port 0 picks a free port, while a fixed port may already be
			// taken.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (BindException e) {
			// Returns null when the port is in use. The first test ignores the result and relies
			// on whatever already listens on 8089.
			return null;
		}
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// endsWith matches /Audio499983/track3.ogg and any other path ending in track3.ogg.
			if (path.endsWith("track3.ogg") || path.equals("/track.ogg")) {
				send(exchange, "audio/ogg", track);
			} else if (path.equals("/page.html")) {
				send(exchange, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
			} else if (path.startsWith("/slow/")) {
				exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
				// A response length of 0 makes HttpServer use chunked encoding, so the client gets
				// no size up front.
				exchange.sendResponseHeaders(200, 0);
				try (OutputStream out = exchange.getResponseBody()) {
					// Writes up to 400 chunks of 4096 bytes, 50 ms apart: 1,638,400 bytes over
					// about 20 s. That is longer than the 5 s waits the tests use.
					for (int i = 0; i < 400; i++) {
						out.write(new byte[4096]);
						out.flush();
						Thread.sleep(50);
					}
				} catch (IOException | InterruptedException gone) {
					// The client cancelled.
				}
			} else {
				// A length of -1 means the response has no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		// A pooled executor lets a /slow/ exchange run while other requests are served.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		servers.add(server);
		return server;
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The length is fixed from the body, so the client sees a Content-Length.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
