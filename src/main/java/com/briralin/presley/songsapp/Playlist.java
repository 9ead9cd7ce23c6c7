package com.briralin.presley.songsapp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track and the shuffle and repeat modes. Indexes are
 * list positions; shuffling changes only the play order, never the positions.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandPolicy { AUTOMATIC }

	public enum AdvanceReason { MANUAL }

	/**
	 * Shared by every playlist; reset() replaces it.
	 */
	private static Random random = new Random();

	public String id;
	public String title;
	/** The asset folder: the part of the id before the first '/'. */
	public String folder;
	public String description;
	public String category;
	public String source;
	public String format;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int index;
	/** The shuffled play order (list positions), made by shuffle(). */
	private int[] order;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		// Id "rock/live" gives folder "rock"; an id without '/' is its own folder; a null id gives
		// null.
		this.folder = id == null || id.indexOf('/') < 0 ? id : id.substring(0, id.indexOf('/'));
		this.items = items;
		// -1 marks an empty list; otherwise the first track.
		this.index = items.isEmpty() ? -1 : 0;
	}

	/** True when any track type is "feed", that is, the list has to be expanded. */
	public static boolean load(Context context, int typesRes, int filesRes) {
		String[] types = context.getResources().getStringArray(typesRes);
		String[] files = context.getResources().getStringArray(filesRes);
		for (int i = 0; i < types.length; i++) {
			// A feed type counts only with a non-empty file entry at the same position.
			if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.FEED && i < files.length && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/** Called before a loaded list is merged into the service's: shuffles start a new random sequence. */
	public static void reset() {
		random = new Random();
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	public AudioItem itemAt(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public boolean isPlayable(int i) {
		// Feed entries and entries without a URL never play.
		return isValidIndex(i) && items.get(i).type != AudioItem.Type.FEED && !TextUtils.isEmpty(items.get(i).url);
	}

	public String urlAt(int i) {
		return isValidIndex(i) ? items.get(i).url : null;
	}

	public int currentIndex() {
		return index;
	}

	/** Moves to a track; while shuffling, a track moved to starts a new play order. */
	public void setCurrentIndex(int i) {
		// An invalid index is ignored, and the same index keeps the current play order.
		if (isValidIndex(i) && i != index) {
			index = i;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				shuffle();
			}
		}
	}

	public AudioItem currentItem() {
		return itemAt(index);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).url, url)) {
				return i;
			}
		}
		return -1;
	}

	public boolean matches(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	public boolean sameAs(Object other) {
		return this == other;
	}

	public boolean isSameContent(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!TextUtils.equals(urlAt(i), other.urlAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** Makes a new random play order that starts at the current track. */
	public void shuffle() {
		// With 4 tracks at index 2, the order is 2 followed by 0, 1 and 3 in random order.
		List<Integer> rest = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != index) {
				rest.add(i);
			}
		}
		Collections.shuffle(rest, random);
		order = new int[items.size()];
		int n = 0;
		// With index -1 no position is skipped, so every track is shuffled.
		if (isValidIndex(index)) {
			order[n++] = index;
		}
		for (int i : rest) {
			order[n++] = i;
		}
	}

	/**
	 * Moves to the next track of the play order. ONE_TRACK stays on the current track; at the end
	 * ALL_TRACKS wraps to the first and OFF stays.
	 *
	 * @return true if there is a track to play at currentIndex(), false at the end with repeat OFF
	 * (or with no tracks)
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK does not move, so the caller replays the current track.
		if (repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		// With 3 sequential tracks at index 2, pos is 3: ALL_TRACKS wraps to 0, OFF returns false
		// and leaves index at 2.
		int pos = position() + 1;
		if (pos >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			pos = 0;
		}
		index = trackAt(pos);
		return true;
	}

	/** Moves to the previous track of the play order; at the start ALL_TRACKS wraps to the last. */
	public void previous() {
		// ONE_TRACK stays; with OFF the first track stays too.
		if (items.isEmpty() || repeatMode == RepeatMode.ONE_TRACK) {
			return;
		}
		int pos = position() - 1;
		if (pos < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return;
			}
			pos = items.size() - 1;
		}
		index = trackAt(pos);
	}

	/** The place of the current track in the play order. */
	private int position() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			// Index -1 counts as position 0.
			return Math.max(index, 0);
		}
		// A missing order, or one sized for a different track count, is rebuilt starting at the
		// current track.
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		for (int p = 0; p < order.length; p++) {
			if (order[p] == index) {
				return p;
			}
		}
		// Unreachable after a rebuild; it guards an order that lacks the current index.
		return 0;
	}

	private int trackAt(int pos) {
		// Under SHUFFLE this needs the order that position() builds, so position() must be called
		// first.
		return shuffleMode == ShuffleMode.SHUFFLE ? order[pos] : pos;
	}

	/**
	 * Makes a playlist from a screen's resource arrays, expanding the entries that name a feed.
	 */
	public static class PlaylistBuilder {
		public String name;
		public String title;
		/** The class name of the screen that owns the list. */
		public String tag;
		public ExpandPolicy expandPolicy;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String category;
		public String source;
		public String format;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.IDLE;
		private volatile HttpURLConnection connection;
		private boolean failed;

		/**
		 * The context is ignored; name and title stay null.
		 */
		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			this.name = id;
			this.title = title;
		}

		public PlaylistBuilder withResources(Context context, int files, int titles, int descs, int types) {
			String[] f = context.getResources().getStringArray(files);
			String[] t = context.getResources().getStringArray(titles);
			String[] d = context.getResources().getStringArray(descs);
			String[] k = context.getResources().getStringArray(types);
			for (int i = 0; i < f.length; i++) {
				// The types array is indexed directly, so it must be at least as long as files;
				// short titles or descs give "".
				items.add(new AudioItem(f[i], at(t, i), at(d, i), AudioItem.Type.fromName(k[i])));
			}
			return this;
		}

		/**
		 * Adds the entries, fetching each feed entry over http and adding the feed's items with an
		 * enclosure as FILE tracks. Blocks: call it from a worker thread.
		 */
		public PlaylistBuilder expand(String[] files, String[] titles, String[] descs, String[] types) {
			// Cancelled before starting: nothing is added.
			if (!setState(PlaylistLoader.LoadState.STARTED)) {
				return this;
			}
			// A cancel stops between entries; entries added before it stay.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.Type type = AudioItem.Type.fromName(types[i]);
				if (type != AudioItem.Type.FEED) {
					items.add(new AudioItem(files[i], at(titles, i), at(descs, i), type));
					continue;
				}
				setState(PlaylistLoader.LoadState.RUNNING);
				try {
					readFeed(files[i]);
				} catch (IOException | XmlPullParserException e) {
					// Cancelling disconnects the fetch, and the exception that follows is not a
					// failure.
					if (!isCancelled()) {
						e.printStackTrace();
						// One failed feed makes build() return null, even if the other entries
						// succeeded.
						failed = true;
					}
				}
			}
			setState(PlaylistLoader.LoadState.DONE);
			return this;
		}

		private void readFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Kept so cancel() can disconnect it from another thread.
			connection = c;
			c.setConnectTimeout(15000);
			c.setReadTimeout(15000);
			try (InputStream in = c.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser detect it from the document.
				parser.setInput(in, null);
				AudioItem item = null;
				for (int e = parser.next(); e != XmlPullParser.END_DOCUMENT && !isCancelled(); e = parser.next()) {
					String tag = parser.getName();
					// Matches local names only; title, description and enclosure outside an item
					// are skipped, because item is null there.
					if (e == XmlPullParser.START_TAG && "item".equals(tag)) {
						item = new AudioItem(null, null, null, AudioItem.Type.FILE);
					} else if (e == XmlPullParser.START_TAG && item != null && "title".equals(tag)) {
						item.title = parser.nextText().trim();
					} else if (e == XmlPullParser.START_TAG && item != null && "description".equals(tag)) {
						item.description = parser.nextText().trim();
					} else if (e == XmlPullParser.START_TAG && item != null && "enclosure".equals(tag)) {
						item.url = parser.getAttributeValue(null, "url");
					} else if (e == XmlPullParser.END_TAG && "item".equals(tag)) {
						// Feed items without an enclosure URL are dropped.
						if (item != null && !TextUtils.isEmpty(item.url)) {
							items.add(item);
						}
						item = null;
					}
				}
			} finally {
				connection = null;
				c.disconnect();
			}
		}

		/** The playlist, or null if an expansion failed. */
		public Playlist build() {
			if (failed) {
				return null;
			}
			// A copy, so later additions to the builder do not change the built playlist.
			Playlist playlist = new Playlist(name, title, new ArrayList<>(items));
			// Null modes fall back to SEQUENTIAL and OFF.
			playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
			playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
			playlist.description = description;
			playlist.category = category;
			playlist.source = source;
			playlist.format = format;
			return playlist;
		}

		public boolean isStarted() {
			return state == PlaylistLoader.LoadState.STARTED;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		/** Stops an expansion: the running fetch is disconnected. */
		public void cancel() {
			state = PlaylistLoader.LoadState.CANCELLED;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		/** Changes the state unless cancelled; false when cancelled. */
		private boolean setState(PlaylistLoader.LoadState s) {
			// CANCELLED is final: no later state replaces it.
			if (isCancelled()) {
				return false;
			}
			state = s;
			return true;
		}

		private static String at(String[] a, int i) {
			// A missing or too-short array gives "".
			return a != null && i < a.length ? a[i] : "";
		}
	}

	/**
	 * Saves a playlist to a private file as JSON with the time it was saved, and reads it back.
	 */
	public static class PlaylistLoader {

		public enum LoadState { IDLE, STARTED, RUNNING, DONE, CANCELLED, INTERRUPTED }

		public volatile LoadState state = LoadState.IDLE;
		/** When the opened file was saved. */
		public long savedTimeMillis;

		private Playlist playlist;
		private JSONObject saved;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the saved file; FileNotFoundException when there is none. */
		public void open(Context context, String filename) throws IOException {
			setState(LoadState.STARTED);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				// A cancel ends the read early, and the method returns without parsing.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
					// Thread.interrupted() clears the interrupt flag; saved is not set, so a
					// following read() fails unless an earlier open set it.
					if (Thread.interrupted()) {
						setState(LoadState.INTERRUPTED);
						return;
					}
					bytes.write(buffer, 0, n);
				}
			}
			if (isCancelled()) {
				return;
			}
			try {
				saved = new JSONObject(bytes.toString("UTF-8"));
				// A file without savedTimeMillis fails like malformed JSON.
				savedTimeMillis = saved.getLong("savedTimeMillis");
			} catch (JSONException e) {
				setState(LoadState.INTERRUPTED);
				throw new IOException(e);
			}
		}

		/** The playlist of the opened file. */
		public Playlist read(Context context) throws IOException {
			if (saved == null) {
				throw new IOException("no playlist file opened");
			}
			setState(LoadState.RUNNING);
			try {
				JSONObject p = saved.getJSONObject("playlist");
				JSONArray list = p.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < list.length(); i++) {
					JSONObject o = list.getJSONObject(i);
					AudioItem item = new AudioItem(text(o, "url"), text(o, "title"), text(o, "description"),
							AudioItem.Type.fromName(o.getString("type")));
					item.album = text(o, "album");
					item.artist = text(o, "artist");
					item.year = text(o, "year");
					items.add(item);
				}
				playlist = new Playlist(text(p, "id"), text(p, "title"), items);
				// The saved folder replaces the one derived from the id.
				playlist.folder = text(p, "folder");
				playlist.description = text(p, "description");
				playlist.category = text(p, "category");
				playlist.source = text(p, "source");
				playlist.format = text(p, "format");
				// An unknown mode name throws IllegalArgumentException, which is caught below.
				playlist.shuffleMode = ShuffleMode.valueOf(p.getString("shuffleMode"));
				playlist.repeatMode = RepeatMode.valueOf(p.getString("repeatMode"));
				// An invalid saved index keeps the constructor's 0, or -1 for an empty list; under
				// SHUFFLE a moved index also builds the play order.
				playlist.setCurrentIndex(p.getInt("currentIndex"));
			} catch (JSONException | IllegalArgumentException e) {
				setState(LoadState.INTERRUPTED);
				throw new IOException(e);
			}
			setState(LoadState.DONE);
			return playlist;
		}

		/** Saves the playlist given to the constructor, with the current time. */
		public void write(Context context, String filename) throws IOException {
			// Needs the constructor that takes a playlist; the no-argument one leaves playlist
			// null.
			setState(LoadState.RUNNING);
			byte[] data;
			try {
				JSONArray list = new JSONArray();
				for (AudioItem item : playlist.items) {
					// org.json drops a key put with a null value, and text() reads a missing key
					// back as null, so nulls survive the round trip.
					list.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("album", item.album)
							.put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
				}
				JSONObject p = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("folder", playlist.folder).put("description", playlist.description)
						.put("category", playlist.category).put("source", playlist.source)
						.put("format", playlist.format).put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.index)
						.put("items", list);
				savedTimeMillis = System.currentTimeMillis();
				data = new JSONObject().put("savedTimeMillis", savedTimeMillis).put("playlist", p)
						.toString().getBytes("UTF-8");
			} catch (JSONException e) {
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces an existing file of the same name.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(data);
			}
			setState(LoadState.DONE);
		}

		public boolean isStarted() {
			return state == LoadState.STARTED;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isInterrupted() {
			return state == LoadState.INTERRUPTED;
		}

		/** A cancel from another thread is kept. */
		private void setState(LoadState s) {
			if (state != LoadState.CANCELLED) {
				state = s;
			}
		}

		private static String text(JSONObject o, String key) {
			// An absent or JSON-null key gives null; optString turns a non-string value into its
			// text.
			return o.isNull(key) ? null : o.optString(key);
		}
	}
}
