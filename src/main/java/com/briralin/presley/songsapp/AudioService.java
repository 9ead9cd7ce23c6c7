package com.briralin.presley.songsapp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of a playlist with a MediaPlayer, takes its commands as started intents and
 * reports its state by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION = "com.briralin.presley.songsapp.audio.action.";
	private static final String BROADCAST = "com.briralin.presley.songsapp.broadcast.";
	private static final String EXTRA = "com.briralin.presley.songsapp.extra.";

	/** Every playlist the service was given or a manager loaded, by id: the play-after-download intent names one. */
	private static final Map<String, Playlist> knownPlaylists = new HashMap<String, Playlist>();
	/**
	 * Set in onCreate and read by playlistLoaded on the main thread; null while no service exists.
	 */
	private static AudioService instance;

	/** Position in ms the next prepared track starts at. */
	public int resumeIndex;

	private boolean playOnLoad;
	private String pendingPlaylistId;
	private int pendingIndex;

	/**
	 * Main-looper handler: the position ticker and the deferred play of playlistLoaded both run on
	 * the main thread, like the intent handlers.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Playlist playlist;
	private AudioItem currentItem;
	MediaPlayer player;
	private boolean prepared;
	private boolean streaming;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			// Stops by itself once the state leaves Playing; setState restarts it.
			if (state == PlaybackState.Playing) {
				Intent intent = broadcast("POSITION_CHANGED");
				intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
				send(intent);
				handler.postDelayed(this, 1000L);
			}
		}
	};

	/** A manager loaded a playlist: it is known by its id now, and plays if a play intent waits for it. */
	public static void playlistLoaded(final Playlist loaded) {
		if (loaded == null) return;
		synchronized (knownPlaylists) {
			knownPlaylists.put(loaded.id, loaded);
		}
		// playlistLoaded may come from any thread, so the service's fields are touched only in
		// this posted task.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Only the load a play intent waits for starts playback; any other load just
				// becomes known.
				if (service != null && service.playOnLoad && loaded.id.equals(service.pendingPlaylistId)) {
					service.playOnLoad = false;
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.play(service.pendingIndex);
				}
			}
		});
	}

	/** A manager replaced a playlist by its expansion: the expanded copy is looked up by its id now. */
	public static void playlistExpanded(Playlist expanded) {
		if (expanded == null) return;
		synchronized (knownPlaylists) {
			knownPlaylists.put(expanded.id, expanded);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		handler.removeCallbacks(positionTicker);
		// A newer instance may already have replaced this one.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			onPlayIntent(intent);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			if (playlist != null) {
				if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
					play(playlist.currentIndex());
				} else {
					stop();
				}
			}
		} else if (getPrevAction().equals(action)) {
			if (playlist != null) {
				playlist.previous();
				play(playlist.currentIndex());
			}
		}
		// Not restarted after the process is killed; a null intent is still handled by matching no
		// action.
		return START_NOT_STICKY;
	}

	private void onPlayIntent(Intent intent) {
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
		String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		// Without a PLAYLIST_ID, or with the current one, the current playlist is kept.
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			Playlist known;
			synchronized (knownPlaylists) {
				known = knownPlaylists.get(id);
			}
			if (known == null) {
				// No screen gave this playlist: have its manager load it, and play it from playlistLoaded.
				PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
				// With no load intent there is nothing to play, and the intent is dropped.
				if (load != null) {
					pendingPlaylistId = id;
					pendingIndex = index;
					setPlayOnLoad(true);
					try {
						load.send();
					} catch (PendingIntent.CanceledException e) {
						// pendingPlaylistId is left set, but with playOnLoad false a later load of
						// it does not play.
						setPlayOnLoad(false);
					}
				}
				return;
			}
			setPlaylist(known);
		}
		// Resumes only when paused on the same index and the same track; anything else restarts
		// from the beginning.
		if (state == PlaybackState.Paused && playlist != null && index == playlist.currentIndex()
				&& AudioItem.sameTrack(currentItem, playlist.itemAt(index))) {
			resume();
		} else {
			play(index);
		}
	}

	/** Starts the playlist's track at the index. */
	void play(int index) {
		// Releasing first means the old player's prepared, completion and error callbacks can no
		// longer arrive.
		releasePlayer();
		if (playlist == null || !playlist.isPlayable(index)) {
			setState(PlaybackState.Stopped);
			return;
		}
		// Set before reading the item: under SHUFFLE a new index builds a new play order starting
		// at it.
		playlist.setCurrentIndex(index);
		currentItem = playlist.itemAt(index);
		String url = playlist.urlAt(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		send(broadcast("TRACK_CHANGED"));
		Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle());
		send(text);
		// Observers get TRACK_CHANGED and the title before Preparing.
		setState(PlaybackState.Preparing);
		try {
			AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
			streaming = false;
			// Source order: bundled asset, then a cached file that still exists on disk, then the
			// network URL (streaming).
			if (currentItem.isLocal()) {
				String folder = playlist.folder;
				// For folder "rock" and url "a.mp3" the asset is "rock/a.mp3"; a null or empty
				// folder uses the url alone.
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + url : url);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The player already has the descriptor, so it can be closed here.
				fd.close();
			} else if (cache != null && cache.isCached(url) && new File(cache.getFilePath(url)).exists()) {
				player.setDataSource(cache.getFilePath(url));
			} else {
				player.setDataSource(url);
				streaming = true;
			}
			// Playback starts in onPrepared, not here.
			player.prepareAsync();
		} catch (IOException e) {
			fail(getString(R.string.audio_error_opening, getTrackTitle(), e.getMessage()));
		}
	}

	private void resume() {
		if (player != null && prepared && state == PlaybackState.Paused) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void pause() {
		if (player != null && prepared && state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		streaming = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// Applied to one prepared track only; 0 starts from the beginning.
		if (resumeIndex > 0) {
			mp.seekTo(resumeIndex);
			resumeIndex = 0;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// With repeat ONE_TRACK advance returns true without moving, so the same track is played
		// again.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			play(playlist.currentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.audio_error_playing, getTrackTitle(), what, extra));
		// True marks the error as handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	/** Stops and reports the error; the stop goes first so the screens show the message last. */
	private void fail(String message) {
		stop();
		Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		send(intent);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		send(intent);
		// Removing first keeps a single ticker chain; its first tick comes 1000 ms after Playing.
		handler.removeCallbacks(positionTicker);
		if (newState == PlaybackState.Playing) {
			handler.postDelayed(positionTicker, 1000L);
		}
	}

	private static Intent broadcast(String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPrevAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	/** Whether a playlist handed over by a manager's load starts playing. */
	public void setPlayOnLoad(boolean play) {
		playOnLoad = play;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		if (newPlaylist != null) {
			synchronized (knownPlaylists) {
				knownPlaylists.put(newPlaylist.id, newPlaylist);
			}
		}
	}

	/** The track played or last played, null before the first. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	/** The track's length in ms, -1 while unknown. */
	public int getDuration() {
		// Returns -1 while preparing, after a stop, or before any track.
		return player != null && prepared ? player.getDuration() : -1;
	}

	/** The play position in ms, -1 while unknown. */
	public int getPosition() {
		return player != null && prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int millis) {
		if (player != null && prepared) {
			player.seekTo(millis);
		}
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** True while no track has started: stopped, or still preparing. */
	public boolean isLoading() {
		return state == PlaybackState.Stopped || state == PlaybackState.Preparing;
	}

	/** True while the track plays from the network rather than an asset or a downloaded file. */
	public boolean isStreamingNow() {
		return streaming && state == PlaybackState.Playing;
	}

	/** True while a track is loaded in the player (preparing, playing or paused). */
	public boolean hasTrack() {
		// Still true while paused; false after a stop, because releasePlayer clears player.
		return player != null && currentItem != null;
	}

	/** The now-playing text: the track's title, or its URL if it has none. */
	public String getTrackTitle() {
		if (currentItem == null) {
			return "";
		}
		// An empty or null title falls back to the URL.
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatModeDefault() {
		// With no playlist, the mode last given to setRepeatMode.
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public Playlist.ShuffleMode getShuffleModeDefault() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
