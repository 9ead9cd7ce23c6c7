/*
 * Shows one playlist as a scrolling list with play, pause, previous, next, shuffle and repeat
 * controls. Playback runs through a bound AudioService, and row cache states come from a bound
 * AudioCacheService. onCreate either asks Audio502747_PlaylistManager to load a saved playlist
 * file or builds the playlist from resource arrays. The manager's broadcasts, the audio service's
 * broadcasts and the row context menu all act on the shared playlist and audioService fields.
 * onStart binds both services and registers the local receivers; onStop saves, unbinds and
 * unregisters them. Shuffle and repeat choices live in app preferences and are reapplied to each
 * playlist the screen receives.
 */
package com.briralin.presley.songsapp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The class is the click listener for the control buttons and the adapter's row-click and
 * context-menu listener, so every user action reaches a handler in this class.
 */
@SuppressWarnings("unused")
public class Audio502747
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
////////////////////////////////////////////////////////////////////////////////////////////////////
// Private Methods
////////////////////////////////////////////////////////////////////////////////////////////////////

    private String buildNowPlayingText(AudioItem track)
    {
        // Builds the share text for a row. The title comes first, followed by whichever of album,
        // artist and year are non-empty, joined in a bracket. The result is always wrapped in the
        // listening_to format string, even when the built text is empty.
        StringBuilder text = new StringBuilder();
        if (track != null)
        {
            String title = track.title;
            if ( (title != null) && (title.length() > 0) )
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Example: title "Song", no album, artist "Bob" and year "1999" give "Song (Bob,
                // 1999)". A title with none of the three gives just "Song", with no brackets.
                if (haveAlbum || haveArtist || haveYear)
                {
                    text.append(title);
                    text.append(" (");
                    if (haveAlbum)
                    {
                        text.append(album);
                        if (haveArtist)
                        {
                            text.append(", ");
                            text.append(artist);
                        }
                        if (haveYear)
                        {
                            text.append(", ");
                            text.append(year);
                        }
                    }
                    else if (haveArtist)
                    {
                        text.append(artist);
                        if (haveYear)
                        {
                            text.append(", ");
                            text.append(year);
                        }
                    }
                    else if (haveYear)
                        text.append(year);
                    text.append(")");
                }
                else
                    text.append(title);

                // isNowPlaying decides whether the address is part of the shared text; a space
                // separates it from any text before it.
                if (track.isNowPlaying())
                {
                    if (text.length() > 0)
                        text.append(" ");
                    text.append(track.url);
                }
            }
            else
            {
                // With no title, only the track's address is shared, and isNowPlaying is not
                // consulted on this path.
                String url = track.url;
                if ( (url != null) && (url.length() > 0) )
                    text.append(track.url);
            }
        }
        return getString(R.string.listening_to, text.toString());
    }

    private boolean canWriteSettings()
    {
        // Below API 23 (M), writing system settings needs no runtime grant, so the check passes at
        // once and the storage-permission step runs directly.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private String getSoundTypeName(int type)
    {
        // Maps a RingtoneManager type to its label for toast messages. Only ringtone, notification
        // and alarm are valid; any other value throws, so callers must pass one of the three
        // constants used by setTrackAsSound.
        int resId = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private static String getEventName()
    {
        // Evaluates to "audio_event"; the callers discard the value.
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isUntriedUrl(String url)
    {
        // lastBadUrl is set by showTrackInfo when a live stream returned no metadata. A URL
        // matching it skips the network lookup the next time, and a null URL never counts as
        // untried.
        return (url != null) && !url.equals(lastBadUrl);
    }

    private boolean isCachedFileAvailable(String file)
    {
        // A cache key counts as available only while the cache service is bound and the file at
        // the path it maps the key to exists on disk. CacheUpdateTask uses this to decide whether
        // cached entries stay flagged.
        return (audioCacheService != null) && (file != null) && (file.length() > 0) &&
                new File(audioCacheService.getFilePath(file)).exists();
    }

    private void requestWriteSettingsThen(final int requestCode, int trackIndex)
    {
        // The request code and row are kept in fields because the flow resumes in onActivityResult
        // after the system settings screen returns. Every way out except OK resets both to -1.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings page for this package. Request
                                // code 50 is the value onActivityResult checks before resuming the
                                // pending sound request.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.briralin.presley.songsapp"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean hasPhoneService()
    {
        boolean result = false;

        // The result is false only when a telephony manager exists and reports PHONE_TYPE_NONE. A
        // device without one is treated as having phone service, so the ringtone option stays
        // available there.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null)
        {
            int type = manager.getPhoneType();
            result = (type != TelephonyManager.PHONE_TYPE_NONE);
        }
        else
            result = true;

        return result;
    }

    private void setTrackWithPermission(int requestCode, int trackIndex)
    {
        // The pending fields are set before the check because onRequestPermissionsResult reads
        // pendingTrackIndex once the user answers the system prompt.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without storage permission, a rationale dialog is shown first when the platform asks for
        // one; otherwise the system prompt opens directly. Either way the request code is 1, 2 or
        // 3, so the permission result can pick the sound type again.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dlg, int result)
                            {
                                switch (result)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when OK is pressed, not
                                        // captured earlier, so the code stored at entry is the one
                                        // passed to the system prompt.
                                        ActivityCompat.requestPermissions(Audio502747.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dlg)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // Codes 1, 2 and 3 match the context-menu group ids for ringtone, notification and
            // alarm. Any other code does nothing here, but the pending fields are still cleared.
            switch (requestCode)
            {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void applyToolbarColors(int toolbarColor)
    {
        // A value of -1 means the swatch had no colour. The icon colour then becomes the contrast
        // colour of the toolbar_theme style. When that attribute is missing, iconColor keeps its
        // current value.
        if (toolbarColor == -1)
        {
            int attrValue = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attrValue != 0)
            {
                toolbarColor = ThemeUtils.getContrastColor(ThemeUtils.getTheme(this, attrValue));
                iconColor = toolbarColor;
            }
        }
        else
            iconColor = toolbarColor;

        // accentColor is a blend of the toolbar theme and iconColor, and equals iconColor when
        // there is no toolbar_theme. The shuffle and repeat indicators use it for their off state,
        // so off looks different from on.
        accentColor = iconColor;
        int attrValue = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attrValue != 0)
            accentColor = ThemeUtils.blendColor(ThemeUtils.getTheme(this, attrValue), iconColor);

        // Set colors for top controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Each control may be absent from the inflated layout, so every lookup is checked before
        // it is tinted.
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(iconColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(iconColor);

        // Set colors for bottom controls
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(iconColor);

    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored. One Toast instance is reused, so a quick second
        // message replaces the text of the first instead of queueing a new toast.
        if ( (message != null) && (message.length() > 0) )
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The stored shuffle mode wins over everything else. The playlist, then the service
        // default, then SEQUENTIAL are used only when no preferences object is returned.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            // A stored name that is not a ShuffleMode constant makes valueOf throw, so only names
            // written by setShuffleMode belong under PLAYLIST_MODE.
            String modeName = prefs.getString
                    ("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleModeDefault();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // SEQUENTIAL tints the shuffle icon with accentColor and SHUFFLE with iconColor, so the on
        // state is the brighter of the two. The SHUFFLE case keeps the drawable already set.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int iconColor;
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = accentColor;
                    break;
                case SHUFFLE:
                    // use default icon color
                    iconColor = Audio502747.this.iconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = accentColor;
                    break;
            }

            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Turning shuffle on reorders the local playlist immediately; turning it off only changes
        // the mode field.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // The service's list is reshuffled only when it does not hold the same content as the
            // local list, or when there is no local list. When the contents match, it keeps its
            // current order.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean needShuffle = (playlist != null) ? !servicePlaylist.isSameContent(playlist) : true;
                if (needShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // commit writes synchronously, so the next getShuffleMode call, for example from
        // onPrepareOptionsMenu, already sees the new mode.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor spe = prefs.edit();
            if (spe != null)
            {
                spe.putString("PLAYLIST_MODE", mode.name());
                spe.commit();
            }
        }

        // The options-menu radio items pass null, so they change the mode without a toast; the
        // toolbar button passes a message.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same lookup order as getShuffleMode, with the REPEAT_MODE key and OFF as default. valueOf
     * throws for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            String modeName = prefs.getString
                    ("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatModeDefault();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * OFF uses the plain repeat icon in accentColor. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in iconColor, so any active repeat mode shows brighter than
     * OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            int iconColor;
            switch (mode)
            {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = accentColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    // use default icon color
                    iconColor = Audio502747.this.iconColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    iconColor = Audio502747.this.iconColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = accentColor;
                    break;
            }

            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service is told first so that the track now playing follows the new mode. Then the
        // local playlist, the icon and the stored preference are updated, in that order.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor spe = prefs.edit();
            if (spe != null)
            {
                spe.putString("REPEAT_MODE", mode.name());
                spe.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    protected void refreshAdapter()
    {
        // Nothing can be shown before onCreate has found the recycler.
        if (recycler == null)
            return;

        // The first call creates the adapter with this screen as context, row-click listener and
        // context-menu listener. Later calls only swap in the current playlist, which keeps the
        // adapter's existing rows and listeners.
        if (recycler.getAdapter() == null)
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio502747));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences is this screen's own preference file, separate from the named app
        // preferences that hold the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by savePlaylistState; 0 scrolls to the top on first run.
            int lastPos = prefs.getInt("listIndex", 0);

            // Use layout manager to position list to last viewed item
            if (layoutManager != null)
                layoutManager.scrollToPosition(lastPos);
        }

        // Autoplay needs both a playlist and a bound service. A track index from the launching
        // intent plays only when the service is still loading or is paused on a different
        // playlist, so playback already running is not interrupted. The index is reset to -1
        // afterwards, so it acts once.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Example: opened with AutoPlayTrack 3 while the service is paused on another
                // screen's playlist; thisPlaylistActive is false and isPaused is true, so track 3
                // starts and autoPlayTrack returns to -1.
                boolean thisPlaylistActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && !thisPlaylistActive))
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                    return;

                boolean thisPlaylistActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && !thisPlaylistActive))
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    protected void startPlaylistLoad(long maxAgeMilliseconds)
    {
        // Asks the playlist manager service to read the saved playlist file, passing a maximum
        // age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.briralin.presley.songsapp.Audio502747.PlaylistManager.action.LOAD", null,
                this, Audio502747_PlaylistManager.class);
        intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.FILENAME", "Audio502747_playlist.json");
        intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    protected void startRefreshAnimation()
    {
        // Before the options menu exists there is no refresh item to animate. progressWhenReady
        // then remembers the request, and onCreateOptionsMenu starts the spinner once the item is
        // found.
        boolean startWhenReady = true;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        }

        progressWhenReady = startWhenReady;
    }

    protected void stopRefreshAnimation()
    {
        // Clearing progressWhenReady as well stops a later onCreateOptionsMenu from restarting a
        // spinner that is no longer wanted.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        progressWhenReady = false;
    }

    protected void expandPlaylist()
    {
        // Start a service to expand the playlist
        Intent intent = new Intent("com.briralin.presley.songsapp.Audio502747.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio502747_PlaylistManager.class);
        // The builder carries the name, expand policy, stored modes and this class name. It
        // reaches the manager through the static setCurrentPlaylist slot, while the intent carries
        // the ids of the resource arrays and asks for a save after expanding.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_KEY;
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.tag = getClass().getName();
        Audio502747_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio502747_track_files);
        intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio502747_track_titles);
        intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio502747_track_descriptions);
        intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio502747_track_types);
        intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.FILENAME", "Audio502747_playlist.json");
        intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner is stopped by the PLAYLIST_EXPANDED broadcast, or by an ERROR broadcast
        // whose status is ERROR_EXPANDING.
        startRefreshAnimation();
    }

    protected void savePlaylist()
    {
        // Tell the playlist manager service to save our playlist
        Intent intent = new Intent("com.briralin.presley.songsapp.Audio502747.PlaylistManager.action.SAVE", null,
                this, Audio502747_PlaylistManager.class);
        intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.FILENAME", "Audio502747_playlist.json");
        // The playlist is handed over through the static slot before the SAVE intent is started,
        // so the manager finds it when it handles the intent.
        Audio502747_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTrackTitle(String title)
    {
        // Set status text for later restore
        statusText = title;

        // The title view is looked up lazily and cached. playTrackAt and onStop set it back to
        // null, which also makes the next refreshPlaybackUi rewrite the title from the service.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    protected void playTrackAt(int position)
    {
        // The local index moves first, so the row shows as current even when no service is bound
        // yet. The track itself is read from the adapter, and nothing is sent when there is no
        // adapter, no item or no service.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ( (track != null) && (audioService != null) )
        {
            // The service receives this playlist with resumeIndex 0 and play-on-load off. The
            // explicit play intent carrying TRACK_INDEX then selects the track, so loading the
            // playlist does not start a different one first.
            audioService.setPlaylist(playlist);
            // resumeIndex is reset to 0 every time the service receives a playlist from this
            // screen; the index to play travels in the intent extra instead.
            audioService.resumeIndex = 0;
            audioService.setPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.briralin.presley.songsapp.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;

            // When the service is not bound yet, the same play intent is used to bind it, and
            // onServiceConnected refreshes the controls. bindRequested stops onStart from binding
            // a second time meanwhile.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    /**
     * False whenever the service or the local playlist is missing. Otherwise it reports whether
     * the service's playlist matches this one, which gates the receivers, the play and pause
     * buttons and the seek bar.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;

        if ((audioService != null) && (playlist != null))
        {
            Playlist serviceList = audioService.getPlaylist();
            result = playlist.matches(serviceList);
        }

        return result;
    }

    protected void refreshPlaybackUi()
    {
        // The seek bar is looked up again on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ( (audioService != null) && isPlayingThisPlaylist() )
            {
                // Set up to get updates from the service
                seekBar.setEnabled(true);

                // The bar's maximum is the track duration, so the position values from the service
                // and from POSITION_CHANGED map straight onto it. A position or duration of -1 is
                // shown as 0:00.
                if (audioService.hasTrack())
                {
                    int seekLength = audioService.getDuration();
                    seekBar.setMax(seekLength);

                    // Update track info
                    if ( (trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)) )
                        setTrackTitle(audioService.getTrackTitle());

                    // Update time info and position
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    String text = "0:00";
                    if (duration != -1)
                        text = TimeFormatter.format(duration);
                    setTotalTimeText(text);

                    // While playing, progressUpdater runs after one second and keeps rescheduling
                    // itself only while the service is still playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // Set up for later broadcasts
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean isUser)
                    {
                        // Only changes made by the user move playback, and only when this playlist
                        // is the active one. The time label follows the drag in either case.
                        if (isUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // With no service, or the service on another playlist, the controls show an idle
                // no_track state. The blink is stopped so the time label stays visible, and the
                // rows redraw without a playing mark.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's state and index when a playlist
     * exists. With no fully visible row, -1 is stored as 0 so refreshAdapter scrolls to the top.
     */
    protected void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // RecyclerView.NO_POSITION is -1; storing 0 in its place keeps the value usable by
            // scrollToPosition in refreshAdapter.
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == RecyclerView.NO_POSITION)
                firstItemIndex = 0;

            // Save list position for later check on resume
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstItemIndex);
                    if (playlist != null)
                    {
                        editor.putString    ("playerState", playlist.playbackState.name());
                        editor.putInt       ("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getAppPreferences()
    {
        // Named app-wide preferences hold PLAYLIST_MODE and REPEAT_MODE, unlike the per-screen
        // file behind getPreferences.
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    void showTrackInfo(final AudioItem track, final ShoutcastMetadata metadata)
    {
        // The pending lookup is cleared at once. The switch from the progress dialog to the info
        // dialog is posted to the handler made on the main thread, so it runs after the current
        // callback returns.
        pendingTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // builds a fresh one through onCreateDialog. The scroll offset returns to the
                    // top for the new content.
                    removeDialog(GET_TRACK_INFO_DLG);
                    fillTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DLG);
                    // A live stream that produced no metadata has its URL recorded, so
                    // isUntriedUrl skips the network the next time its info is asked for.
                    if (track.type.isLiveStream() && (metadata == null || metadata == ShoutcastMetadata.none()))
                        lastBadUrl = track.url;
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem track, ShoutcastMetadata metadata)
    {
        String shoutcastText;
        // The none() object stands for "no metadata" and is compared by identity, so any other
        // instance counts as real metadata.
        if ( (metadata != null) && (metadata != ShoutcastMetadata.none()) )
        {
            // The description is placed under the title after a blank line. Example: title "Radio
            // X" and description "Hits" give "Radio X", an empty line, then "Hits". An empty
            // description leaves the title alone.
            String separator = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getDescription().length() > 0) ?
                    track.title + separator + separator + metadata.getDescription() : track.title;
            // Five lines in order: online or offline status, current and total listeners, peak
            // listeners, maximum listeners and bitrate. Each comes from a format string and is
            // separated by the platform line separator.
            shoutcastText = new StringBuilder()
                    .append(getString((metadata.online != 0) ?
                            R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.totalListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate))
                    .toString();
        }
        else
        {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }
        // Artist, album and year are always cleared on this path. onPrepareDialog hides the
        // sections whose text is empty, so a stream dialog shows only title, stream data and
        // description.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    // Brings the service's playlist in line with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing unless both the service and the new playlist exist. When the service holds
        // no playlist, the new one is handed over directly without copying an index or state.
        if ( (audioService != null) && (newPlaylist != null) )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.reset();
                // Both callers assign playlist = newPlaylist beforehand, so this compares the
                // service's list with the new list itself. A differing list that does not match
                // the new one returns early, and the service keeps its own playlist.
                if (!servicePlaylist.sameAs(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // The service's index is trusted only when its item is the track actually
                    // loaded. Otherwise the loaded track is looked up in the new list, first as an
                    // item and then by URL. Example: service index 5 holds another track, the
                    // loaded one is found at 2, so the new list's index becomes 2.
                    int serviceIndex = servicePlaylist.currentIndex();
                    if ( (serviceIndex == -1) ||
                            !AudioItem.sameTrack(servicePlaylist.itemAt(serviceIndex), audioService.getCurrentItem()) )
                    {
                        // Use the current track loaded by the service
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1)
                                serviceIndex = newPlaylist.indexOf(currentItem.url);
                        }
                        else
                            serviceIndex = -1;
                    }
                    // An index of -1, or any index outside the new list, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex))
                        newPlaylist.setCurrentIndex(serviceIndex);
                }

                // The service's playback state is copied so the rows of the new list show whether
                // the shared track is playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service is given the new playlist in every case where both are present, and
            // resumeIndex is reset to 0 in the same step, matching every other place that calls
            // setPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.resumeIndex = 0;
        }
    }

    /**
     * Connection to AudioService. It is bound in onStart or playTrackAt and unbound in onStop, and
     * serviceBound tracks whether it is connected.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder)
        {
            // The binder wraps a reference to the service instance. The null checks below cover a
            // reference that yields nothing.
            Audio502747.this.audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Reopening the screen while this playlist is paused resumes the blinking time label,
            // the same as a Paused broadcast does.
            if ( (audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) )
            {
                if (blinker != null)
                    blinker.schedule();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty list matching this one, the screen
                // adopts the service's instance, and the adapter shows it, so index and state
                // changes are shared. With an empty or missing list, the service receives the
                // local one instead.
                if ( (servicePlaylist != null) && (servicePlaylist.size() != 0) )
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.resumeIndex = 0;
                        audioService.setPlayOnLoad(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumeIndex = 0;
                    audioService.setPlayOnLoad(false);
                }

                // Autoplay waits for the bind when onCreate started it. The explicit index wins
                // over the generic pending flag, and both are cleared so a later reconnection does
                // not play again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The icons are set from preferences, and the cache pass starts if the cache service
            // is already bound. Whichever connection arrives second starts CacheUpdateTask.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            startCacheUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // selectCache and loadAndMerge run before startCacheUpdate, so the update pass reads
            // entries that already include this screen's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio502747_cache.dat");
            startCacheUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Updates the rows' cache states once both services are bound
    private void startCacheUpdate()
    {
        // Requires both bindings. cacheTask is only reset to null in onStop, so the pass runs at
        // most once between onStart and onStop, even if the services reconnect.
        if (serviceBound && cacheBound && cacheTask == null)
        {
            cacheTask = new CacheUpdateTask(this);
            cacheTask.execute();
        }
    }

    void stopTitleBlink()
    {
        if (blinker != null)
        {
            // The blink is cancelled only once the time view has been found. The label is then
            // forced visible, because the blinker may have stopped on its invisible phase.
            if (currentTimeView != null)
            {
                blinker.cancel();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A service playing some other playlist counts as not playing here, so this screen shows
        // Play instead of Pause.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hands the chosen track to SetRingtoneService together with the playlist folder, so the
     * service can locate asset files. The request is refused when external storage is not mounted,
     * when the track is a live stream, or when asking for a ringtone on a device without
     * telephony.
     */
    private void setTrackAsSound(int trackIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An invalid index yields null, which leads to the could-not-get-item toast below
                // instead of an exception.
                AudioItem track = playlist.isValidIndex(trackIndex) ?
                        playlist.itemAt(trackIndex) : null;

                if (track != null)
                {
                    // A live stream has no fixed file to copy, so it cannot
                    // become a sound.
                    if (track.type.isLiveStream())
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.briralin.presley.songsapp.SetRingtoneService.AUDIO_ITEM", track);
                        // The playlist folder travels with the track so the service can resolve a
                        // local file's path the same way onPrepareDialog builds asset paths.
                        intent.putExtra("com.briralin.presley.songsapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.briralin.presley.songsapp.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Both buttons share one click listener, which switches on the button value. Dismissing the
     * dialog with back or an outside touch reaches only the cancel listener, so callers clear
     * their pending state in both.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Nested Classes
////////////////////////////////////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The playlist check comes before any action is examined, so every broadcast, errors
            // included, is dropped while the service is on another playlist or unbound.
            String action = intent.getAction();

            // Ignore broadcasts that relate to a different playlist
            if (!isPlayingThisPlaylist())
                return;

            int position;
            String message;

            if ("com.briralin.presley.songsapp.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.briralin.presley.songsapp.extra.STATE");
                intent.getIntExtra("com.briralin.presley.songsapp.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Stopped resets the bar, time label and buttons and stops the blink. The
                    // title is blanked unless it already shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    // Preparing already shows the track title and the Pause button, so the screen
                    // reacts before audio actually starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;
                    // Playing runs a full refresh, which reads the duration and restarts the
                    // one-second progress updater.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused starts the blinking time label, which stays on until stopTitleBlink
                    // runs on a later state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.schedule();
                        break;
                    default:
                        break;
                }

                // After any state change the rows redraw, so the playing mark moves with the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.briralin.presley.songsapp.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra moves the bar to 0. Nothing changes while the seek
                    // bar has not been looked up.
                    position = intent.getIntExtra("com.briralin.presley.songsapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.briralin.presley.songsapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                message = intent.getStringExtra("com.briralin.presley.songsapp.extra.NOW_PLAYING_TEXT");
                if (message != null && message.length() != 0)
                {
                    // A non-empty now-playing text is replaced with an empty title when the
                    // service is stopped and the screen is not showing no_track. A missing or
                    // empty text shows no_track.
                    if ( (audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)) )
                        message = "";
                }
                else
                    message = getString(R.string.no_track);

                setTrackTitle(message);
            }
            else if ("com.briralin.presley.songsapp.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.briralin.presley.songsapp.broadcast.ERROR".equals(action))
            {
                // Error text from the service replaces the title until the next state or
                // now-playing broadcast.
                message = intent.getStringExtra("com.briralin.presley.songsapp.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.briralin.presley.songsapp.Audio502747.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist, or has one matching the old local list, so the service keeps following
                // this screen after the reload.
                boolean needsUpdate = (audioService != null) &&
                        ( (audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(Audio502747.this.playlist) );
                // Stored shuffle and repeat modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio502747_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back at once, so the file holds the modes just
                    // applied.
                    savePlaylist();

                    if (needsUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumeIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service on this playlist starts the blinking time label, as after
                    // binding.
                    if ( (audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) )
                    {
                        if (blinker != null)
                            blinker.schedule();
                    }
                }
            }
            else if ("com.briralin.presley.songsapp.Audio502747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // If a file version of the internal playlist could not be found, expand it
                expandPlaylist();
            }
            else if ("com.briralin.presley.songsapp.Audio502747.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, except that no save is requested here, since the
                // expand intent asked the manager to save. The spinner stops even when no playlist
                // came back.
                boolean needsUpdate = (audioService != null) &&
                        ( (audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(Audio502747.this.playlist) );

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio502747_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needsUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumeIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.briralin.presley.songsapp.Audio502747.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.briralin.presley.songsapp.Audio502747.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.briralin.presley.songsapp.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // Only ERROR_EXPANDING needs handling, because an expansion is the only
                    // operation that starts the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate calls setContentView() first, so the layout's views exist for every
        // lookup below.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio502747_activity_title);

        // Use ViewStub for lazy init
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // setInflatedId(View.NO_ID) leaves the controls layout's own root id in place after
            // inflation.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View contentView = stub.inflate();
            if (contentView == null)
                stub.setVisibility(View.GONE);
        }

        // Set up bottom controls
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain the recycler; it is dereferenced here and later without a null
        // check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // -1 marks "no theme colour yet", so the default colour is fetched only when none is set.
        if (themeColor == -1)
            themeColor = DefaultTitleProvider.getDefaultColor(this);

        boolean showingTrackInfo;
        if (savedInstanceState != null)
        {
            // The local showingTrackInfo is also true while a metadata lookup was pending at save
            // time, whereas the field keeps only the saved dialog flag.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt
                    ("TrackInfoScrollY", 0);

            // Set default status text, this will be overridden
            // later if we have a playlist or a service
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown right away, and a later playback refresh may replace it.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean
                    ("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean
                    ("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            showingTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no autoplay; refreshAdapter and onServiceConnected act on any index of 0 or
            // more.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, Playlist.load reports whether a saved, expandable playlist
        // exists. If so, the refresh action is offered and the file is loaded. Otherwise the
        // playlist is built straight from the resource arrays and shown at once.
        if (!Audio502747_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.load(this,
                    R.array.Audio502747_track_types,
                    R.array.Audio502747_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: a fresh start gives a maximum age of 86,400,000 ms (one day). A restore
                // with the info dialog open, or a lookup pending, passes 0 instead.
                long maxAge = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_KEY;
                builder = builder.withResources(this,
                        R.array.Audio502747_track_files,
                        R.array.Audio502747_track_titles,
                        R.array.Audio502747_track_descriptions,
                        R.array.Audio502747_track_types);
                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.tag = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else
        {
            // While the manager is already busy, a fresh start computes the flags itself and a
            // restore keeps the saved ones. The spinner resumes if an expansion is running.
            if (savedInstanceState == null)
            {
                needRefreshAction = Playlist.load(this,
                        R.array.Audio502747_track_types,
                        R.array.Audio502747_track_files);
                playlistExpandable = needRefreshAction;
            }

            if (Audio502747_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys then control the music stream on this screen even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adContainer);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes the first tint come from the toolbar theme. onToolbarSwatchReady tints again
        // after onPostCreate.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps onStart from binding again while a bind started by playTrackAt is
        // still connecting.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.briralin.presley.songsapp.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.briralin.presley.songsapp.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start in which it is not connected; onStop unbinds
        // it.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Set up to receive broadcasts from the service
        if (audioReceiver == null)
        {
            // The receivers are created and registered once per start and set to null in onStop,
            // so each start registers exactly one instance of each.
            IntentFilter audioFilter = new IntentFilter("com.briralin.presley.songsapp.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.briralin.presley.songsapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.briralin.presley.songsapp.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.briralin.presley.songsapp.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.briralin.presley.songsapp.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        // Set up to receive broadcasts from the ringtone service
        if (ringtoneReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.briralin.presley.songsapp.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.briralin.presley.songsapp.SetRingtoneService.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, audioFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.briralin.presley.songsapp.Audio502747.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.briralin.presley.songsapp.Audio502747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.briralin.presley.songsapp.Audio502747.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.briralin.presley.songsapp.Audio502747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.briralin.presley.songsapp.Audio502747.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Until the service connects, this shows the idle no_track state; onServiceConnected
        // refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The first visible row is stored on every pause, so refreshAdapter can scroll back to it.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is written on stop unless the manager is already saving it.
        if (playlistExpandable && !Audio502747_PlaylistManager.isSaving(this))
            savePlaylist();

        // Cancel any active cache activity
        if (cacheTask != null)
        {
            // Cancelling the pass and clearing the field allows startCacheUpdate to run a fresh
            // pass after the next bind.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service, also while the bind is still connecting
        if (serviceBound || bindRequested)
        {
            // Unbinding covers a bind that is still connecting too, and both flags reset so the
            // next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unsubscribe from service broadcasts
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are dropped so they are looked up again. The spinner stops because the refresh
        // item may not survive to the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancel any active metadata task
        if (pendingTask != null)
        {
            // A running metadata lookup is cancelled so its callback does not post to a destroyed
            // screen.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. Status EXPANDED expands again, and
        // SAVED reloads with a one-day maximum age.
        if (playlistExpandable)
        {
            AdLoader.resume();

            PlaylistStatus status = Audio502747_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen. If the permission was granted, the stored
        // request continues into the storage-permission step; otherwise it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setTrackWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 come from setTrackWithPermission. A grant sets the stored row as ringtone,
        // notification or alarm sound. The pending fields are cleared after every answer, granted
        // or not.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DLG:
                // The dialog is filled from the trackInfo fields. Each section's heading, divider
                // and text are shown only when the value is non-empty and hidden with GONE
                // otherwise. Nothing is done when the flag is off or the view was never inflated.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView textView;

                    // Adjust UI layout based on valid content
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String title;
                        // A missing or empty title falls back to the track_has_no_title string
                        // instead of hiding the title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            title = trackInfoTitle;
                        else
                            title = getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    View headingItem = trackInfoView.findViewById(R.id.artist_heading);
                    View lineItem = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingItem != null)
                            headingItem.setVisibility(View.VISIBLE);
                        if (lineItem != null)
                            lineItem.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingItem != null)
                            headingItem.setVisibility(View.GONE);
                        if (lineItem != null)
                            lineItem.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingItem = trackInfoView.findViewById(R.id.album_heading);
                    lineItem = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingItem != null)
                            headingItem.setVisibility(View.VISIBLE);
                        if (lineItem != null)
                            lineItem.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingItem != null)
                            headingItem.setVisibility(View.GONE);
                        if (lineItem != null)
                            lineItem.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingItem = trackInfoView.findViewById(R.id.year_heading);
                    lineItem = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingItem != null)
                            headingItem.setVisibility(View.VISIBLE);
                        if (lineItem != null)
                            lineItem.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingItem != null)
                            headingItem.setVisibility(View.GONE);
                        if (lineItem != null)
                            lineItem.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingItem = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineItem = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) )
                    {
                        if (headingItem != null)
                            headingItem.setVisibility(View.VISIBLE);
                        if (lineItem != null)
                            lineItem.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingItem != null)
                            headingItem.setVisibility(View.GONE);
                        if (lineItem != null)
                            lineItem.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingItem = trackInfoView.findViewById(R.id.description_heading);
                    lineItem = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) )
                    {
                        if (headingItem != null)
                            headingItem.setVisibility(View.VISIBLE);
                        if (lineItem != null)
                            lineItem.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The saved scroll offset is applied in a posted runnable, after
                                // layout has measured the new text; an immediate scrollTo could be
                                // clamped to the old content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingItem != null)
                            headingItem.setVisibility(View.GONE);
                        if (lineItem != null)
                            lineItem.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case GET_TRACK_INFO_DLG:
            {
                final AudioItem track = pendingTrack;
                // The lookup starts each time the progress dialog is prepared. When a managed
                // dialog is restored, it restarts with the restored pendingTrack.
                if (track != null)
                {
                    // Live streams have no file tags, so the stream metadata task runs; a URL
                    // already recorded as bad skips the network and shows the basic info.
                    if (track.type.isLiveStream())
                    {
                        if (isUntriedUrl(track.url))
                        {
                            pendingTrack = track;
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfo.ResultListener()
                            {
                                @Override
                                public void onResult(ShoutcastMetadata metadata)
                                {
                                    // The stream result is passed on together with this screen and
                                    // the track it belongs to.
                                    new Audio502747$16(Audio502747.this, track).onMetadata(metadata);
                                }
                            });
                            pendingTask = task;
                            task.execute(new String[] { track.url });
                        }
                        else
                            showTrackInfo(track, ShoutcastMetadata.none());
                    }
                    else
                    {
                        pendingTrack = track;
                        // The handler merges the file's tags into a copy of the track. On
                        // completion it clears the pending state, resets the scroll offset and
                        // passes artist, album and year on.
                        FileMetadataHandler metadataHandler = new FileMetadataHandler(track)
                        {
                            @Override
                            protected void onTaskComplete(AudioItem metaItem)
                            {
                                pendingTask = null;
                                pendingTrack = null;
                                trackInfoScrollY = 0;
                                TrackInfo info = new TrackInfo();
                                info.artist = metaItem.artist;
                                info.album = metaItem.album;
                                info.year = metaItem.year;
                                new Audio502747$17(Audio502747.this, metaItem).onTrackInfo(info);
                            }
                        };

                        // Asset tracks are read from the app's assets, inside the playlist folder
                        // when one is set. For example, folder "music" and file "a.mp3" open
                        // "music/a.mp3". A playlist still loading after a restore has none yet.
                        if (track.isLocal())
                        {
                            AssetInfoTask task = new AssetInfoTask(metadataHandler);
                            pendingTask = task;
                            try
                            {
                                String fileName = track.url;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = (folder != null && !"".equals(folder)) ?
                                        folder + "/" + fileName : fileName;
                                // openFd throws IOException when no asset exists at the path; the
                                // catch below ends the lookup.
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            }
                            catch (IOException error)
                            {
                                // On failure the pending state is cleared and a fallback for the
                                // track is posted, so the progress dialog does not stay open.
                                error.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;

                                if (handler != null)
                                    handler.post(new Audio502747$18(this, track));
                            }
                        }
                        else
                        {
                            // Remote tracks are read by URL with the same handler, so the result
                            // looks the same for local and remote files.
                            UrlInfoTask task = new UrlInfoTask(metadataHandler);
                            pendingTask = task;
                            task.execute(new String[] { track.url });
                        }
                    }
                }
                else if (handler != null)
                    handler.post(new Audio502747$19(this));
                break;
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining the instance; onPause sets the flag back
        // to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save state for orientation changes and such
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is kept.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString  ("TrackInfoTitle",        trackInfoTitle);
        outState.putString  ("TrackInfoAlbum",        trackInfoAlbum);
        outState.putString  ("TrackInfoArtist",       trackInfoArtist);
        outState.putString  ("TrackInfoYear",         trackInfoYear);
        outState.putString  ("TrackInfoShoutcast",    trackInfoShoutcast);
        outState.putString  ("TrackInfoDescription",  trackInfoDescription);
        outState.putBoolean ("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean ("NeedRefreshAction", needRefreshAction);
        outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
        outState.putString  ("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int actualColor)
    {
        // Apply our UI colors when the swatch is ready
        if (swatchColor != -1)
        {
            // The first swatch colour, colorPrimaryDark from onPostCreate, paints the controls
            // background. The second, colorAccent, is passed on as the icon colour, with -1
            // falling back to the toolbar theme.
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.swatchColor);
        }

        applyToolbarColors(actualColor);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Up is offered when the theme's action bar style name contains "material"
        // (case-insensitive) and the parent class array is non-empty.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio502747_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The ad is loaded into the same container as in onCreate once delayed loading is allowed.
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adContainer);

    }

    @Override
    protected void onUserLeaveHint()
    {
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Event Handlers
////////////////////////////////////////////////////////////////////////////////////////////////////

    // PlaylistAdapter.ItemClickListener implementation
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // PlaylistAdapter.ContextMenuListener implementation
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position)
    {
        // Build appropriate context menu for the item
        if ( (playlist != null) && playlist.isValidIndex(position) )
        {
            AudioItem currentItem = playlist.itemAt(position);
            if (currentItem != null)
            {
                contextMenu.setHeaderTitle(currentItem.title);
                contextMenu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
                contextMenu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextMenu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextMenu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextMenu.add(4, position, 0,
                        R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateContextMenu. An id of -1 means the item
        // came from elsewhere and goes to the superclass.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info stores the row as pendingTrack and shows the progress dialog; onPrepareDialog
        // then starts the lookup.
        if (groupId == 6)
        {
            // Track info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.itemAt(position);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingTrack = audioItem;
                    showDialog(GET_TRACK_INFO_DLG);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1: // ringtone
                if (ringtoneEnabled)
                {
                    // Each sound type needs write-settings access first, then storage permission.
                    // The numeric code (1, 2 or 3) travels through both steps to pick the sound
                    // type at the end.
                    if (canWriteSettings())
                        setTrackWithPermission(1, position);
                    else
                        requestWriteSettingsThen(1, position);
                }
                return true;
            case 2: // notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setTrackWithPermission(2, position);
                    else
                        requestWriteSettingsThen(2, position);
                }
                return true;
            case 3: // alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setTrackWithPermission(3, position);
                    else
                        requestWriteSettingsThen(3, position);
                }
                return true;
            case 4: // share
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.itemAt(position);
                        if (track != null)
                        {
                            // The row's share text comes from buildNowPlayingText, with the
                            // default title as fallback when that text is empty.
                            String text = buildNowPlayingText(track);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to,
                                        DefaultTitleProvider.getTitle(this, themeColor));
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(intent);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case 11: // download and play when done
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.itemAt(position);
                    if ( (audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream() )
                    {
                        // The play intent is sent only after the download finishes. It carries the
                        // index, player type, playlist id, manager prefix, title and a pending
                        // load intent, so the service can rebuild the playlist later.
                        int requestId = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.briralin.presley.songsapp.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.briralin.presley.songsapp.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.briralin.presley.songsapp.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.briralin.presley.songsapp.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.briralin.presley.songsapp.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio502747_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.briralin.presley.songsapp.extra.TITLE", title);
                        Intent loadIntent = Audio502747_PlaylistManager.createLoadIntent(this,
                                "Audio502747_playlist.json");
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one.
                        playIntent.putExtra("com.briralin.presley.songsapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPending = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (playPending != null)
                        {
                            // With the cache service bound, the download is requested directly;
                            // otherwise the service is started with a DOWNLOAD intent that carries
                            // the same autoplay intent.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.url, false, true, playPending);
                            else
                            {
                                Intent intent = new Intent("com.briralin.presley.songsapp.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.briralin.presley.songsapp.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.briralin.presley.songsapp.extra.AUTOPLAY", true);
                                intent.putExtra("com.briralin.presley.songsapp.extra.AUTOPLAY_INTENT", playPending);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12: // enqueue download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.itemAt(position);
                    if ( (audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream() )
                    {
                        // Queues a download without autoplay, directly or through a DOWNLOAD
                        // intent when the cache service is unbound. Live streams and items that
                        // are not cacheable are skipped.
                        if (audioCacheService != null)
                            audioCacheService.enqueueDownload(audioItem.url);
                        else
                        {
                            Intent intent = new Intent("com.briralin.presley.songsapp.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.briralin.presley.songsapp.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.briralin.presley.songsapp.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13: // cancel download
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if ( (playlist != null) && (audioCacheService != null) )
                {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.url);
                }
                return true;
            case 14:
            case 15: // play track
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause track
                if ( (audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position) )
                {
                    // Pause and stop act only when this playlist is active and the row is
                    // playable. resumeIndex and play-on-load are reset first, so the service does
                    // not resume a track by itself.
                    audioService.resumeIndex = 0;
                    audioService.setPlayOnLoad(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17: // stop track
                if ( (audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position) )
                {
                    audioService.resumeIndex = 0;
                    audioService.setPlayOnLoad(false);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18: // reset play position
                if ( (audioService != null) && (playlist != null) )
                {
                    boolean updated = false;
                    // On the active playlist the service also seeks to 0. Otherwise only the
                    // cached progress is reset. The rows redraw only when one of the two happened.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position))
                    {
                        audioService.resumeIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.urlAt(position), 0);
                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.urlAt(position), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case 19: // delete download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null)
                    {
                        // Deletes the cached file directly, or through a DELETE intent when the
                        // cache service is unbound.
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(audioItem.url);
                        else
                        {
                            Intent intent = new Intent("com.briralin.presley.songsapp.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.briralin.presley.songsapp.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onClick(View view)
    {
        int viewId;

        if (view != null)
        {
            viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands the local playlist over and asks for its current index, or 0
                    // without a playlist. The service then continues from this screen's selection.
                    audioService.setPlaylist(playlist);
                    audioService.resumeIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.briralin.presley.songsapp.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.currentIndex() : 0);
                    intent.putExtra("com.briralin.presley.songsapp.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // With this playlist active, previous and next go to the service. Otherwise they
                // only move the local selection and redraw the rows, without starting playback.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The toolbar button toggles between the two shuffle modes and shows a toast for
                // the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case TRACK_INFO_DLG:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children. OK and cancel both clear showingTrackInfo, so the dialog is not
                // brought back after a restore.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dlg, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GET_TRACK_INFO_DLG:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling stops the lookup task and removes the dialog, so the
                                // next request builds a fresh progress dialog. With no task
                                // running, cancel only closes it.
                                if (pendingTask != null)
                                {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingTrack = null;
                                    removeDialog(GET_TRACK_INFO_DLG);
                                }
                            }
                        });
                dialog = progDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed starts here via progressWhenReady.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // menuEmpty is false, so the base class always reports the menu as shown.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleGroup = shuffleMenuItem.getSubMenu();
            if (shuffleGroup != null)
            {
                // The submenus' radio items are checked from the stored modes each time the menu
                // opens, so they match changes made with the toolbar buttons.
                shuffleMenuItem = shuffleGroup.findItem
                        ((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (shuffleMenuItem != null)
                    shuffleMenuItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatGroup = repeatMenuItem.getSubMenu();
            if (repeatGroup != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatMenuItem = repeatGroup.findItem(id);
                if (repeatMenuItem != null)
                    repeatMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // The shuffle items leave result false, so they also reach the superclass handler.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist; without one the item falls through
                // to the superclass.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
            {
                String titleText = "";
                // With a track in the service, the text is its title unless it is no_track, plus
                // the address for now-playing items. Otherwise the local current item is used.
                // Empty text falls back to the default title.
                if (audioService != null && audioService.hasTrack())
                {
                    // Get the title, placeholder, or name of a web page
                    String trackTitle = audioService.getTrackTitle();
                    if ( (trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track)) )
                        titleText = getString(R.string.listening_to, trackTitle);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isNowPlaying())
                    {
                        if (titleText.length() > 0)
                            titleText += " ";
                        titleText += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1)
                    titleText = buildNowPlayingText(playlist.currentItem());

                if (titleText.length() == 0)
                    titleText = getString(R.string.listening_to,
                            DefaultTitleProvider.getTitle(this, themeColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);
                startActivity(shareIntent);

                break;
            }

            // Unhandled ids, including the Up button, go to the superclass, which finishes the
            // screen for home.
            default:
                result = false;
                break;
        }

        return result ? true : super.onOptionsItemSelected(item);
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Private Nested Classes
////////////////////////////////////////////////////////////////////////////////////////////////////

    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * The task reads the activity's playlist and service fields from a background thread. The
         * per-row loops check isCancelled so onStop can end a pass early.
         */
        Audio502747 activity;

        public CacheUpdateTask(Audio502747 activity)
        {
            this.activity = activity;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean needsUpdate = false;

            Playlist playlist = activity.playlist;
            if ( (playlist != null) && (activity.audioCacheService != null) )
            {
                // The network policy decides whether cached files stay in use and whether queued
                // downloads may resume in this pass.
                boolean allowsCache = NetworkPolicy.allowCache();
                boolean allowsDownload = NetworkPolicy.allowDownload();

                if (activity.audioService != null)
                {
                    boolean thisPlaylistActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    // The active track is the service's current item only when this playlist is
                    // the active one; otherwise AudioItem.none(), which no row is the same track
                    // as.
                    AudioItem activeTrack = thisPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.none();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.url;
                            boolean itemActive = audioItem.isSameTrack(activeTrack);

                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Flagged entries lose the flag when caching is not allowed or the
                                // file is gone. DOWNLOADED entries gain the flag when the file is
                                // usable and drop to NONE otherwise. Example: downloaded, file
                                // present and caching allowed gives flagged.
                                if (cacheItem.flagged)
                                {
                                    boolean keepCaching = allowsCache &&
                                            activity.isCachedFileAvailable(cacheItem.key);
                                    if (!keepCaching)
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        needsUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean needsCache = allowsCache &&
                                            activity.isCachedFileAvailable(cacheItem.key);
                                    if (needsCache)
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    needsUpdate = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads resume only when the network policy permits,
                                // and only for cacheable, non-live items.
                                if (allowsDownload && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if ( audioItem.isCacheable() && !audioItem.type.isLiveStream() )
                                        activity.audioCacheService.enqueueDownload(audioItem.url);
                                }
                                else if ( ( (status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING) ) &&
                                        (!thisPlaylistActive || !itemActive) )
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            // The active row shows STREAMING or PLAYING while audio runs and
                            // PAUSED while paused.
                            if (thisPlaylistActive && itemActive)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreamingNow())
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    needsUpdate = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the flag and download reconciliation
                    // runs, and no playing marks are changed.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.url;

                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.flagged)
                                {
                                    boolean needsCache = allowsCache &&
                                            activity.isCachedFileAvailable(cacheItem.key);
                                    if (!needsCache)
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        needsUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean needsCache = allowsCache &&
                                            activity.isCachedFileAvailable(cacheItem.key);
                                    if (needsCache)
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
            }

            // True when any row's cache state changed, which triggers a redraw.
            return needsUpdate;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The rows redraw only for a finished, uncancelled pass that changed something.
            if (!isCancelled() && result && (activity.recycler != null))
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands onTaskComplete a copy of its track with the file's non-empty tags in place.
     */
    abstract static class FileMetadataHandler implements ItemInfo.ResultListener
    {
        private final AudioItem track;

        FileMetadataHandler(AudioItem track)
        {
            this.track = track;
        }

        @Override
        public void onResult(ItemMetadata metadata)
        {
            // The copy keeps the track's URL, description and type; only title, album, artist and
            // year may come from the file.
            AudioItem item = new AudioItem(track.url, tag(metadata.title, track.title), track.description, track.type);
            item.album = tag(metadata.album, track.album);
            item.artist = tag(metadata.artist, track.artist);
            item.year = tag(metadata.year, track.year);
            onTaskComplete(item);
        }

        private static String tag(String value, String fallback)
        {
            // Example: an empty file artist and track artist "Bob" give "Bob"; a file artist "Ann"
            // gives "Ann".
            return (value != null && value.length() > 0) ? value : fallback;
        }

        protected abstract void onTaskComplete(AudioItem item);
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Private Fields
////////////////////////////////////////////////////////////////////////////////////////////////////

    private CacheUpdateTask cacheTask;

    /**
     * Each run swaps the time label between visible and invisible and flips blinkVisible.
     * Scheduling and cancelling happen through schedule and cancel.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs on the seek bar's message queue and reschedules itself every 1000 ms only while the
     * service is playing, so pausing ends the updates.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Dialog ids
    static final int TRACK_INFO_DLG = 2;
    /**
     * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
     * onPrepareDialog.
     */
    static final int GET_TRACK_INFO_DLG = 3;

    /**
     * Name of the app preferences holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private static final String PREFERENCES_NAME = "com.briralin.presley.songsapp.AudioActivity";

    private static boolean enabled = true;
    /**
     * One shared checker is enough because isReachable keeps no state between calls.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Package fields
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrack;
    /**
     * The running metadata lookup; it is cancelled by the progress dialog's cancel and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Last live-stream URL that gave no metadata. It is saved under LastBad7Html and read back in
     * onCreate.
     */
    volatile String lastBadUrl;
    boolean showingTrackInfo;
    /**
     * -1 until onCreate fetches the default colour; the share fallback passes it to
     * DefaultTitleProvider.
     */
    int themeColor = -1;

    // Protected fields
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    // Private fields
    private int swatchColor;
    private String statusText;
    /**
     * Sound request in progress across the permission and settings screens; -1 means none.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent; -1 means no autoplay.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;
    /**
     * Tints used until applyToolbarColors replaces them with theme-derived colours.
     */
    private int iconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * Switches for the context-menu sound and share entries and the share action in the options
     * menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when a saved playlist file backs this screen; it enables the refresh action, saving on
     * stop and reloading on restart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean needRefreshAction;
    /**
     * Set when a spinner was requested before the refresh menu item existed.
     */
    private boolean progressWhenReady;
    private boolean retainingInstance;
    /**
     * True from the bind call until onStop, even before the connection arrives.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean blinkVisible = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Made with the activity on the main thread, so posted dialog switches run there.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private CacheServiceBinding cacheLoader;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Private constants
    private final static String PLAYLIST_KEY = "Audio502747/playlist_934937_413647_502747";
}
