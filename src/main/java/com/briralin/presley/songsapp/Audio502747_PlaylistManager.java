/*
 * Runs playlist jobs on the IntentService worker thread, where each queued intent is dispatched by
 * its action to one of three jobs: loading a saved playlist from a file, expanding the current
 * playlist with tracks from string-array resources, or saving it to a file. Each step records its
 * progress through setStatus, in a field and in shared preferences, so static helpers such as
 * getStatus and isLoading can read it from any context. Outcomes go out as local broadcasts
 * carrying the filename, playlist id or status name. The last loaded or expanded playlist is kept
 * in a static field shared with callers. A cancel intent is acted on in onStartCommand on the main
 * thread, which flags whichever loader or expander the worker thread is using.
 */
package com.briralin.presley.songsapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio502747_PlaylistManager extends IntentService
{
    // Playlist currently being loaded or expanded
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced by each expand. Both this field and the loader are volatile because onStartCommand
     * and onDestroy run on the main thread and cancel the objects the worker thread last created.
     */
    private volatile Playlist.PlaylistBuilder expander;

    // Status of playlist
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast send
     * its name, so the status has to be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    // Shared preferences name and prefixes used in action, broadcast and extra names
    private static final String PREFS_NAME = "com.briralin.presley.songsapp.Audio502747.PlaylistManager";
    private static final String PREFIX = PREFS_NAME + ".";
    private static final String EXTRA_PREFIX = "com.briralin.presley.songsapp.PlaylistManager.extra.";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Shared by all service instances and callers. It is replaced after a successful load or
     * expand and read by the save and expand jobs.
     */
    private static Playlist currentPlaylist;

    public Audio502747_PlaylistManager()
    {
        super("Audio502747_PlaylistManager");
    }

    /**
     * Builds an explicit load intent. The max age of 0 turns off the staleness check in
     * loadPlaylist, so a saved playlist of any age is accepted, whereas a load intent without this
     * extra gets a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent;
        intent = new Intent(ACTION_LOAD, null, context, Audio502747_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the read playlist only when the file opens, is neither cancelled nor interrupted,
     * and passes the age check. Every other path returns null with the reason recorded by
     * setStatus: NOT_FOUND for a missing file, ERROR_LOADING for other IOExceptions, and STALE for
     * an old save.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist;
        PlaylistStatus error;

        playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
           {
                // Taken before opening, so the age is measured from the start of the load.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                if (loader.isCancelled() || loader.isInterrupted())
                {
                    // Loading was cancelled or failed, so there is no playlist; the caller
                    // reports a cancel in place of this status.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    long age = now - loader.savedTimeMillis;

                    // Example: with maxAge 86,400,000 and a file saved 172,800,000 ms ago, age
                    // exceeds maxAge and the result is STALE. A saved time in the future gives a
                    // negative age and is also stale, while a maxAge of 0 or less skips the check
                    // entirely.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        // The saved playlist is too old

                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The caller accepts a playlist of any age or this one is fresh enough

                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.playlistLoaded(playlist);
                    }
                }

                return playlist;
            }
            catch (FileNotFoundException e)
            {
                error = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }

            // The playlist could not be loaded; record why

            setStatus(error);
        }

        return playlist;
    }

    /**
     * Reads the persisted value rather than the field, so it works from any component, and gives
     * UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored text
     * is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status;
        SharedPreferences preferences;
        String statusString;

        status = PlaylistStatus.UNKNOWN;
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREF_STATUS))
        {
            statusString = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    public static String getActionPrefix()
    {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes through a loader that wraps the playlist, and on success records SAVED and broadcasts
     * the filename. A null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING followed by an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        PlaylistStatus error;

        error = PlaylistStatus.ERROR_SAVING;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    android.content.Intent saveComplete;

                    saveComplete = new Intent();
                    saveComplete.setAction(BROADCAST_PLAYLIST_SAVED);
                    saveComplete.addCategory(Intent.CATEGORY_DEFAULT);
                    saveComplete.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(saveComplete);

                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }

        setStatus(error);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so
     * getStatus in another component sees the change once this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        SharedPreferences preferences;

        status = newStatus;
        preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor;

            editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name together with the filename and playlist id when they are
     * non-null. Callers set the status first so that receivers learn the reason.
     */
    private void broadcastError(String filename, String id)
    {
        android.content.Intent error;

        error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            error.putExtra(EXTRA_FILENAME, filename);
        }

        if (id != null)
        {
            error.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcaster.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status;

        status = getStatus(context);

        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status;

        status = getStatus(context);

        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish, but an active load is marked cancelled so its
        // result is not delivered.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isRunning() || loader.isStarted())
            {
                 // We're not going to return a playlist to the caller

                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null)
        {
            if (expander.isRunning() || expander.isStarted())
            {
                // We're not going to expand the playlist

                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            Playlist playlist;

            setStatus(PlaylistStatus.LOADING);

            playlist = null;

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing, the limit defaults to 24 × 60 × 60 × 1000 = 86,400,000
            // ms.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                playlist = loadPlaylist(filename, maxAge);

                // Checked after loadPlaylist returns, so a cancel replaces the ERROR_LOADING that
                // loadPlaylist recorded with CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null)
                {
                    Intent notLoaded;

                    notLoaded = new Intent();
                    notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason loadPlaylist recorded, such as NOT_FOUND or STALE.
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(notLoaded);
                }
                else if (playlist != null)
                {
                    Intent loaded;

                    loaded = new Intent();
                    loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast so receivers can fetch it through
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;

                    // Let the activity know a playlist was loaded and where

                    loaded.putExtra(EXTRA_FILENAME, filename);
                    loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(loaded);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            Playlist playlist;

            setStatus(PlaylistStatus.EXPANDING);

            playlist = null;
            String id = null;

            // Copied to a local so that a concurrent setCurrentPlaylist cannot swap the playlist
            // partway through the expand.
            final Playlist current = currentPlaylist;

            if (current != null)
            {
                id = current.id;

                // A resource id that is absent from the intent defaults to 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename still reads the flag, and
                // savePlaylist then rejects it with an error broadcast.
                final boolean shouldSave = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                }
                else if (current != null)
                {
                    Resources resources;

                    resources = getResources();

                    if (resources != null)
                    {
                        // The builder starts from the current playlist's id and title.
                        expander = new Playlist.PlaylistBuilder(current.id, current.title);

                        if (expander != null)
                        {
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] types;

                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            types = resources.getStringArray(trackTypesResId);

                            // The new playlist keeps the description, category, source and format of the
                            // current one, with the resource tracks added.
                            expander.description = current.description;
                            expander.category = current.category;
                            expander.source = current.source;
                            expander.format = current.format;

                            playlist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }

                // A cancel arriving through onStartCommand during the expand reports
                // CANCELLED_EXPANDING even when build returned a playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
                else
                {
                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is passed the expanded playlist.
                        AudioService.playlistExpanded(playlist);

                        if (playlist != null)
                        {
                            Intent expanded;

                            expanded = new Intent();
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the shared playlist before the broadcast, so receivers read
                            // the expanded version.
                            currentPlaylist = playlist;

                            // Let the activity know the expanded playlist is available

                            expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(expanded);
                        }

                        // Runs after the expanded broadcast, so receivers see EXPANDED before any
                        // saved or error broadcast.
                        if (shouldSave)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            }
            else
            {
                // With no current playlist there is nothing to expand, so the error carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever currentPlaylist holds; if none was loaded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            ; // Do nothing, cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent joins the worker queue, so a cancel takes
        // effect while a load or expand is still running. The cancel intent is still passed to
        // super and later reaches onHandleIntent, where it does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (!ACTION_CANCEL.equals(action))
            {
            }
            else
            {
                // Loading or expanding will be aborted

                cancelled = true;

                // If loading is in progress, mark it as cancelled

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                // If expanding is in progress, stop it

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stop the service, abandoning any loading or expanding in process

                stopSelf();
            }
        }

         return super.onStartCommand(intent, flags, startId);
    }
}
