package com.briralin.presley.songsapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService running LOAD, EXPAND and SAVE one at a time on its worker thread. It reports
 * results through local broadcasts and writes each status change to preferences, so other
 * components can ask what it is doing.
 */
public class Audio502821_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.briralin.presley.songsapp.Audio502821.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.briralin.presley.songsapp.PlaylistManager.";
	
	public static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	
	public static final String ACTION_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * This is the action prefix without its trailing dot, so it ends in
	 * "Audio502821.PlaylistManager".
	 */
	private static final String PREFS_FILE =
			ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS =
			"STATUS";
	
	/** Maximum age (in msecs) of playlist that can be loaded from a file without expanding it */
	private static final long	DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;	// 1 day
	
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	private static Playlist currentPlaylist;

	// ------ Methods ------

	public Audio502821_PlaylistManager() {
	 	// Invoke IntentService constructor and supply the worker thread name
	 	super("Audio502821_PlaylistManager");
	}

	public static String getActionPrefix() {
		return Audio502821_PlaylistManager.ACTION_PREFIX;
	}

	/** Creates an Intent to load a playlist from a file */
	static Intent createLoadIntent(final Context context, final String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audio502821_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted. The one-day default applies only when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the one set just before this call, so the caller must call
		// updateStatus first.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}

	/** Gets the last known playlist processing status from preferences */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Read the playlist status from preferences
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws if the stored name is no longer a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {

			updateStatus(PlaylistStatus.SAVING);

			// Now that we have the playlist, save it to a file
			this.store = new Playlist.PlaylistLoader(playlist);
			if (this.store != null) {
				try {
					this.store.write(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (saved) {
				// Broadcast to listeners that the playlist has been saved
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);

				this.broadcastManager.sendBroadcast(intent);

			} else {
				// File was not saved
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			// Invalid playlist or filename
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

		Playlist playlist = null;

		this.store = new Playlist.PlaylistLoader();
		if (this.store != null) {
			try {
				// The time is taken before loading, so a slow load does not add its own duration
				// to the playlist's age.
				final long now = System.currentTimeMillis();
				this.store.open(this, filename);
				// A cancelled or failed load returns null with ERROR_LOADING; the caller reports a
				// cancel in its place.
				if (!this.store.isCancelled() && !this.store.isInterrupted()) {
					// Loading was neither cancelled nor failed
					final long playlistAge = now - this.store.savedTimeMillis;
					// A negative age means the saved time is later than now, for example after a
					// clock change, and it is treated as stale. With maxAgeMillisecs = 86400000, a
					// playlist saved 25 hours ago is stale.
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						// Loaded playlist is too old. Re-expand it
						updateStatus(PlaylistStatus.STALE);

					} else {
						// Playlist is not too old. So return the playlist as the result
						playlist = this.store.read(this);
						updateStatus(PlaylistStatus.FRESH);

						// Let the audio service prepare the loaded playlist
						AudioService.playlistLoaded(playlist);
					}
				} else {
					// Nothing was loaded from the file, so leave the playlist object null
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException fnfe) {
				// Loading playlist from file failed
				updateStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ioe) {
				// Loading playlist from file failed
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void updateStatus(PlaylistStatus status) {

		this.status = status;

		// Save the playlist status to preferences so that it can be read later
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();		// editor values will be persisted in storage
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a readStatus call from another component right
				// after sees the new value.
				prefsEditor.commit();
			}
		}
	}

	/** Checks if the app is currently expanding a playlist */
	static boolean isExpanding(ContextWrapper context) {
		// Read the playlist status
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** Checks if the app is currently loading or expanding a playlist */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Read the playlist status
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Checks if the app is currently saving or expanding a playlist */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// Read the playlist status
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading/expanding that is in process
		if (this.status != PlaylistStatus.SAVING
				&& this.store != null && (this.store.isStarted() || this.store.isRunning())) {
			this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent

		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				// Load the playlist from a file
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				Playlist playlist = null;
				boolean loaded = false;

				if (filename != null && !"".equals(filename)) {

					playlist = loadPlaylist(filename, maxAgeMillisecs);
					loaded = playlist != null;

					// A cancel is checked before success, so a playlist that was fully loaded is
					// still reported as cancelled and does not become current.
					if (this.cancelled
							|| (this.store != null && this.store.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						// Loading/expanding was cancelled
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (loaded) {
						// File was loaded successfully
						if (playlist != null) {
							// Broadcast to listeners that the playlist has been loaded
							Intent resultIntent = new Intent();
							resultIntent.setAction(ACTION_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is static, so it is shared with the static getters
							// and setter outside this service instance.
							currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							this.broadcastManager.sendBroadcast(resultIntent);
						}

					} else {
						// File does not exist, is too old or could not be loaded,
						// so broadcast that the playlist was not loaded
						Intent resultIntent = new Intent();
						resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, this.status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);

						this.broadcastManager.sendBroadcast(resultIntent);
					}
				} else {
					// Invalid filename
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				// Expand the old playlist to create the new playlist
				Playlist playlist = null;
				// EXPAND always starts from currentPlaylist, so a LOAD or setCurrentPlaylist call
				// must come first. Otherwise it reports ERROR_EXPANDING with no ids.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String oldPlaylistId = oldPlaylist.id;
					// A missing resource id stays 0, and getStringArray throws
					// Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean isSaving = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (this.cancelled) {

						playlist = null;
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;

					} else if (oldPlaylist != null) {

						Resources res = getResources();
						if (res != null) {

							// Create the expander with the old playlist's id and title
							this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if (this.expander != null) {

								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Copy the expansion settings from the old playlist to the expander
								this.expander.description = oldPlaylist.description;
								this.expander.category = oldPlaylist.category;
								this.expander.source = oldPlaylist.source;
								this.expander.format = oldPlaylist.format;

								// Expand the resource arrays and convert the result to a playlist
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander is a field that survives from earlier EXPAND requests, so a
					// cancelled expander from an earlier run also marks this one as cancelled.
					if (this.expander != null && this.expander.isCancelled()) {

						// Expansion was cancelled
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);

					} else if (playlist != null) {
						// Playlist expanded successfully
						updateStatus(PlaylistStatus.EXPANDED);

						// Let the audio service take the expanded playlist
						AudioService.playlistExpanded(playlist);

						// Broadcast to listeners that the playlist has been expanded
						Intent resultIntent = new Intent();
						resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						this.broadcastManager.sendBroadcast(resultIntent);

						// Saving happens only after the EXPANDED broadcast, so listeners get
						// PLAYLIST_EXPANDED and then either PLAYLIST_SAVED or ERROR.
						if (isSaving) {
							// Save the playlist to a file
							savePlaylist(playlist, filename);
						}
					} else {
						// Expansion failed
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// No playlist to expand
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist. An invalid playlist or
				// filename moves it straight to ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);

				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled by onStartCommand(), so there is nothing to do here
			}
		}
	}

	/**
	 * Handles cancel requests right away, before the intent is queued
	 * for the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread while the worker may be busy, which is why the cancel flags
		// and the store and expander fields are volatile.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			// Cancel any playlist loading and expanding in progress
			this.cancelled = true;
			if (this.store != null) {
				this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}

			// Make sure to stop the service
			stopSelf();
		}
		// Cancel intents still go to super, so they are queued and reach onHandleIntent, where
		// they do nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
