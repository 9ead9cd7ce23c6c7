/*
 * Runs a screen that lists the tracks of one playlist, plays them through a bound AudioService and
 * tracks downloads through a bound AudioCacheService. onStart binds both services and registers
 * three local broadcast receivers, and onStop saves the playlist, unbinds and unregisters them.
 * The playlist is built from resource arrays, or is loaded, expanded and saved by
 * Audio502821_PlaylistManager, which answers through PlaylistManagerReceiver. Playback state flows
 * back through AudioServiceReceiver and a one-second progress poll. Context-menu actions either
 * set a track as a ringtone, notification or alarm sound after the needed permissions, or open a
 * track-info dialog filled by an asynchronous metadata task. Once both services are bound,
 * CacheSyncTask brings the cache states of the list items in line with the player and the files on
 * disk.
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

public class Audio502821 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable consults
	 * it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved in
	 * the instance state, and compared with the no_track string to decide whether a service title
	 * may overwrite it.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; almost every caller null-checks it
	 * because the activity can run before the service is bound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between the cache connection callback and onStop or a disconnect; onStart binds the
	 * cache service only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the sync task from startCacheSync until onStop cancels and clears it. Because nothing
	 * else clears it, at most one sync runs per start cycle.
	 */
	private Audio502821.CacheSyncTask cacheSyncTask;
	/**
	 * Root view of the track-info dialog (id 2), inflated in onCreateDialog and read by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Fields for the track-info dialog text. showTrackInfo or the ItemInfo callback fills them,
	 * onPrepareDialog reads them, and the instance state carries them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
	 * parcelable so a recreated activity knows a lookup was in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata lookup. Cancelling dialog 3 or destroying the activity cancels it, and the
	 * result handlers clear it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * URL of the last stream whose metadata lookup returned nothing. isUntriedUrl uses it to skip
	 * a second network lookup for the same stream.
	 */
	volatile String lastFailedUrl;
	/**
	 * Result of Playlist.load in onCreate. When true, the playlist is loaded, expanded and saved
	 * through the manager service instead of being built directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once both the playlist and the service exist; cleared after
	 * one attempt.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set when a configuration change retains an instance and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * True only when the refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu then starts it.
	 */
	private boolean progressActive;
	/**
	 * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when
	 * false.
	 */
	private boolean needsRefreshAction;
	/**
	 * True while the track-info dialog should be visible. Its OK and cancel handlers reset it, and
	 * it is saved so a rotated activity can show the dialog again.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheServiceBinding cacheBinding;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means no color chosen yet; onCreate replaces it with DefaultTitleProvider's default
	 * color.
	 */
	int themeColor = -1;
	/**
	 * RingtoneManager-mapped request code (1, 2 or 3) and list position that wait across a
	 * permission dialog or the write-settings screen; -1 in either means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tints only; applyThemeColors replaces both once the toolbar theme is known.
	 */
	private int activeColor = -0x20000001;
	private int inactiveColor = -0x20000001;
	/**
	 * serviceBound is set by the connection callback. serviceBindPending is set as soon as
	 * bindService is called, so onStart does not bind twice while a connection is still on its
	 * way, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * Switches checked both when building the context menu and when handling its selections.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Blink phase of the current-time view. Starting at false means the first blink step hides the
	 * view.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 if none. onServiceConnected
	 * or refreshList consumes it, whichever first finds both a playlist and the service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Keys in getActivityPrefs under which the shuffle and repeat mode names are stored.
	 */
	static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Playback connection: stores the service, syncs the UI with it and reconciles the activity's
	 * playlist with the service's before any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder holding a reference to the service; audioService is
			// null-checked below in case that reference yields nothing.
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;

			// Refresh first so the seek bar, times and buttons show the service state before the
			// playlist is reconciled.
			refreshPlaybackUi();
			// Reconnecting to a paused track of this playlist starts the time blink, as a Paused
			// broadcast would.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.schedule();
				}
			}

			// If the service already holds a non-empty playlist matching this one, the activity
			// adopts the service's instance so both share one current index and state. If the
			// service holds nothing, it receives this playlist. A non-empty, non-matching service
			// playlist is left alone.
			if (playlist != null
					&& audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null
						&& servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						// Resetting resumeIndex and clearing play-on-load means handing over the
						// list does not by itself start playback.
						audioService.resumeIndex = 0;
						audioService.setPlayOnLoad(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                            .getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumeIndex = 0;
					audioService.setPlayOnLoad(false);
				}

				// An explicit track from the intent wins over autoPlayFirst. Both are cleared so
				// refreshList does not start the same track again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			// The sync needs both services, so each connection callback tries to start it; only
			// the one that connects second succeeds.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Cache connection: stores the cache service, points it at the shared cache file, merges this
	 * activity's own cache file into it, and tries to start the sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			cacheBound = true;
			cacheService
                .selectCache("audio_cache.dat");
			cacheService
                .loadAndMerge("Audio502821_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Each run flips the current-time view between visible and invisible. It is scheduled while
	 * the player is paused, and stopBlink cancels it and leaves the view visible.
	 */
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView == null) {
				return;
			}

			if (blinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Polls the service once a second. A reading of -1 means no position, so the bar gets -1 and
	 * the text shows 0:00. It reschedules itself only while the service reports playing, and
	 * refreshPlaybackUi starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int timeReading = audioService.getPosition();
					if (timeReading != -1) {
						seekBar.setProgress(timeReading);
						setCurrentTimeText(
							TimeFormatter.format(timeReading));
					} else {
						seekBar.setProgress(timeReading);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. With title Song, artist A, no album and year 1999 it
	 * gives "Song (A, 1999)". For now-playing items the URL is appended, and an untitled item uses
	 * its URL alone. The text is then put into the listening_to string, so even a null item yields
	 * that string with an empty argument.
	 */
	private String describeTrack(AudioItem audio) {
		String status = "";
		if (audio != null) {
			String title = audio.title;
			if (title != null && title.length() > 0) {
				status = title;
				String artist = audio.artist;
				String album = audio.album;
				String year = audio.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the parts that are present go in the parentheses, joined by ", "; with only
				// an album and a year it gives "(Album, Year)".
				if (hasArtist || hasAlbum || hasYear) {
					status += " (";
					if (hasArtist) {
						status += artist;
						if (hasAlbum) {
							status += ", " + album;
						}
						if (hasYear) {
							status += ", " + year;
						}
					} else if (hasAlbum) {
						status += album;
						if (hasYear) {
							status += ", " + year;
						}
					} else if (hasYear) {
						status += year;
					}
					status += ")";
				}
				if (audio.isNowPlaying()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += audio.url;
				}
			} else {
				String url = audio.url;
				if (url != null && url.length() > 0) {
					status = audio.url;
				}
			}
		}
		status = getString(R.string.listening_to, status);
		return status;
	}

	/**
	 * Codes 1, 2 and 3 mean ringtone, notification and alarm. The pair is stored first so a
	 * permission callback can finish the job later. Without storage permission it shows a
	 * rationale dialog or requests the permission directly, using the same code as the request
	 * code. With the permission it applies the sound at once and clears the pending pair.
	 */
	private void setAudioWithPermission(int requestCode, int position) {
		pendingRingtoneType = requestCode;
		pendingItemIndex = position;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The OK button sends the permission request under the stored code; cancel, back
				// or any other button drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int index) {
								switch (index) {
								case DialogInterface.BUTTON_NEGATIVE:
									resetPendingRingtoneType();
									resetPendingItemIndex();
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio502821.this,
											new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
											},
											pendingRingtoneType);
									break;
								default:
									resetPendingRingtoneType();
									resetPendingItemIndex();
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								resetPendingRingtoneType();
								resetPendingItemIndex();
							}
					});
				return;
			}
			// The request code doubles as the sound type, so onRequestPermissionsResult can map a
			// grant back to ringtone, notification or alarm.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}
		switch (requestCode) {
		case 1:
			setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setItemAsSound(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// Cleared once the sound has been handed off, so a later permission or settings callback
		// cannot repeat it.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	private void resetPendingRingtoneType() { pendingRingtoneType = -1; }
	private void resetPendingItemIndex() { pendingItemIndex = -1; }

	/**
	 * Asks the manager service to load the playlist JSON file, passing the allowed age in
	 * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent(
				"com.briralin.presley.songsapp.Audio502821.PlaylistManager.action.LOAD", null, this,
				Audio502821_PlaylistManager.class);
		loadIntent.putExtra(
				"com.briralin.presley.songsapp.PlaylistManager.extra.FILENAME",
				"Audio502821_playlist.json");
		loadIntent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Completion path for stream lookups and for a failed asset lookup. It clears the task and
	 * pending item at once, then posts the dialog work to the handler, which belongs to the thread
	 * that created the activity, because result listeners may call in from elsewhere.
	 */
	void showTrackInfo(final AudioItem foundItem, final ShoutcastMetadata info) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Dropping the progress dialog (id 3) makes a later showDialog(3) create it
					// afresh.
					removeDialog(3);

					String newline = System.getProperty("line.separator");
					// ShoutcastMetadata.none() is compared by identity as the no-result marker, so
					// both null and that marker take the plain-title branch.
					if (info != null && info != ShoutcastMetadata.none()) {
						String nowPlayingText = info.getDescription();
						if (nowPlayingText.length() > 0) {
							// A stream with a now-playing text gets it below a blank line, for
							// example "Station" + newline + newline + "Artist - Song".
							trackInfoTitle = foundItem.title + newline + newline + nowPlayingText;
						} else {
							trackInfoTitle = foundItem.title;
						}
						// Five lines follow: online or offline, current and total listeners, peak
						// listeners, maximum listeners and bitrate.
						StringBuilder builder = new StringBuilder();
						builder.append(getString(info.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline));
						builder.append(newline);
						builder.append(getString(
								R.string.metadata_current_listeners,
								info.currentListeners,
								info.totalListeners));
						builder.append(newline);
						builder.append(getString(
								R.string.metadata_peak_listeners,
								info.peakListeners));
						builder.append(newline);
						builder.append(getString(
								R.string.metadata_max_listeners,
								info.maxListeners));
						builder.append(newline);
						builder.append(getString(
								R.string.metadata_bitrate,
								info.bitrate));
						trackInfoShoutcast = builder.toString();
					} else {
						trackInfoTitle = foundItem.title;
						trackInfoShoutcast = "";
					}

					// Streams carry no artist, album or year, so these are blanked and
					// onPrepareDialog hides the sections instead of showing the previous item's
					// values.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = foundItem.description;

					// A new dialog starts at the top; only a restored dialog uses a saved scroll
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
					isUntriedUrl(foundItem.url);
				}
			});
		}
	}

	/**
	 * SHUFFLE gets the active tint and SEQUENTIAL the inactive one. Only the sequential and
	 * fallback branches reset the drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch(mode) {
			case SEQUENTIAL:
				button.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				button.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, saves the mode
	 * name and shows the message if one is given. commit writes the preference synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// A service playlist with the same content as the one just shuffled is not
				// shuffled a second time.
				if (playlist == null || !servicePlaylist.isSameContent(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon; both use the active tint applied at the end.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		int activeColor;
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch(mode) {
			case OFF:
				imageView.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				activeColor = inactiveColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				activeColor = this.activeColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				activeColor = 
					ThemeUtils.getColor(this, R.attr.colorPrimary);
				imageView.setColorFilter(activeColor);
				activeColor = this.activeColor;
				break;
			default:
				imageView.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the new mode before the local playlist, so playback that is already running
	 * follows it. The preference keeps the mode across launches.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the index it receives; the cancel
	 * listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when live is true and the service
	 * is on this playlist. Both buttons are looked up lazily because onStop does not keep them.
	 */
	private void updatePlayPauseButtons(boolean live) {
		boolean current = live && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (current) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (current) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True if the given cached file name exists on disk.
	private boolean isCachedFilePresent(String fileName) {
		// Needs the bound cache service to resolve the path; an empty or null name counts as
		// absent.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null URL counts as already tried, so no lookup is started for it.
	 */
	private boolean isUntriedUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * On API 23 and later, changing system sounds needs the write-settings grant, which only the
	 * system settings screen can give. OK opens that screen for this package with request code 50,
	 * and onActivityResult resumes from the stored pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRingtoneType = requestCode;
		pendingItemIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int index) {
						switch (index) {
						case DialogInterface.BUTTON_NEGATIVE:
							resetPendingRingtoneType();
							resetPendingItemIndex();
							break;
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.briralin.presley.songsapp"));
							startActivityForResult(intent, 50);
							break;
						}
						default:
							resetPendingRingtoneType();
							resetPendingItemIndex();
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						resetPendingRingtoneType();
						resetPendingItemIndex();
					}
				});
	}

	// Carries the service's current track over to a reloaded playlist.
	private void matchPlaylist(Playlist newPlaylist) {
		// Keeps the current track when the manager delivers a rebuilt list. Example: the service
		// plays the item at index 4 and the new list has one more track in front of it, so indexOf
		// finds it at 5.
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.reset();
			// A different service playlist must still match the new list; otherwise the method
			// returns before handing the new list to the service.
			if (!servicePlaylist.sameAs(playlist)) {
				if (!servicePlaylist.matches(newPlaylist)) {
					return;
				}
				// The service list's own index is used while it still points at the playing item;
				// otherwise the item is looked up in the new list, first as an item, then by its
				// URL.
				int newIndex = servicePlaylist.currentIndex();
				if (newIndex == -1 || !AudioItem.sameTrack(
						servicePlaylist.itemAt(newIndex),
						audioService.getCurrentItem())) {
					AudioItem oldItem = audioService.getCurrentItem();
					if (oldItem != null) {
						newIndex = newPlaylist.indexOf(oldItem);
						if (newIndex == -1) {
							newIndex = newPlaylist.indexOf(oldItem.url);
						}
					} else {
						newIndex = -1;
					}
				}

				if (newPlaylist.isValidIndex(newIndex)) {
					newPlaylist.setCurrentIndex(newIndex);
				}
			}
			// Copying the playback state lets the new list render the same playing or paused
			// marker.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.resumeIndex = 0;
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * -1 means the color is derived from the toolbar theme's contrast color. The inactive color is
	 * a blend of the active one with the toolbar theme; without a toolbar theme it equals the
	 * active color, and with -1 as well the previous active color is kept. Transport controls and
	 * times get the active tint, the shuffle and repeat indicators the inactive one.
	 */
	private void applyThemeColors(int colorAccentDark) {
		if (colorAccentDark == -1) {
			int tbThemeRes =
				ThemeUtils.resolveAttr(
					this, R.attr.toolbar_theme);
			if (tbThemeRes != 0) {
				Context tbContext =
					ThemeUtils.getTheme(this, tbThemeRes);
				colorAccentDark = ThemeUtils.getContrastColor(tbContext);
				activeColor = colorAccentDark;
			}
		} else {
			activeColor = colorAccentDark;
		}
		inactiveColor = activeColor;

		int tbThemeRes =
			ThemeUtils.resolveAttr(
					this, R.attr.toolbar_theme);
		if (tbThemeRes != 0) {
			Context tbContext = ThemeUtils.getTheme(this, tbThemeRes);
			inactiveColor =
				ThemeUtils.blendColor(tbContext, activeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, item at a valid
	 * position, not a live stream, and a phone for ringtones. Only then does SetRingtoneService
	 * receive the item, its folder and the type. A position of -1, such as after a cleared pending
	 * pair, fails the index check and shows the error toast.
	 */
	private void setItemAsSound(int position, int ringtoneType) {
		AudioItem item = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
				return;
			}

			if (playlist.isValidIndex(position)) {
				item = playlist.itemAt(position);
			}
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
				return;
			}
			if (item.type.isLiveStream()) {
				Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
				return;
			}
			if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(
						this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.briralin.presley.songsapp.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.briralin.presley.songsapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.briralin.presley.songsapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType));
			Toast.makeText(this, message,
				Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the current index, then hands the whole playlist to the service and sends a play
	 * intent for that index. Without an adapter item or a service, only the local index changes.
	 * The title view is dropped so the next setTrackTitle looks it up again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
			.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumeIndex = 0;
			audioService.setPlayOnLoad(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra(
                "com.briralin.presley.songsapp.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;

			// If the service is not bound yet, it is bound with the same play intent and
			// onServiceConnected does the UI refresh.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, playbackConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		final int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * statusText is stored even when no title view exists, so the text survives into the instance
	 * state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Gives the manager an empty playlist carrying the current modes and this class's name as its
	 * tag, then sends EXPAND with the resource arrays to build it from. SAVE_AFTER_EXPANDING makes
	 * the manager save the result. PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop ends the
	 * refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.briralin.presley.songsapp.Audio502821.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio502821_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio502821/playlist_934937_413647_502821";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.tag = getClass().getName();
		Audio502821_PlaylistManager.setCurrentPlaylist(
				builder.build());
		intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio502821_track_files);
		intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio502821_track_titles);
		intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio502821_track_descriptions);
		intent.putExtra(
				"com.briralin.presley.songsapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio502821_track_types);
		intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.FILENAME", "Audio502821_playlist.json");
		intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist. It restores the scroll
	 * position that saveListPosition stored, defaulting to the top. Pending auto-play starts only
	 * while the service is loading or is paused on another playlist, and the pending flags are
	 * cleared after that one attempt either way.
	 */
	void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio502821));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			boolean playingThisPlaylist;
			if (autoPlayTrack >= 0) {
				playingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isLoading()
						|| (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				playingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isLoading()
						|| (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Named preferences file for the shuffle and repeat modes, separate from the getPreferences
	 * file that holds the list position.
	 */
	private SharedPreferences getActivityPrefs() {
		return getSharedPreferences(
			"com.briralin.presley.songsapp.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode name with OFF as the default. valueOf throws if the stored text is not
	 * a RepeatMode name. The fallback chain runs only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getActivityPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			String modeString = prefs.getString(PREF_REPEAT_MODE,
				Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatModeDefault();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getActivityPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			String modeString = prefs.getString(PREF_PLAYLIST_MODE,
				Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleModeDefault();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, with 0 when none is fully visible, plus the playback
	 * state name and current index of the playlist.
	 */
	void saveListPosition() {
		if (layoutManager != null) {
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION) {
				firstIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Central test for whether the service is playing this activity's list. Transport buttons,
	 * broadcasts and the seek bar act on the service only when it is true.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE disables
	 * ringtones.
	 */
	private boolean hasPhone() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the refresh item present, its action view becomes the progress layout and
	 * progressActive turns false. Without it, progressActive records the request for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			pending = false;
		} else {
			pending = true;
		}
		progressActive = pending;
	}

	private void resetSeekBarAndTime() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}

		progressActive = false;
	}

	/**
	 * Looks the seek bar up again on every call because onStop drops it. Playing this list enables
	 * the bar, sets its range, position and times, re-arms the one-second poll and wires user
	 * seeking. Otherwise everything is reset to 0:00 with the no_track title and the list is
	 * repainted.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service title replaces the shown text only when there is none or it is
					// the no_track text, so a now-playing text from a broadcast is kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int position = audioService.getPosition();
					String timeString;
					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int position,
							boolean fromUser) {
						// Only drags by the user seek, and only on this playlist; progress set by
						// the code itself is ignored here.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(position);
							}
							setCurrentTimeText(TimeFormatter.format(position));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopBlink();

			RecyclerView.Adapter adapter = recyclerView
				.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static current-playlist slot, then the
	 * SAVE intent names the file to write.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.briralin.presley.songsapp.Audio502821.PlaylistManager.action.SAVE", null,
				this,
				Audio502821_PlaylistManager.class);
		intent.putExtra(
				"com.briralin.presley.songsapp.PlaylistManager.extra.FILENAME",
				"Audio502821_playlist.json");
		Audio502821_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Restores visibility after cancelling, so a blink stopped in its hidden phase does not leave
	 * the time blank.
	 */
	void stopBlink() {
		if (blinkHelper == null || currentTimeView == null) {
			return;
		}
		blinkHelper.cancel();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id selects the action and its item id carries the list position;
	 * onContextItemSelected reads both back. Track info appears only for a present item, and
	 * ringtone also needs a phone.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist
                .itemAt(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(
                    6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone()) {
				menu.add(
                    1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(
						2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(
                    3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio502821_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
                R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Code 50 comes from the write-settings screen. The permission is checked directly rather
		// than through resultCode, and a grant resumes the stored sound request.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1
						&& pendingItemIndex != -1) {
					setAudioWithPermission(pendingRingtoneType,
							pendingItemIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts the current index, or index 0 without a
	 * playlist. Prev and next go through the service when it plays this list; otherwise they only
	 * move the local index and repaint the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumeIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.currentIndex() : 0;
				intent.putExtra(
                    "com.briralin.presley.songsapp.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.briralin.presley.songsapp.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView
                    .getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView
                    .getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between two states, announced by a toast.
			Playlist.ShuffleMode shuffle = getShuffleMode();
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeat = getRepeatMode();
			switch(repeat) {
				case OFF:
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(
							R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(
							R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(
							R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds a list position; -1 marks an entry that is not from this menu, so it
		// goes to super.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem audio = null;
		int group = item.getGroupId();

		switch (group) {
		// Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts the
		// actual lookup.
		case 6:
			// Handle track info selection.
			if (playlist == null) {
				break;
			}
			audio = playlist.itemAt(position);
			if (audio == null) {
				break;
			}
			audio.type.isLiveStream();
			pendingItem = audio;
			showDialog(3);
			break;
		// Groups 1 to 3 need the write-settings grant first and the storage permission second, and
		// share one code per sound type.
		case 1:
			if (!ringtoneEnabled) {
				break;
			}
			if (canWriteSettings()) {
				setAudioWithPermission(1, position);
			} else {
				requestWriteSettingsPermission(1, position);
			}
			break;
		case 2:
			if (!notificationEnabled) {
				break;
			}
			if (canWriteSettings()) {
				setAudioWithPermission(2, position);
			} else {
				requestWriteSettingsPermission(2, position);
			}
			break;
		case 3:
			if (!alarmEnabled) {
				break;
			}
			if (canWriteSettings()) {
				setAudioWithPermission(3, position);
			} else {
				requestWriteSettingsPermission(3, position);
			}
			break;
		// Sends the describeTrack text as plain text, or the default title in the listening_to
		// string when that text is empty.
		case 4: {
			if (!shareEnabled) {
				break;
			}
			Intent intent = null;
			if (playlist != null) {
				audio = playlist.itemAt(position);
				if (audio != null) {
					String trackInfo = describeTrack(audio);
					String text = trackInfo.length() == 0
							? getString(R.string.listening_to,
								DefaultTitleProvider.getTitle(this, themeColor))
							: trackInfo;
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			if (intent != null) {
				startActivity(intent);
			}
			break;
		}
		// Downloads a cacheable, non-live item and, once done, fires a PendingIntent that plays
		// this position through AudioService. That intent carries its own PendingIntent to reload
		// the playlist file. Each PendingIntent gets its own RequestCodes value so they stay
		// distinct. Without a bound cache service, the download is requested by intent.
		case 11:
			if (playlist == null) {
				break;
			}
			audio = playlist.itemAt(position);
			if (audio != null && audio.isCacheable()
					&& !audio.type.isLiveStream()) {
				int requestCode = RequestCodes.next();
				String audioTitle = audio.title;
				Intent audioIntent = new Intent("com.briralin.presley.songsapp.audio.action.PLAY", null, this,
						AudioService.class);
				audioIntent.putExtra(
                    "com.briralin.presley.songsapp.extra.TRACK_INDEX", position);
				audioIntent.putExtra("com.briralin.presley.songsapp.extra.PLAYER_TYPE", 0);

				if (playlist != null) {
					audioIntent.putExtra("com.briralin.presley.songsapp.extra.PLAYLIST_ID",
                        playlist.id);
				}
				
				audioIntent
					.putExtra(
						"com.briralin.presley.songsapp.extra.PLAYLIST_MANAGER_PREFIX",
						Audio502821_PlaylistManager
							.getActionPrefix());
				if (audioTitle != null && !audioTitle.isEmpty()) {
					audioIntent.putExtra(
                        "com.briralin.presley.songsapp.extra.TITLE", audioTitle);
				}

				Intent request = Audio502821_PlaylistManager
                    .createLoadIntent(this,
                        "Audio502821_playlist.json");

				audioIntent.putExtra(
					"com.briralin.presley.songsapp.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this,
                        RequestCodes.next(), request, 0));

				PendingIntent autoPlayIntent = PendingIntent.getService(
					this, requestCode, audioIntent, 0);
				if (autoPlayIntent == null) {
					Toast.makeText(
							this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					break;
				}
				if (cacheService != null) {
					cacheService.download(audio.url,
                        false, true, autoPlayIntent);
				} else {
					Intent dlIntent = new Intent(
						"com.briralin.presley.songsapp.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(),
						AudioCacheService.class);
					dlIntent.putExtra("com.briralin.presley.songsapp.extra.FROM_URI",
						audio.url);
					dlIntent.putExtra("com.briralin.presley.songsapp.extra.AUTOPLAY", true);
					dlIntent.putExtra(
                        "com.briralin.presley.songsapp.extra.AUTOPLAY_INTENT", autoPlayIntent);
					startService(dlIntent);
				}

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		// Queues a download with no auto-play, through the bound service or by intent.
		case 12:
			if (playlist == null) {
				break;
			}
			audio = playlist.itemAt(position);
			if (audio != null && audio.isCacheable()
					&& !audio.type.isLiveStream()) {
				if (cacheService != null) {
					cacheService.enqueueDownload(audio.url);
				} else {
					Intent pinIntent = new Intent(
                        "com.briralin.presley.songsapp.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					pinIntent.putExtra("com.briralin.presley.songsapp.extra.FROM_URI",
						audio.url);
					pinIntent.putExtra("com.briralin.presley.songsapp.extra.AUTOPLAY", false);
					startService(pinIntent);
				}
			}
			break;
		// Cancelling needs the bound cache service; without it nothing happens.
		case 13:
			if (playlist != null && cacheService != null) {
				audio = playlist.itemAt(position);
				if (audio != null) {
					cacheService.cancelDownload(audio.url);
				}
			}
			break;
		case 14:
		case 15:
			// Handle play and enqueue selection.
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop only act when the service is on this playlist and the position is
		// playable.
		case 16:
			// Handle pause selection.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isPlayable(position)) {
				audioService.resumeIndex = 0;
				audioService.setPlayOnLoad(false);
				Intent intent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			// Handle stop selection.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isPlayable(position)) {
				audioService.resumeIndex = 0;
				audioService.setPlayOnLoad(false);
				Intent intent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
		// Resets saved progress. On this playlist the service's current track is also rewound to
		// 0; otherwise only the cache entry is cleared.
		case 18:
			// Handle remove progress selection.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.matches(audioService.getPlaylist())
						&& playlist.isPlayable(position)) {
					audioService.resumeIndex = 0;
					audioService.setPlayOnLoad(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.urlAt(position), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.urlAt(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached copy, through the bound service or by intent.
		case 19:
			if (playlist == null) {
				break;
			}

			audio = playlist.itemAt(position);
			if (audio == null) {
				break;
			}
			if (cacheService != null) {
				cacheService.deleteItem(audio.url);
			} else {
				Intent deleteIntent = new Intent(
					"com.briralin.presley.songsapp.AudioCache.action.DELETE", null,
					getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.briralin.presley.songsapp.extra.FROM_URI",
					audio.url);
				startService(deleteIntent);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Every handled group consumes the selection.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate calls setContentView, so the layout exists before the lookups below.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio502821_activity_title);

		// Inflates the music controls. With NO_ID the inflated root keeps the id from its layout
		// file.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
		if (btnPrev != null) {
			btnPrev.setOnClickListener(this);
		}

		ImageButton btnNext = (ImageButton) findViewById(R.id.next);
		if (btnNext != null) {
			btnNext.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain the recycler; it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = DefaultTitleProvider.getDefaultColor(this);
		}

		boolean showInfo = false;
		// Restores the dialog state, title and refresh flags. A saved pendingItem counts as
		// showing info, so the playlist load below asks for a fresh copy.
		if (savedInstanceState != null) {
			showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showInfo = true;
			}

			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressActive = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// AutoPlayTrack selects a track to start once the service and playlist are both ready.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is idle, an expandable playlist is loaded from its file with an allowed
		// age of 86,400,000 ms (24 hours), or 0 when the info dialog is involved. A fixed playlist
		// is built straight from the resource arrays. When the manager is busy, its broadcast will
		// deliver the list, and only the animation is restored.
		if (!Audio502821_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.load(this,
                R.array.Audio502821_track_types,
                R.array.Audio502821_track_files);
			if (playlistExpandable) {
				needsRefreshAction = true;
				long allowedAge = 86400000L;
				if (showingTrackInfo || showInfo) {
					allowedAge = 0L;
				}
				loadPlaylist(allowedAge);
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(
						this);
				playlistBuilder.name = "Audio502821/playlist_934937_413647_502821";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder
						.withResources(this,
                            R.array.Audio502821_track_files,
                            R.array.Audio502821_track_titles,
                            R.array.Audio502821_track_descriptions,
                            R.array.Audio502821_track_types);
				resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.tag = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.load(this,
                    R.array.Audio502821_track_types,
                    R.array.Audio502821_track_files);
				needsRefreshAction = playlistExpandable;
			}

			if (Audio502821_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Initial tint from the toolbar theme; onToolbarSwatchReady may apply a palette color
		// later.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs: id 2 shows the track info, id 3 is the indeterminate progress dialog shown
	 * during a lookup. Cancelling dialog 3 cancels the lookup and removes the dialog so it is
	 * rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(
                R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Keeps the refresh item so start and stopRefreshAnimation can swap its action view, and
	 * starts a deferred animation now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(
                        R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needsRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancelling the lookup keeps a late result from showing a dialog on a destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled;

		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The list position is saved first, so refreshList restores it once the expanded list
		// arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		// Uses the service's title, plus the URL for a now-playing item, when the service has a
		// track. Otherwise it uses the playlist's current item, and as a last resort the default
		// title.
		case R.id.share: {
			String status = "";

			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTrackTitle();
				if (title != null
						&& title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					status = getString(R.string.listening_to,
						title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isNowPlaying()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += currentItem.url;
				}
			} else if (playlist != null && playlist.currentIndex() != -1) {
				status = describeTrack(playlist.currentItem());
			}

			if (status.length() == 0) {
				status = getString(R.string.listening_to,
					DefaultTitleProvider.getTitle(
						this, themeColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, status);
			startActivity(intent);
			handled = true;
			break;
		}
		// These two return false after changing the mode, so the item is also passed to
		// super.onOptionsItemSelected.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The position is saved on every pause so refreshList can restore it after recreation.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// For id 2 each section's heading, divider and text are shown or hidden together depending
		// on whether the text is empty.
		switch (id) {
		case 2:
			// Update track info dialog.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}

			TextView titleTextView = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (titleTextView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleTextView.setText(trackInfoTitle);
				} else {
					titleTextView.setText(getString(R.string.track_has_no_title));
				}
			}

			View artistHeadingView = trackInfoView
					.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}

			View albumHeadingView = trackInfoView
					.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) trackInfoView
					.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}

			View yearHeadingView = trackInfoView
					.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView
					.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeadingView = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}

			View descriptionHeadingView = trackInfoView
					.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posting lets the scroll run after the dialog is laid out; scrolling
						// before that would have no content height to scroll through.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
			break;
		// For id 3 the lookup starts here. Live streams use ShoutcastInfoTask unless their URL
		// already failed, local items read asset metadata, and other items read metadata from
		// their URL.
		case 3:
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isUntriedUrl(item.url)) {
						pendingItem = item;
						ShoutcastInfoTask infoTask = new ShoutcastInfoTask(
							new ShoutcastInfo.ResultListener() {
								@Override
								public void onResult(ShoutcastMetadata metadata) {
									// A stream with no metadata is remembered, so the next request
									// shows the plain title without a network lookup.
									if (metadata == null || metadata == ShoutcastMetadata.none()) {
										lastFailedUrl = item.url;
									}
									showTrackInfo(item, metadata);
								}
							});
						metadataTask = infoTask;
						infoTask.execute(new String[] { item.url });
					} else {
						showTrackInfo(item,
							ShoutcastMetadata.none());
					}
					break;
				}

				pendingItem = item;
				ItemInfo.ResultListener callback = new ItemInfo.ResultListener() {
					@Override
					public void onResult(ItemMetadata m) { String title = m.title, album = m.album, artist = m.artist, year = m.year;
						metadataTask = null;
						pendingItem = null;
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						removeDialog(3);
						showDialog(2);
					}
				};
				if (item.isLocal()) {
					AssetInfoTask infoTask =
						new AssetInfoTask(callback);
					metadataTask = infoTask;

					try {
						String playFile = item.url;
						// A playlist still loading after a restore has no folder yet.
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is the playlist folder plus the item URL, so folder audio
						// and URL a.mp3 give audio/a.mp3; an empty or missing folder leaves the
						// URL as is.
						if (folder != null
								&& !"".equals(folder)) {
							playFile = folder + "/" +
								playFile;
						}
						AssetFileDescriptor afd = getAssets().openFd(playFile);
						infoTask.execute(new AssetFileDescriptor[] { afd });
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, null);
								}
							});
						}
					}
				} else {
					UrlInfoTask infoTask =
						new UrlInfoTask(callback);
					metadataTask = infoTask;
					infoTask.execute(new String[] { item.url });
				}
			} else {
				// With no pending item there is nothing to look up, so the progress dialog is
				// removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored mode; an unexpected repeat mode falls
		// through to OFF.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				MenuItem itemToCheck = null;
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemToCheck = submenu.findItem(R.id.shuffle_mode_off);
				} else {
					itemToCheck = submenu.findItem(R.id.shuffle_mode_on);
				}
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				MenuItem itemToCheck = null;
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode) {
				default:
				case OFF:
					itemToCheck = submenu
							.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					itemToCheck = submenu
							.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					itemToCheck = submenu
							.findItem(R.id.repeat_mode_all);
					break;
				}
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Codes 1 to 3 come from setAudioWithPermission. An empty result array, which means the
		// request was cancelled, or a denial, leaves the sound unset.
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		// The pending pair is cleared for every request code, granted or not.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed on restart: an EXPANDED status leads to a new
		// expansion, and SAVED reloads the file with the 24-hour allowed age.
		if (playlistExpandable) {
			AdLoader.resume();

			PlaylistStatus status = Audio502821_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long allowedAge = 86400000L;
				loadPlaylist(allowedAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The pending item lets a recreated activity know a lookup was in progress.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the
		// stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				progressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefreshAction);
		savedInstanceState
				.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read from preferences each time the activity starts.
		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent binds with BIND_AUTO_CREATE, which creates the service if needed; the
		// pending flag stops repeated binds until the connection arrives.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;

			Intent playIntent = new Intent(
					"com.briralin.presley.songsapp.audio.action.START", null, this,
					AudioService.class);
			playIntent.putExtra(
					"com.briralin.presley.songsapp.extra.PLAYER_TYPE", 0);

			bindService(playIntent, playbackConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Receivers go to the local broadcast manager, so only broadcasts sent inside this app
		// reach them; onStop unregisters and nulls them so the next start registers them again.
		if (audioServiceReceiver == null) {
			IntentFilter playbackFilter = new IntentFilter(
					"com.briralin.presley.songsapp.broadcast.STATE_CHANGED");
			playbackFilter.addAction("com.briralin.presley.songsapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playbackFilter.addAction("com.briralin.presley.songsapp.broadcast.POSITION_CHANGED");
			playbackFilter.addAction("com.briralin.presley.songsapp.broadcast.TRACK_CHANGED");
			playbackFilter.addAction("com.briralin.presley.songsapp.broadcast.ERROR");
			playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						playbackFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.briralin.presley.songsapp.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.briralin.presley.songsapp.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
                "com.briralin.presley.songsapp.Audio502821.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.briralin.presley.songsapp.Audio502821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.briralin.presley.songsapp.Audio502821.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.briralin.presley.songsapp.Audio502821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.briralin.presley.songsapp.Audio502821.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						playlistFilter);
			}
		}

		// Runs before the service connects, so at first it shows the idle state;
		// onServiceConnected refreshes again.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding it, which would
		// write its own copy.
		if (playlistExpandable && !Audio502821_PlaylistManager
				.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling stops the per-item loop at its next check, and clearing the field lets the
		// next start run a new sync.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindPending) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are dropped so their holders look them up again in the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int colorPrimaryDark,
			int colorAccentDark) {
		// -1 means the swatch gave no dark primary; the music controls then keep their background.
		if (colorPrimaryDark != -1) {
			toolbarColor = colorPrimaryDark;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(colorAccentDark);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither result is acted on here.
			if ("com.briralin.presley.songsapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.briralin.presley.songsapp.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the manager's results. LOADED and EXPANDED both adopt the new list with the stored
	 * modes, carry over the playing track, repaint and hand the list on. LOADED also saves it.
	 * NOT_LOADED starts an expansion, and ERROR stops the animation for expansion failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playingThisPlaylist;
			Playlist.ShuffleMode mode;
			Playlist.RepeatMode repeatMode;
			Playlist newPlaylist;

			if ("com.briralin.presley.songsapp.Audio502821.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
				// Computed before the playlist is replaced, because it compares the service with
				// the old list. A service with no playlist counts as matching.
				playingThisPlaylist = audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				repeatMode = getRepeatMode();
				mode = getShuffleMode();
				newPlaylist = Audio502821_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist == null) {
					return;
				}
				playlist = newPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = mode;

				matchPlaylist(playlist);

				refreshList();
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());

				savePlaylist();

				if (playingThisPlaylist) {
					audioService.setPlaylist(playlist);
					audioService.resumeIndex = 0;
				}
				refreshPlaybackUi();

				if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkHelper != null) {
						blinkHelper.schedule();
					}
				}
			} else if ("com.briralin.presley.songsapp.Audio502821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				expandPlaylist();
			} else if ("com.briralin.presley.songsapp.Audio502821.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				playingThisPlaylist = audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				repeatMode = getRepeatMode();
				mode = getShuffleMode();
				newPlaylist =
					Audio502821_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;

					matchPlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumeIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.briralin.presley.songsapp.Audio502821.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
			} else if ("com.briralin.presley.songsapp.Audio502821.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
				String statusName = intent.getStringExtra(
						"com.briralin.presley.songsapp.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the status extra is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors service broadcasts into the UI, but only while the service plays this activity's
	 * list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.briralin.presley.songsapp.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
					.getStringExtra("com.briralin.presley.songsapp.extra.STATE");
				intent.getIntExtra("com.briralin.presley.songsapp.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or not a PlaybackState name.
				AudioService.PlaybackState playbackState =
					AudioService.PlaybackState.valueOf(state);
				switch(playbackState) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(
							audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					stopBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// A stop clears the title unless it already shows the no_track text.
				case Stopped:
					resetSeekBarAndTime();
					updatePlayPauseButtons(false);
					stopBlink();
					if (statusText != null
							&& !statusText.equals(
									getString(
										R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkHelper != null) {
						blinkHelper.schedule();
					}
					break;
				default:
					break;
				}

				// Every state change repaints the list so the row markers follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.briralin.presley.songsapp.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					return;
				}

				int position = intent
					.getIntExtra(
						"com.briralin.presley.songsapp.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else if ("com.briralin.presley.songsapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent
					.getStringExtra(
						"com.briralin.presley.songsapp.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped and a real title is
				// shown, the text is blanked instead.
				if (nowPlayingText == null
						|| nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(
								R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.briralin.presley.songsapp.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.briralin.presley.songsapp.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
					.getStringExtra(
						"com.briralin.presley.songsapp.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Starts only when both services are bound and no sync was started in this start cycle.
	 */
	private void startCacheSync() {
		if (serviceBound && cacheBound && cacheSyncTask == null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; doInBackground reads the activity's playlist and services through it
		 * on a background thread.
		 */
		Audio502821 activity;

		/**
		 * Returns whether any cache entry changed. Flagged entries lose the flag unless downloads
		 * are cache-only and the file exists; downloaded entries gain the flag in that case and
		 * otherwise fall back to NONE. Queued entries are queued again when downloads are allowed.
		 * Stale PLAYING or STREAMING entries become STOPPED, and the service's current item takes
		 * STREAMING, PLAYING or PAUSED.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				boolean wifiOnly = NetworkPolicy.allowCache();
				boolean allowed = NetworkPolicy.allowDownload();
				if (activity.audioService != null) {
					boolean match = activity.playlist.matches(
						activity.audioService.getPlaylist());
					// AudioItem.none() stands in when the service plays another list, so no item
					// is treated as the current one.
					AudioItem current = match ? activity.audioService
						.getCurrentItem() : AudioItem.none();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audio = activity.playlist
							.itemAt(i);
						if (audio == null) {
							continue;
						}
						String url = audio.url;
						boolean sameAsItem = audio.isSameTrack(current);
						if (activity.cacheService.isTracked(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.flagged) {
								// Example: a flagged entry whose file is missing is unflagged;
								// with the file present and cache-only downloads, it keeps the
								// flag.
								if (!(wifiOnly && activity.isCachedFilePresent(cacheItem.key))) {
									activity.cacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifiOnly && activity.isCachedFilePresent(cacheItem.key)) {
									activity.cacheService.setItemFlag(url,
										true);
								} else {
									activity.cacheService.setItemStatus(url,
										CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							if (allowed && status == CacheItem.CacheState.QUEUED) {
								if (audio.isCacheable()
										&& !audio.type.isLiveStream()) {
									activity.cacheService.enqueueDownload(
										audio.url);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!match || !sameAsItem)) {
								activity.cacheService.setItemStatus(url,
									CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						if (match && sameAsItem) {
							CacheItem.CacheState cacheState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreamingNow()) {
									cacheState = CacheItem.CacheState.STREAMING;
								} else {
									cacheState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									// An item that is neither playing nor paused gets no new
									// status.
									continue;
								}
								cacheState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setItemStatus(url, cacheState);
							changed = true;
						}
					}
				} else {
					// Without the playback service only the flag and downloaded checks run;
					// playback states are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audio = activity.playlist
							.itemAt(i);
						if (audio == null) {
							continue;
						}
						String url = audio.url;
						if (activity.cacheService.isTracked(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.flagged) {
								if (wifiOnly && activity.isCachedFilePresent(cacheItem.key)) {
									continue;
								}
								activity.cacheService.setItemFlag(url,
									false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (wifiOnly && activity.isCachedFilePresent(cacheItem.key)) {
									activity.cacheService.setItemFlag(url,
										true);
								} else {
									activity.cacheService.setItemStatus(url,
										CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object arg) {
			Boolean changed = (Boolean) arg;

			// Runs on the main thread and repaints only when the background pass changed something
			// and was not cancelled.
			if (!isCancelled() && changed
					&& activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
					.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
