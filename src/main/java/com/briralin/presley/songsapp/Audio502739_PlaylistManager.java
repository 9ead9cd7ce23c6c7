/*
 * Runs playlist work on an IntentService worker thread: load reads a playlist from a file and may
 * reject it by age, expand builds a new playlist from string-array resources with the current
 * playlist's id, title and metadata, and save writes the current playlist to a file. Each step
 * records a PlaylistStatus in a field and in shared preferences, which other components poll
 * through readStatus and its helpers, and reports its outcome as a local broadcast. The static
 * currentPlaylist is the shared result that load and expand replace and that expand and save read.
 * Cancel is handled on the main thread in onStartCommand, flagging any running loader or expander.
 */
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

public class Audio502739_PlaylistManager extends IntentService
{
	// Actions:

	private static final String ACTION_PREFIX = "com.briralin.presley.songsapp.Audio502739.PlaylistManager.";

    // Load a playlist from a file.
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	// Expand the current playlist, then notify the listener when done.
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    // Save the current playlist to the file named in the intent.
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    // Cancel potentially long-running tasks. Needs no parameters.
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extras:

    private static final String EXTRA_PREFIX = "com.briralin.presley.songsapp.PlaylistManager.";
    
    /**
     * Names the file for load and save and the optional save target after expanding, and is echoed
     * in loaded, not-loaded, saved and error broadcasts.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
    		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string; when the flag is set and the filename
     * is null, savePlaylist rejects the save and reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Broadcasts:

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Sent for every failure or cancel, carrying the status name and, when known, the filename or
	 * playlist id.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Shared Preferences:

	private static final String PREFS_FILENAME = "com.briralin.presley.songsapp.Audio502739.PlaylistManager";
    /**
     * Key under which setStatus stores the status name, so the state can be read from any Context
     * through readStatus.
     */
    private static final String PREFS_STATUS = "STATUS";

