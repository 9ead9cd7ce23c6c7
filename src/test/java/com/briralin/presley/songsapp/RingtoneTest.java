/*
 * Sets a screen row as the default ringtone, notification or alarm sound through the context menu,
 * and checks what SetRingtoneService broadcasts and stores. MediaStoreStandIn is registered under
 * MediaStore.AUTHORITY, so the inserted rows, and the file path each one holds, can be read back
 * from the default sound's uri. setUp mounts external storage, grants the write permission,
 * records RINGTONE_SET and ERROR broadcasts, and waits for the list to fill. select picks a row
 * with a menu group, where the group chooses the sound type, and waits for the first broadcast.
 */
package com.briralin.presley.songsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

/** Setting a track as ringtone, notification or alarm sound through the context menu (groups 1, 2, 3). */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	/**
	 * The prefix of the service's broadcasts and of its MESSAGE extra.
	 */
	private static final String PREFIX = "com.briralin.presley.songsapp.SetRingtoneService.";
	/**
	 * Indexed by RingtoneManager type: TYPE_RINGTONE is 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4,
	 * and each maps to its public folder. Slots 0 and 3 are null.
	 */
	private static final String[] DIRECTORIES = {null, Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, null,
			Environment.DIRECTORY_ALARMS};

	private final List<Intent> received = new ArrayList<>();
	private Audio499983 activity;
	private MediaStoreStandIn mediaStore;

	/** The part of MediaStore the service uses: rows of the inserted values, the file behind each row. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Copies of the values given to insert. Row n has id n, starting at 1.
		 */
		private final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(new ContentValues(values));
			// The id is the new row count, so the first insert yields id 1.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			// Ids start at 1, so the id minus one indexes the list: id 3 reads rows.get(2).
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		File fileOf(Uri uri) {
			// The DATA column holds the path of the file the service wrote.
			return new File(rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		// Registered before the screen starts, so the service's inserts reach this provider.
		mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		// External storage reads as mounted for the copies into the public folders.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.install();
		activity = Robolectric.buildActivity(Audio499983.class).setup().visible().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		ListView list = activity.findViewById(R.id.recycler);
		// Rows must be present before a context menu item can name one.
		assertTrue(Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
	}

	@Test
	public void bundledTrackBecomesEachDefaultSound() throws Exception {
		byte[] track;
		// The copy made from row 0 must equal this asset byte for byte.
		try (InputStream in = activity.getAssets().open("Audio499983/track1.ogg")) {
			track = in.readAllBytes();
		}
		// Each pair is a menu group and the RingtoneManager type it sets: 3 for alarm, 2 for
		// notification, 1 for ringtone.
		int[][] groupAndType = {{3, RingtoneManager.TYPE_ALARM}, {2, RingtoneManager.TYPE_NOTIFICATION}, {1, RingtoneManager.TYPE_RINGTONE}};
		for (int[] pair : groupAndType) {
			received.clear();
			select(pair[0], 0);
			assertEquals(PREFIX + "RINGTONE_SET", received.get(0).getAction());
			// The default uri for the type points into the provider, and that row's DATA gives the
			// copied file.
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, pair[1]);
			assertNotNull(uri);
			File file = mediaStore.fileOf(uri);
			// DIRECTORIES[type] gives the folder. Type 4, the alarm, expects the Alarms public
			// directory.
			assertEquals(Environment.getExternalStoragePublicDirectory(DIRECTORIES[pair[1]]), file.getParentFile());
			assertArrayEquals(track, Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void failingCopyBroadcastsError() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path answers 404 with no body.
		server.createContext("/", exchange -> exchange.sendResponseHeaders(404, -1));
		server.start();
		try {
			// The http track (row 2) is pointed at a server that answers 404.
			Field field = Audio499983.class.getDeclaredField("playlist");
			field.setAccessible(true);
			((Playlist) field.get(activity)).itemAt(2).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/gone.ogg";
			// The alarm default before the attempt, used to check that a failed copy leaves it
			// unchanged.
			Uri before = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM);
			// Group 3 tries to set row 2 as the alarm sound.
			select(3, 2);
			assertEquals(PREFIX + "ERROR", received.get(0).getAction());
			// An ERROR broadcast must carry a MESSAGE extra.
			assertNotNull(received.get(0).getStringExtra(PREFIX + "MESSAGE"));
			assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
		} finally {
			server.stop(0);
		}
	}

	private void select(int group, int row) {
		// The item id is the row, and the group id is the sound type.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		// The first broadcast, success or error, ends the wait.
		assertTrue(Host.idleUntil(() -> !received.isEmpty(), 10000));
	}
}
