package com.briralin.presley.songsapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService to perform background operations on Playlists.
 */
public class Audio499983_PlaylistManager extends IntentService {
	
	/**
	 * The base name used by this service, followed by a dot.
	 */
	public static String getActionPrefix() {
		// Ends in a dot, unlike the preferences file name used by getStatus and setStatus, so it
		// is meant as a prefix.
		return "com.briralin.presley.songsapp.Audio499983.PlaylistManager.";
	}
	
	/**
	 * Static so it outlives each service instance; IntentService stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The broadcaster is used to send broadcast messages.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * When true, no more processing is done and any running work is cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The PlaylistLoader object
	 */
	private volatile Playlist.PlaylistLoader playlistWorker;
	/**
	 * The PlaylistBuilder that expands the playlist
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * The status of the IntentService
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Audio499983_PlaylistManager() {
		super("Audio499983_PlaylistManager");
	}
	
	/**
	 * Creates an intent for the LOAD action with the given filename.
	 *
	 * @param context an existing application context
	 * @param filename name of the playlist to load
	 * @return the created intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.briralin.presley.songsapp.Audio499983.PlaylistManager.action.LOAD", null,
				context, Audio499983_PlaylistManager.class);
		intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check, so a load intent from here always loads
		// whatever age the file is.
		intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist from a file. Loading is interrupted if the loader is cancelled.
	 *
	 * @param filename Local file to load the playlist from
	 * @param maxAgeMillis If the local version of the playlist is older than this value in milliseconds, it
	 * will not be loaded and null is returned instead.
	 * @return the newly loaded (fresh) Playlist, else null on any error.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistWorker = new Playlist.PlaylistLoader();
		if (playlistWorker != null) {
			try {
				final long startTimeMillis = System.currentTimeMillis();
				// Open the saved playlist. Throws IOException.
				playlistWorker.open(this, filename);
				if (playlistWorker.isCancelled() || playlistWorker.isInterrupted()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// A negative age means the saved time is in the future; it is treated as stale
				// too.
				final long ageMillis = startTimeMillis - playlistWorker.savedTimeMillis;
				// If the maximum age of the playlist in local storage was specified and the playlist is too
				// old then return null (i.e. didn't fail to load but didn't load either).
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Read the playlist from the input stream. Throws IOException.
				playlist = playlistWorker.read(this);
				setStatus(PlaylistStatus.FRESH);
				// Hand the loaded playlist to the AudioService.
				AudioService.playlistLoaded(playlist);
				return playlist;
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return null;
	}
	
	/**
	 * The current status of the service.
	 *
	 * @param context an existing application context
	 * @return The current status of the service.
	 */
	static PlaylistStatus getStatus(final android.content.ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = context
				.getSharedPreferences("com.briralin.presley.songsapp.Audio499983.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Stores the current playlist.
	 *
	 * @param playlist the playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Convenience method to test if the service is expanding a Playlist.
	 *
	 * @param context an existing application context
	 * @return true if the service is expanding a Playlist.
	 */
	static boolean isExpanding(final android.content.ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Convenience method to test if the service is loading or expanding a Playlist.
	 *
	 * @param context an existing application context
	 * @return true if the service is loading or expanding a Playlist.
	 */
	static boolean isLoadingOrExpanding(final android.content.ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Convenience method to test if the service is saving or expanding a Playlist.
	 *
	 * @param context an existing application context
	 * @return true if the service is saving or expanding a Playlist.
	 */
	static boolean isSaving(final android.content.ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving because an expand can save its result.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Create the IntentService
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Called to terminate the service.
	 */
	@Override
	public void onDestroy() {
		// A running save is left alone so that a playlist file is not cut off halfway.
		if (status != PlaylistStatus.SAVING && playlistWorker != null
				&& (playlistWorker.isStarted() || playlistWorker.isRunning())) {
			playlistWorker.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handles the LOAD, EXPAND, SAVE and CANCEL actions on the worker thread.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		
		// LOAD - Load a playlist from local storage.
		if ("com.briralin.presley.songsapp.Audio499983.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// The playlist filename parameter:
			final String filename = intent.getStringExtra("com.briralin.presley.songsapp.PlaylistManager.extra.FILENAME");
			// The maximum age of a playlist in local storage (default one day):
			final long maxAgeMs = intent.getLongExtra(
					"com.briralin.presley.songsapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			// Load the playlist from local storage:
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMs);
			
			// If the process was cancelled, return.
			if (cancelled
					|| playlistWorker != null && playlistWorker.isCancelled()
					|| playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Send a broadcast with a null or valid Playlist:
			if (playlist != null) {
				sendPlaylistLoadedBroadcast(filename, playlist);
			} else {
				sendPlaylistNotLoadedBroadcast(filename);
			}
		}
		
		// EXPAND - Expand the current playlist using the resource arrays given in the intent.
		else if ("com.briralin.presley.songsapp.Audio499983.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist newPlaylist = null;
			final Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String old_id = oldPlaylist.id;
			
			// The string array resources used for the expansion.
			final int filesResId = intent.getIntExtra("com.briralin.presley.songsapp.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.briralin.presley.songsapp.PlaylistManager.extra.TITLES_RES_ID",
					0);
			final int descriptionsResId = intent.getIntExtra(
					"com.briralin.presley.songsapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra(
					"com.briralin.presley.songsapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			// The playlist filename parameter:
			final String filename = intent.getStringExtra("com.briralin.presley.songsapp.PlaylistManager.extra.FILENAME");
			// Save the expanded playlist?
			final boolean save = !"".equals(filename)
					&& intent.getBooleanExtra("com.briralin.presley.songsapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
			
			// After a cancel nothing is expanded, and CANCELLED_EXPANDING is the only broadcast.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			}
			
			// Expand the old playlist to create a new playlist
			else if (oldPlaylist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// Copy the old playlist into a new PlaylistBuilder instance
					playlistExpander = new Playlist.PlaylistBuilder(old_id, oldPlaylist.title);
					if (playlistExpander != null) {
						// Get the expansion arrays from the app resources
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Set the new PlaylistBuilder instance attributes
						playlistExpander.description = oldPlaylist.description;
						playlistExpander.category = oldPlaylist.category;
						playlistExpander.source = oldPlaylist.source;
						playlistExpander.format = oldPlaylist.format;
						newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, old_id);
				return;
			}
			
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The service gets the expanded playlist; it becomes current here through
				// sendPlaylistExpandedBroadcast.
				AudioService.playlistExpanded(newPlaylist);
				// Send a broadcast.
				if (newPlaylist != null) {
					sendPlaylistExpandedBroadcast(newPlaylist);
				}
				// If specified, save the expanded playlist
				if (save) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, old_id);
			}
		}
		
		// SAVE - Save the current playlist to local storage.
		else if ("com.briralin.presley.songsapp.Audio499983.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = getCurrentPlaylist();
			
			// The playlist filename parameter:
			final String filename = intent.getStringExtra("com.briralin.presley.songsapp.PlaylistManager.extra.FILENAME");
			
			// Save the playlist to local storage:
			savePlaylist(playlist, filename);
		}
		
		else if ("com.briralin.presley.songsapp.Audio499983.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	/**
	 * The OnStartCommand code for the intent service.
	 * <blockquote>
	 * CANCEL is handled here, on the main thread.
	 * </blockquote>
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread, so it can flag a cancel while onHandleIntent is busy with
			// an earlier intent.
			if ("com.briralin.presley.songsapp.Audio499983.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel any running work.
				cancelled = true;
				if (playlistWorker != null) {
					playlistWorker.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping ends the worker after the current intent; queued intents are dropped.
				stopSelf();
			}
		}
		// The CANCEL intent is queued like the others and does nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Saves the playlist to local storage.
	 *
	 * @param playlist The playlist to save to local storage.
	 * @param filename The filename of the playlist.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		playlistWorker = new Playlist.PlaylistLoader(playlist);
		if (playlistWorker == null) {
			return;
		}
		try {
			// The status stays SAVING during the write, and onDestroy leaves a saving worker
			// running.
			playlistWorker.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Send the PLAYLIST_SAVED broadcast, and return, so that this method terminates.
			final Intent intent = new Intent();
			intent.setAction("com.briralin.presley.songsapp.Audio499983.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(intent);
			return;
		} catch (final IOException e) {
			e.printStackTrace();
			// Send the ERROR_SAVING broadcast, below.
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Saves the current status to a preferences file.
	 *
	 * @param status The current status.
	 */
	private void setStatus(final PlaylistStatus status) {
		// Kept in a field for this instance and in preferences so that other components can read
		// it through getStatus.
		this.status = status;
		final SharedPreferences pref = getSharedPreferences("com.briralin.presley.songsapp.Audio499983.PlaylistManager",
				Context.MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a status read right after this call sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error message with the current status.
	 *
	 * @param filename The filename of the playlist.
	 * @param playlist_id Playlist id when expanding.
	 */
	private void broadcastError(final String filename, final String playlist_id) {
		final Intent intent = new Intent();
		intent.setAction("com.briralin.presley.songsapp.Audio499983.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is sent, so setStatus must be called before each broadcastError.
		intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlist_id != null) {
			intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts the PLAYLIST_NOT_LOADED message.
	 *
	 * @param filename The filename of the playlist.
	 */
	private void sendPlaylistNotLoadedBroadcast(final String filename) {
		final Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction("com.briralin.presley.songsapp.Audio499983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedIntent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.STATUS", status.name());
		notLoadedIntent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(notLoadedIntent);
	}
	
	/**
	 * Broadcasts the PLAYLIST_LOADED message.
	 *
	 * @param filename The filename of the playlist.
	 * @param playlist The loaded Playlist
	 */
	private void sendPlaylistLoadedBroadcast(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent loadedIntent = new Intent();
			loadedIntent.setAction("com.briralin.presley.songsapp.Audio499983.PlaylistManager.broadcast.PLAYLIST_LOADED");
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Store this in the Playlist Manager.
			currentPlaylist = playlist;
			// The filename of the loaded playlist.
			loadedIntent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.FILENAME", filename);
			// The ID of the loaded playlist.
			loadedIntent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(loadedIntent);
		}
	}
	
	/**
	 * Broadcasts the PLAYLIST_EXPANDED message.
	 *
	 * @param playlist The newly expanded Playlist
	 */
	private void sendPlaylistExpandedBroadcast(final Playlist playlist) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.briralin.presley.songsapp.Audio499983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}
}