	public Audio502739_PlaylistManager()
	{
		super("Audio502739_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every handler broadcasts through this manager, so it is set here before IntentService
		// delivers any intent to onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
	        // ACTION_CANCEL has already been acted on by onStartCommand before it was queued, and
	        // any unknown action is ignored.
	        final String action = intent.getAction();

	        if (ACTION_LOAD.equals(action))
	        {
	            handleActionLoad(intent);
	        }
	        else if (ACTION_EXPAND.equals(action))
	        {
	            handleActionExpand(intent);
	        }
	        else if (ACTION_SAVE.equals(action))
	        {
	            handleActionSave(intent);
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	// No action required.
	        }
	    }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
		// so cancel is applied here at once rather than after the queued work.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
		        // Stop the service, and cancel any long-running tasks.
		        cancelled = true;
		        // The loader is flagged through its state field and the expander through cancel();
		        // the load and expand handlers check isCancelled once those calls return.
		        if (loader != null)
		        {
		        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		        }
		        if (expander != null)
		        {
		        	expander.cancel();
		        }
		        stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader is not cancelled while the status is SAVING, because savePlaylist uses the same
		// field for writing.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isStarted() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isStarted())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio502739_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero disables the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

    //
	// Expand an existing playlist and save it.
	//

	private void handleActionExpand(Intent intent)
	{
		// Recorded first so isExpanding and isLoadingOrExpanding report the work to other
		// components while it runs.
		setStatus(PlaylistStatus.EXPANDING);

		Playlist playlist = null;
		String playlistId = null;
		// A local copy keeps one playlist for the whole expansion even if setCurrentPlaylist
		// replaces the static field meanwhile.
		Playlist currentPlaylistLocal = currentPlaylist;

		if (currentPlaylistLocal != null)
		{
			playlistId = currentPlaylistLocal.id;

			// All four ids must name string arrays; the 0 defaults name no resource.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saving = !("".equals(filename));
			saving = saving && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// A cancel received before this point stops the expansion before any builder is made.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistLocal.id);
				return;
			}
			else
			{
				if (currentPlaylistLocal != null)
				{
					Resources r = getResources();
					if (r != null)
					{
	                    // Make a new playlist builder from the current one.
						expander = new Playlist.PlaylistBuilder(currentPlaylistLocal.id,
								currentPlaylistLocal.title);
						if (expander != null)
						{
			                String urls[] = r.getStringArray(filesResId);
			                String titles[] = r.getStringArray(titlesResId);
			                String descriptions[] = r.getStringArray(descriptionsResId);
			                String types[] = r.getStringArray(typesResId);
			                // The builder takes id and title from the current playlist and the
			                // rest of the metadata is copied, so the expanded playlist replaces it
			                // under the same id.
			                expander.description = currentPlaylistLocal.description;
			                expander.category = currentPlaylistLocal.category;
			                expander.source = currentPlaylistLocal.source;
			                expander.format = currentPlaylistLocal.format;
							playlist = expander.expand(urls, titles, descriptions, types).build();
						}
					}
				}
			}
			
	        // Cancellation is checked before the result, so a cancelled expander reports
	        // CANCELLED_EXPANDING even when build() returned a playlist.
	        if ((expander != null) && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
	        else if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// The audio service is told about the expanded playlist; currentPlaylist is
				// replaced only below.
				AudioService.playlistExpanded(playlist);
				if (playlist != null)
				{
					// Put the expanded playlist where everyone else can find it.
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // currentPlaylist is replaced before the broadcast goes out, so receivers
		            // calling getCurrentPlaylist get the expanded playlist.
		            currentPlaylist = playlist;
		            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saving)
				{
					savePlaylist(playlist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else
		{
			// Without a current playlist nothing can be expanded, so the error carries neither
			// filename nor id.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	}

    //
	// Save the current playlist to a file.
	//

	private void handleActionSave(Intent intent)
	{
		setStatus(PlaylistStatus.SAVING);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING and an error broadcast naming the file.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Tell everyone the playlist is saved.
	            Intent intent = new Intent();
	            intent.setAction(BROADCAST_PLAYLIST_SAVED);
	            intent.addCategory(Intent.CATEGORY_DEFAULT);
	            intent.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(intent);
	            return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	//
	// Load a playlist from a file.
	//

	private void handleActionLoad(Intent intent)
	{
		setStatus(PlaylistStatus.LOADING);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Defaults to one day when the extra is missing.
		long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		// An absent or empty filename fails at once, before any loader is made.
		if ((filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
        Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
        // Any cancel flag discards the result: for example a cancel during open makes loadPlaylist
        // set ERROR_LOADING and return null, and this branch replaces that with CANCELLED_LOADING.
        if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
        		((expander == null) || !expander.isCancelled()))
        {
	        if (playlist != null)
	        {
	        	if (playlist != null)
	            {
		            Intent loadIntent = new Intent();
		            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // Set before broadcasting so receivers see the loaded playlist through
		            // getCurrentPlaylist.
		            currentPlaylist = playlist;
		            loadIntent.putExtra(EXTRA_FILENAME, filename);
		            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            broadcastManager.sendBroadcast(loadIntent);
	            }
	        }
	        else
	        {
	            // A null playlist without a cancel is reported with the status loadPlaylist left,
	            // such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell the causes
	            // apart.
	            Intent loadIntent = new Intent();
	            loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            loadIntent.putExtra(EXTRA_STATUS, status.name());
	            loadIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(loadIntent);
	        }
        }
        else
        {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
        }
	}


	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread both read
	 * and write these.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing resets this flag, so once a cancel arrives every later load or expand handled by
	 * this service instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored name matching no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME,
        		Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_STATUS))
        {
			readStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.LOADING) ||
				(readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.SAVING) ||
				(readStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * commit writes synchronously, so a readStatus call in this process sees the new status as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME,
        		Context.MODE_PRIVATE);
        if (prefs != null)
        {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null)
        	{
    			editor.putString(PREFS_STATUS, status.name());
                editor.commit();
        	}
        }
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		PlaylistStatus failureStatus = null;
		// Stored in the field before opening so onStartCommand and onDestroy can cancel it during
		// open or read.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long requestedAt = System.currentTimeMillis();
				loader.open(this, filename);
				
				// This early return yields null; a cancel is reported by the caller, which
				// replaces this status.
				if (loader.isCancelled() || loader.isInterrupted())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// For example, a request at 1000 with savedTimeMillis 400 gives an age of 600, which is
				// stale under a maximum of 500; a savedTimeMillis of 1200 gives -200, which is rejected
				// as dated in the future.
				long age = requestedAt - loader.savedTimeMillis;
				// A positive maximum age rejects playlists that are too old or dated in the future.
				if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// The playlist is read only after the age check, so a stale file is opened but
				// never read.
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.playlistLoaded(playlist);
			}
			catch (FileNotFoundException ex)
			{
				// A missing file gets NOT_FOUND without a stack trace; other IOExceptions are
				// printed and give ERROR_LOADING.
				failureStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (failureStatus != null)
			{
				setStatus(failureStatus);
			}
		}
		return playlist;
	}

    private void broadcastError(String filename, String playlistId)
    {
        // The status sent is the field's current value, so every caller sets the failure status
        // before calling this.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
        	errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
