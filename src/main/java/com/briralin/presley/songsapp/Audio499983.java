/*
 * Activity that lists one playlist of audio tracks with play, pause, previous, next, shuffle and
 * repeat controls, and a per-track context menu for track info, sharing, sound settings and cache
 * actions. onCreate either builds the playlist from resource arrays or asks
 * Audio499983_PlaylistManager to load a saved JSON copy. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop saves the playlist,
 * unbinds and unregisters. Playback commands go to the service as started intents. State flows
 * back through AudioServiceReceiver into the seek bar, time labels, title and buttons. Shuffle and
 * repeat modes live in shared preferences and are copied into both the activity's playlist and the
 * service's. CacheSyncTask starts once both services are connected and reconciles cache states
 * with the list.
 */
package com.briralin.presley.songsapp;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and both the item-click and
 * context-menu listener of PlaylistAdapter; refreshPlaylistView passes this for all three roles.
 */
public class Audio499983 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set here, because onStart registers the receivers through it and onStart always
		// follows onCreate.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio499983_activity_title);

		// The controls are inflated into the stub the first time only. Once inflated, the stub is
		// gone from the view tree, so a later findViewById returns null and this block is skipped.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps whatever id its own layout gives it instead of
			// taking one from the stub.
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields and looked up lazily here and again in
		// updatePlayPauseButtons, so either path may be first.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Later code calls recyclerView.getAdapter() without a null check, so the layout must
		// contain R.id.recycler.
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		// -1 means the accent color has not been resolved yet; the field starts at -1.
		if (accentColor == -1) {
			accentColor = DefaultTitleProvider.getDefaultColor(this);
		}

		// Set when the saved state held a pending track-info lookup, meaning the progress dialog
		// with id 3 was up when the state was saved.
		boolean progressDialogShowing = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				progressDialogShowing = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Re-applies the last status line. setTrackTitle also stores it back into statusText.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Track index to start once the service and playlist are ready, or -1 when the extra
			// is absent. refreshPlaylistView or onServiceConnected consumes it and resets it to
			// -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// pendingAutoPlay asks for track 0 to start, but only after the playlist and the service
		// are both available.
		pendingAutoPlay = false;

		// While the manager is already loading or expanding, no second load is queued; its
		// finished playlist arrives later through PlaylistManagerReceiver.
		if (Audio499983_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// On a fresh create the expandable flag is still read from the resources. After a
				// restore it comes from the saved bundle.
				playlistExpandable = Playlist.load(this, R.array.Audio499983_track_types, R.array.Audio499983_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh spinner, or marks it to be shown when the options menu is created.
			if (Audio499983_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		} else {
			// The returned flag decides the path. When true, the playlist comes later from the
			// manager's PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. When false, it is built
			// right here from the resource arrays.
			playlistExpandable = Playlist.load(this, R.array.Audio499983_track_types, R.array.Audio499983_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// 86,400,000 ms is 24 hours. The limit drops to 0 when the restored state had the
				// track info dialog open or a lookup pending.
				long maxAge = 86400000L;
				if (showingTrackInfo || progressDialogShowing) {
					maxAge = 0L;
				}
				loadPlaylistIfStale(maxAge);
			} else {
				// Same name, expand policy, modes and tag as expandPlaylist uses, but filled
				// directly from the files, titles, descriptions and types arrays.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio499983/playlist_934937_413647_499983";
				builder =
					builder.withResources(this,
										  R.array.Audio499983_track_files,
										  R.array.Audio499983_track_titles,
										  R.array.Audio499983_track_descriptions,
										  R.array.Audio499983_track_types);
				builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				// Modes are read from the preferences, so the built playlist starts with the
				// user's last shuffle and repeat choices.
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.tag = getClass().getName();
				playlist = builder.build();
				// Installs the adapter and may trigger the auto-play request. That request is
				// honoured only if the service is already bound.
				refreshPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no accent yet, so colors come from the toolbar theme. onToolbarSwatchReady may
		// re-run this with a real accent.
		applyToolbarTheme(-1);
	}

	/**
	 * Cancels a running track-info lookup and drops the references to the item and the service
	 * before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is re-read on every start from PodcastPreferences.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a second bind while one is in flight. onStop clears both flags, so
		// each onStart and onStop pair binds once.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// The bind intent carries the START action and player type 0. onServiceConnected
			// stores the binder's service and sets serviceBound.
			Intent intent = new Intent("com.briralin.presley.songsapp.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.briralin.presley.songsapp.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so registrations never stack across restarts.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.briralin.presley.songsapp.broadcast.STATE_CHANGED");
			filter.addAction("com.briralin.presley.songsapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.briralin.presley.songsapp.broadcast.POSITION_CHANGED");
			filter.addAction("com.briralin.presley.songsapp.broadcast.TRACK_CHANGED");
			filter.addAction("com.briralin.presley.songsapp.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.briralin.presley.songsapp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.briralin.presley.songsapp.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.briralin.presley.songsapp.Audio499983.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.briralin.presley.songsapp.Audio499983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.briralin.presley.songsapp.Audio499983.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.briralin.presley.songsapp.Audio499983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.briralin.presley.songsapp.Audio499983.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// On the first start the service is not bound yet, so this shows the disabled no-track
		// state. onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only an expandable playlist is written to the JSON file, and not while the manager is
		// already saving.
		if (playlistExpandable) {
			if (!Audio499983_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		// Cancelled and nulled so startCacheSync creates a fresh task on the next connection. It
		// checks for null.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding happens after the playlist save has been queued, also for a bind still pending
		// or disconnected. Both binding flags are reset so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Both views are looked up again after restart. A null trackTitleView also makes
		// updateSeekBar refresh the title from the service.
		trackTitleView = null;
		seekBar = null;
		// Clears the spinner and progressWhenReady.
		stopRefreshAnimation();
	}

	/**
	 * Stores the first visible row and the playlist's playback state each time the activity leaves
	 * the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		// Reset here. onRetainCustomNonConfigurationInstance sets it again when the pause comes
		// from a configuration change.
		retainedInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only stored while a lookup is pending. Its presence on restore is what marks the
		// progress dialog as showing in onCreate.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing. Otherwise
		// the bundle gets no TrackInfoScrollY and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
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
		// Marks that the activity is being kept across a configuration change. onPause clears it.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart. Manager status EXPANDED triggers a
		// new expansion, status SAVED a load with the 24-hour limit, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio499983_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private AudioService audioService;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio499983_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Builds the per-track menu. The group id encodes the action and the item id carries the track
	 * index, which onContextItemSelected decodes again.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		// Indices outside the playlist get no menu at all.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.itemAt(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a telephony-capable device as judged by hasTelephony.
		if (showRingtoneItem && hasTelephony()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationItem) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmItem) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareItem) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative indices from the adapter are ignored.
		if (index < 0) return;

		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Dispatches on the group id set in onCreateContextMenu. The item id is the track index, and
	 * -1 is passed to the superclass. Groups 1 to 3 set sounds, 4 shares, 6 shows info, and 11 to
	 * 19 act on playback and the download cache.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) return super.onContextItemSelected(item);

		int group = item.getGroupId();

		Intent intent = null;

		switch (group) {
			case 6:
				if (playlist != null) {
					AudioItem itemForInfo = playlist.itemAt(index);
					if (itemForInfo != null) {
						itemForInfo.type.isLiveStream();
						// pendingItem must be set before showDialog(3), because onPrepareDialog
						// reads it to choose the lookup task.
						pendingItem = itemForInfo;
						showDialog(3);
					}
				}
				return true;

			case 1:
				if (showRingtoneItem) {
					// Write-settings access is checked first. setWithPermission then checks the
					// storage runtime permission before anything is applied.
					if (canWriteSettings()) {
						setWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				return true;

			case 2:
				if (showNotificationItem) {
					if (canWriteSettings()) {
						setWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				return true;

			case 3:
				if (showAlarmItem) {
					if (canWriteSettings()) {
						setWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				return true;

			case 4:
				if (showShareItem) {
					if (playlist != null) {
						AudioItem itemToShare = playlist.itemAt(index);
						if (itemToShare != null) {
							// Fallback when the description comes out empty: a listening-to line
							// with the app title in the accent color.
							String text = describeTrack(itemToShare);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, DefaultTitleProvider.getTitle(Audio499983.this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;

			case 11:
				if (playlist != null) {
					AudioItem itemForDownload = playlist.itemAt(index);
					// Only cacheable items that are not live streams can be downloaded for
					// playback. The PLAY intent built here is fired by the cache service as a
					// PendingIntent once the file is ready.
					if (itemForDownload != null && itemForDownload.isCacheable() && !itemForDownload.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next(),
						// so the play intent and the load intent are not merged by the system.
						int requestCode = RequestCodes.next();
						String itemTitle = itemForDownload.title;
						intent = new Intent("com.briralin.presley.songsapp.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.briralin.presley.songsapp.extra.TRACK_INDEX", index);
						intent.putExtra("com.briralin.presley.songsapp.extra.PLAYER_TYPE", 0);
						if (playlist != null) intent.putExtra("com.briralin.presley.songsapp.extra.PLAYLIST_ID", playlist.id);
						// Playlist id and manager action prefix let the service find or reload
						// this playlist. The nested LOAD PendingIntent reads the same JSON file
						// that savePlaylist writes.
						intent.putExtra("com.briralin.presley.songsapp.extra.PLAYLIST_MANAGER_PREFIX", Audio499983_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							intent.putExtra("com.briralin.presley.songsapp.extra.TITLE", itemTitle);
						}
						Intent loadIntent = Audio499983_PlaylistManager.createLoadIntent(this, "Audio499983_playlist.json");
						intent.putExtra("com.briralin.presley.songsapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (autoPlayIntent != null) {
							// With the cache service bound it is called directly. Otherwise a
							// DOWNLOAD intent through the application context starts the service
							// with the same data.
							if (audioCacheService != null) {
								audioCacheService.download(itemForDownload.url, false, true, autoPlayIntent);
							} else {
								intent = new Intent("com.briralin.presley.songsapp.AudioCache.action.DOWNLOAD", null, Audio499983.this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.briralin.presley.songsapp.extra.FROM_URI", itemForDownload.url);
								intent.putExtra("com.briralin.presley.songsapp.extra.AUTOPLAY", true);
								intent.putExtra("com.briralin.presley.songsapp.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;

			case 12:
				if (playlist != null) {
					AudioItem itemToQueue = playlist.itemAt(index);
					// Queues the download without auto-play. The same cacheable, non-live check as
					// group 11 applies.
					if (itemToQueue != null && itemToQueue.isCacheable() && !itemToQueue.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(itemToQueue.url);
						} else {
							intent = new Intent("com.briralin.presley.songsapp.AudioCache.action.DOWNLOAD", null, Audio499983.this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.briralin.presley.songsapp.extra.FROM_URI", itemToQueue.url);
							intent.putExtra("com.briralin.presley.songsapp.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;

			case 13:
				// Cancelling needs the bound cache service. There is no intent fallback here.
				if (playlist != null && audioCacheService != null) {
					AudioItem itemForStop = playlist.itemAt(index);
					if (itemForStop != null) {
						audioCacheService.cancelDownload(itemForStop.url);
					}
				}
				return true;

			case 14:
			case 15:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16:
				// Pause acts only when the service is playing this playlist and the index is
				// playable. resumeIndex and play-on-load are reset first.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
					audioService.resumeIndex = 0;
					audioService.setPlayOnLoad(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;

			case 17:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
					audioService.resumeIndex = 0;
					audioService.setPlayOnLoad(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;

			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// Restarts the track from 0. When the service plays this playlist it seeks and
					// clears the stored progress. Otherwise only the cached progress for that URL
					// is reset.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
						audioService.resumeIndex = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.urlAt(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.urlAt(index), 0);
						changed = true;
					}
					// The list is redrawn only when one of the two branches ran, so progress
					// badges match the reset.
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			case 19:
				if (playlist != null) {
					// Deletes the cached copy, either through the bound service or with a DELETE
					// intent.
					AudioItem itemForDelete = playlist.itemAt(index);
					if (itemForDelete != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(itemForDelete.url);
						} else {
							intent = new Intent("com.briralin.presley.songsapp.AudioCache.action.DELETE", null, Audio499983.this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.briralin.presley.songsapp.extra.FROM_URI", itemForDelete.url);
							startService(intent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * which is 1, 2 or 3, for ringtone, notification or alarm. It doubles as the permission
	 * request code that onRequestPermissionsResult switches on. pendingTrackIndex keeps the track
	 * for that callback. The pair is reset to -1 after direct success or on decline.
	 */
	private void setWithPermission(int which, int index) {
		pendingRequestCode = which;
		pendingTrackIndex = index;
		// External storage write access is required before the sound is handed to
		// SetRingtoneService.
		int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a dialog explains the request first. Only its positive
			// button actually requests the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String prompt = getString(R.string.file_save_permission_request);
				showPermissionDialog(prompt,
									 new DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog,
										 int which) {
						 switch (which) {
							 case DialogInterface.BUTTON_POSITIVE:
								 // Inside this listener which is the button id, so the request
								 // code comes from pendingRequestCode.
								 ActivityCompat.requestPermissions(Audio499983.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
								 break;

							 case DialogInterface.BUTTON_NEGATIVE:
							 default:
								 pendingRequestCode = -1;
								 pendingTrackIndex = -1;
						 }
					 }
									 }, new DialogInterface.OnCancelListener() {
					 @Override
					 public void onCancel(DialogInterface dialog) {
						 pendingRequestCode = -1;
						 pendingTrackIndex = -1;
					 }
				 });
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					which);
			return;
		}
		// Maps the menu code to the RingtoneManager type. Any other code does nothing.
		switch (which) {
			case 1:
				setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAs(index, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the user to grant write-settings access on the system page for this package. The result
	 * returns to onActivityResult with request code 50, which resumes through setWithPermission.
	 */
	private void requestWriteSettingsPermission(int which, int index) {
		pendingRequestCode = which;
		pendingTrackIndex = index;
		String prompt = getString(R.string.write_settings_permission_request);
		showPermissionDialog(prompt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
								int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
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
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Request codes 1 to 3 come from setWithPermission. The sound is applied only when the first
	 * result is granted. The pending pair is cleared for every code, including those passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Handles the control strip. Play, pause and stop need a bound service. Previous and next fall
	 * back to moving the local cursor when the service is not playing this playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;

		final int id = view.getId();

		// Hands this playlist to the service before play, so it replaces whatever queue the
		// service held. The start index is the playlist's current index, or 0 without a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumeIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.currentIndex();
				}
				intent.putExtra("com.briralin.presley.songsapp.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.briralin.presley.songsapp.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			return;
		}

		if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}

		if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}

		// If the service is playing this playlist, the PREV action is sent. Otherwise only the
		// highlighted cursor moves and the list is redrawn.
		if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return;
		}

		// Same rule as previous, using a MANUAL advance on the local playlist.
		if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return;
		}

		// Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL switches to
		// SEQUENTIAL.
		if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				String prompt = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, prompt);
			} else {
				String prompt = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, prompt);
			}
			return;
		}

		// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming the
		// new mode.
		if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
				case OFF: {
					String prompt = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, prompt);
					break;
				}
				case ONE_TRACK: {
					String prompt = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, prompt);
					break;
				}
				case ALL_TRACKS: {
					String prompt = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, prompt);
					break;
				}
			}
			return;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The share action is pinned as a visible icon or removed. The refresh item is kept only when
	 * needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// An expansion that started before the menu existed left progressWhenReady set. The
			// spinner is applied now that the item can be found.
			if (progressWhenReady) {
				updateRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the shuffle and repeat modes stored in the
		// preferences.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Share text is built in this order: the service's playing title, the playlist's current
		// item, then the app-title fallback. The shuffle cases leave done false, so those items
		// are also offered to the superclass, whose result is returned.
		int itemId = item.getItemId();

		boolean done = false;

		switch (itemId) {
			case R.id.share: {

				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					// The title is used only when it is non-empty and differs from the no-track
					// text.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					// For an item that isNowPlaying, the URL is appended after a space. For
					// example, a title "Song" yields listening-to text for "Song" plus " " and the
					// URL.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isNowPlaying()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.url;
					}
				} else {
					// Without a service track, the playlist's current item is described, provided
					// the cursor is not -1.
					if (playlist != null) {
						if (playlist.currentIndex() != -1) {
							text = describeTrack(playlist.currentItem());
						}
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, DefaultTitleProvider.getTitle(Audio499983.this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				done = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				done = true;
				break;
			}

			case R.id.refresh: {
				// Scroll position and state are saved before expandPlaylist replaces the list.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				done = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				done = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off: {
				// Repeat mode changes from the menu only with a playlist present. Without one, the
				// item falls through to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					done = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					done = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					done = true;
				}
				break;
			}
		}

		if (!done) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 returns from the write-settings page. If access was granted and a request is
		// pending, it continues through setWithPermission, which may still ask for the storage
		// permission. If not, the pending request is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dialog 2 is the track info view, and dialog 3 is the progress dialog shown while a lookup
	 * runs. Any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog pDialog = null;

		switch (id) {
			case 2: {
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing by OK or by cancel clears showingTrackInfo, so a rotation does
						// not bring the dialog back.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				pDialog = new ProgressDialog(this);
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the lookup and removes dialog 3, so the next
						// showDialog(3) builds and prepares it again. If no task is pending,
						// nothing is removed.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							Audio499983.this.removeDialog(3);
						}
					}
				});
				dialog = pDialog;
				break;
			}

			default:
				break;
		}

		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the lookup for pendingItem, so
	 * the lookup runs each time that dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Only filled while the info is meant to be showing and the view exists.
				if (!showingTrackInfo || trackInfoView == null) return;

				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title text.
					String title = trackInfoTitle;
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional section has a heading, a divider and a text. All three are shown
				// only when the value is non-empty and hidden otherwise. Artist, album, year,
				// shoutcast and description all follow this pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after the dialog has laid out its
						// content. It restores the saved offset, or 0 for a fresh lookup.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
				break;
			}
			case 3: {
				// Chooses the lookup: a live stream uses ShoutcastInfoTask, a local asset uses
				// AssetInfoTask, and any other URL uses UrlInfoTask. Each ends by removing dialog
				// 3 and, on success, showing dialog 2.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream whose URL equals lastBadUrl skips the network lookup and shows
						// the info without station metadata.
						if (isUntriedUrl(item.url)) {
							pendingItem = item;
							ShoutcastInfo.ResultListener listener = new ShoutcastInfo.ResultListener() {
								@Override
								public void onResult(ShoutcastMetadata metadata) {
									showTrackInfo(item, metadata);
								}
							};
							ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
							pendingTask = task;
							task.execute(new String[]{item.url});
							return;
						}
						// Known-bad streams and null URLs skip the network and show the info
						// without station data.
						showTrackInfo(item, ShoutcastMetadata.none());
						return;
					}

					// The non-stream listener merges the results. A non-empty metadata field
					// replaces the item's own field. For example, an item title "Song" with a
					// metadata title "" stays "Song", while a metadata title "Live" becomes
					// "Live".
					pendingItem = item;
					ItemInfo.ResultListener listener = new ItemInfo.ResultListener() {
						@Override
						public void onResult(final ItemMetadata metadata) {
							// Cleared first, so onSaveInstanceState no longer records a pending
							// lookup.
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								// Runs on the UI thread.
								handler.post(new Runnable() {
									@Override
									public void run() {
										Audio499983.this.removeDialog(3);
										trackInfoTitle = item.title;
										if (metadata.title != null && metadata.title.length() > 0) {
											trackInfoTitle = metadata.title;
										}

										trackInfoAlbum = item.album;
										if (metadata.album != null && metadata.album.length() > 0) {
											trackInfoAlbum = metadata.album;
										}

										trackInfoArtist = item.artist;
										if (metadata.artist != null && metadata.artist.length() > 0) {
											trackInfoArtist = metadata.artist;
										}

										trackInfoYear = item.year;
										if (metadata.year != null && metadata.year.length() > 0) {
											trackInfoYear = metadata.year;
										}

										// Non-stream tracks have no station block, so the
										// shoutcast section is hidden by the empty text.
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;

										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// Local items are read from the app's assets through a file descriptor. A
					// failure to open the file just removes the progress dialog.
					if (item.isLocal()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String url = item.url;
							String base = playlist != null ? playlist.folder : null;
							// Asset items are resolved relative to the playlist folder when it is
							// set. For example, folder "music" with URL "a.mp3" opens
							// "music/a.mp3". A playlist still loading after a restore has none yet.
							String path = base != null && !"".equals(base) ? base + "/" + url : url;
							// Example: folder "music" and URL "a.mp3" open "music/a.mp3". A null
							// or empty folder opens "a.mp3".
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Audio499983.this.removeDialog(3);
									}
								});
							}
							return;
						}
					}
					// Remote non-stream items are looked up by URL.
					UrlInfoTask task = new UrlInfoTask(listener);
					pendingTask = task;
					task.execute(new String[]{item.url});
					return;
				}
				// With no pending item, for instance after a cancelled lookup, the progress dialog
				// is simply removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Audio499983.this.removeDialog(3);
						}
					});
				}
				break;
			}

			default: {
			}
		}
	}

	/**
	 * This returns true for any non-null URL that differs from lastBadUrl.
	 */
	private boolean isUntriedUrl(String url) {
		return url != null && ! url.equals(lastBadUrl);
	}

	/**
	 * Final step for stream lookups. Called with the task's result, or with
	 * ShoutcastMetadata.none() for skipped URLs. The view work is posted to the handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			// Runs on the UI thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio499983.this.removeDialog(3);
					// Without metadata only the item title is shown and the station block stays
					// empty.
					if (metadata == null || metadata == ShoutcastMetadata.none()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// A non-empty station description is added below a blank line. For
						// example, "Radio X" with description "Hits" becomes "Radio X", an empty
						// line, then "Hits".
						String ls = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						if (metadata.getDescription().length() > 0) {
							trackInfoTitle = item.title + ls + ls + metadata.getDescription();
						}

						// Station block, one line each: online or offline (online 0 means
						// offline), current of total listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(metadata.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
						trackInfoShoutcast += ls + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners);
						trackInfoShoutcast += ls + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						trackInfoShoutcast += ls + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						trackInfoShoutcast += ls + getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					// Streams carry no artist, album or year, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// A stream without metadata is recorded, so it is not looked up again.
					if (item.type.isLiveStream() && (metadata == null || metadata == ShoutcastMetadata.none())) lastBadUrl = item.url;
				}
			});
		}
	}

	/**
	 * Receives playback broadcasts from AudioService and mirrors them in the control strip.
	 * Broadcasts are dropped unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore this if it's not our playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.briralin.presley.songsapp.broadcast.STATE_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.briralin.presley.songsapp.extra.STATE");

				intent.getIntExtra("com.briralin.presley.songsapp.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; Enum.valueOf throws on null or
				// unknown text.
				switch (AudioService.PlaybackState.valueOf(text)) {
					// Stopped resets the bar and clock and shows the play button. It clears the
					// title unless that already shows the no-track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();

						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing shows the service's title and the pause button and resets the
					// clock for the new track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// updateSeekBar restarts the one-second progress polling.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					// Paused makes the current-time label blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.schedule();
						}
						break;
					default:
						break;
				}
				// Every state change redraws the rows so their per-track indicators follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.briralin.presley.songsapp.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The extra is taken as the seek bar progress, in the same unit as the maximum
					// set from getDuration.
					int position = intent.getIntExtra("com.briralin.presley.songsapp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}

			} else if ("com.briralin.presley.songsapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.briralin.presley.songsapp.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track text. While stopped, incoming text blanks the
				// title unless it currently shows the no-track text.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);

			} else if ("com.briralin.presley.songsapp.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.

			} else if ("com.briralin.presley.songsapp.broadcast.ERROR".equals(action)) {
				// Error text replaces the status line. Playback state is left untouched.
				String text = intent.getStringExtra("com.briralin.presley.songsapp.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.briralin.presley.songsapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			} else if ("com.briralin.presley.songsapp.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED install the new playlist, NOT_LOADED
	 * starts an expansion, and ERROR only clears the spinner when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean swapQueue = false;
			if ("com.briralin.presley.songsapp.Audio499983.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced. The service's queue is swapped
				// when it has none or holds the old version of this playlist.
				swapQueue = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Modes are read from the preferences, so the incoming list adopts the user's
				// current shuffle and repeat settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode mode = getPlaylistMode();
				Playlist newList = Audio499983_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					// Called after playlist already points at newList, so its first test compares
					// the service's list with the new one.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is written back at once, so the JSON file carries the
					// current modes.
					savePlaylist();
					if (swapQueue) {
						audioService.setPlaylist(playlist);
						audioService.resumeIndex = 0;
					}
					updateSeekBar();
					// If the service is paused on this playlist, the current-time label starts
					// blinking again.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.schedule();
						}
					}
				}
			} else if ("com.briralin.presley.songsapp.Audio499983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the playlist is rebuilt from the resources.
				expandPlaylist();
			} else if ("com.briralin.presley.songsapp.Audio499983.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same flow as LOADED, but without saving here. expandPlaylist asks the manager to
				// save after expanding.
				swapQueue = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode mode = getPlaylistMode();
				Playlist newList = Audio499983_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (swapQueue) {
						audioService.setPlaylist(playlist);
						audioService.resumeIndex = 0;
					}
				}
				// Runs even when no playlist came back, so the spinner never stays on after an
				// expansion.
				stopRefreshAnimation();
			} else if ("com.briralin.presley.songsapp.Audio499983.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.briralin.presley.songsapp.Audio499983.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Of the error statuses, only ERROR_EXPANDING changes the UI.
				String text = intent.getStringExtra("com.briralin.presley.songsapp.PlaylistManager.extra.STATUS");
				if (text != null) {
					PlaylistStatus error = PlaylistStatus.valueOf(text);
					switch (error) {
						case ERROR_SAVING:
							break;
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

	// Hands a newly loaded playlist to the audio service, keeping the service's current track.
	private void syncServicePlaylist(Playlist newList) {
		// Without a service or a new list nothing happens. When the service has no playlist,
		// newList is handed over as is.
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// When the service's list is a different object and does not match newList, the
				// service keeps its own queue and nothing is handed over.
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.matches(newList)) {
						return;
					}
					// The service's cursor is kept if it still points at the item being played.
					// Otherwise the played item is searched in newList, first as an item and then
					// by URL. Example: cursor 3 holds track A while B plays, B is found at 5, so
					// newList's cursor becomes 5.
					int index = servicePlaylist.currentIndex();
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newList.indexOf(item);
							if (index == -1) {
								index = newList.indexOf(item.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves newList's cursor unchanged.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service's queue.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.resumeIndex = 0;
		}
	}

	/**
	 * Refreshes the bar, clock, title and buttons from the service. With no service, or a service
	 * playing another playlist, everything is reset to the idle no-track state.
	 */
	private void updateSeekBar() {
		// Looked up again on every call, because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar == null) {
			return;
		}

		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			// The maximum comes from getDuration. A position of -1 means unknown and shows 0 and
			// "0:00".
			seekBar.setMax(audioService.getDuration());
			// The title is refreshed from the service only when the view was reset or no real
			// title is shown yet.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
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
			setCurrentTime(timeString);
			int duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTime(TimeFormatter.format(duration));
			} else {
				setTotalTime("0:00");
			}
			// Starts the one-second polling. progressRunnable re-posts itself while playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		} else {
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// User drags move the clock label. They seek only when the service is playing this
				// playlist.
				if (fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while this activity's playlist is playing. In every other
		// case the play button shows.
		boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row, or 0 when none is, is what refreshPlaylistView scrolls
			// back to.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			// These are the activity's private preferences, separate from the named file used for
			// the modes by getPrefs.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					// commit writes synchronously, so the values are stored before the activity is
					// paused further.
					editor.commit();
				}
			}
		}
	}

	void stopTitleBlink() {
		if (titleBlinker != null) {
			// Cancels the blink and forces the current-time label visible. Without that view,
			// nothing is cancelled.
			if (currentTimeView != null) {
				titleBlinker.cancel();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setTrackTitle(String statusMessage) {
		// Stored even when the view is missing, so onSaveInstanceState and the no-track
		// comparisons see the latest text.
		statusText = statusMessage;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusMessage);
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * -1 until onCreate resolves it through DefaultTitleProvider.
	 */
	int accentColor = -1;

	private boolean isPlayingCurrentPlaylist() {
		// True only with a bound service whose playlist matches this one. A null service or
		// playlist gives false.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Moves the cursor and asks the service to play the row. The row must exist in the adapter, or
	 * nothing starts.
	 */
	private void playTrackAt(int listIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(listIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = (AudioItem)adapter.getItem(listIndex);
		}
		if (track == null) {
			return;
		}

		// The service is given this playlist first. The PLAY intent then names the row.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumeIndex = 0;
			audioService.setPlayOnLoad(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.briralin.presley.songsapp.extra.TRACK_INDEX", listIndex);
			startService(intent);
			// Nulled so the next updateSeekBar refreshes the title from the service.
			trackTitleView = null;
			// When not bound, the PLAY intent is also used to bind, and onServiceConnected
			// refreshes the UI. Otherwise the bar is refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it. The result
	 * arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.briralin.presley.songsapp.Audio499983.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio499983_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio499983/playlist_934937_413647_499983";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.tag = getClass().getName();
		// An empty playlist with the same name, policy, modes and tag is registered as the
		// manager's current one for it to fill.
		Audio499983_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio499983_track_files);
		intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio499983_track_titles);
		intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio499983_track_descriptions);
		intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio499983_track_types);
		intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.FILENAME", "Audio499983_playlist.json");
		intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Starts the spinner, which the EXPANDED or ERROR broadcast stops.
		updateRefreshItem();
	}

	/**
	 * Shows the spinner now if the menu item exists. Otherwise it sets progressWhenReady so
	 * onCreateOptionsMenu shows it once the menu is built.
	 */
	private void updateRefreshItem() {
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		progressWhenReady = startWhenReady;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * The adapter is created once and gets the new playlist after that. Then the list scrolls to
	 * the saved row, and any pending auto-play request is handled.
	 */
	void refreshPlaylistView() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio499983));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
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

		// Auto-play needs a playlist and a bound service. Otherwise the request waits for
		// onServiceConnected.
		if (playlist != null && audioService != null) {
			boolean swapQueue = false;
			if (autoPlayTrack >= 0) {
				swapQueue = playlist.matches(audioService.getPlaylist());
				// Plays only while the service is loading, or paused on another playlist. Example:
				// autoPlayTrack 4 with the service paused on a different list plays row 4. If it
				// is paused on this list, nothing starts, but the request is still cleared.
				if (audioService.isLoading() || (audioService.isPaused() && !swapQueue)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				swapQueue = playlist.matches(audioService.getPlaylist());
				if (audioService.isLoading() || (audioService.isPaused() && !swapQueue)) {
					playTrackAt(0);
				}
			} else {
				// Leaves early when no request is pending.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * These three are non-null only between onStart and onStop.
	 */
	Audio499983.PlaylistManagerReceiver playlistManagerReceiver;
	Audio499983.AudioServiceReceiver audioServiceReceiver;
	Audio499983.SetRingtoneReceiver setRingtoneReceiver;

	LocalBroadcastManager localBroadcastManager;

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) there is no runtime check for writing system settings, so
		// access counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE returns
		// false.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Maps a RingtoneManager type to its display name for the error toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int typeNameId = 0;
		switch (type) {

			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;

				default:
					throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeNameId);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony when the type is ringtone. Each failure shows its own toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setTrackAs(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.itemAt(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String prompt = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.briralin.presley.songsapp.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.briralin.presley.songsapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.briralin.presley.songsapp.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String prompt = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String prompt) {
		if (playlist != null) {
			// The local list is reshuffled every time SHUFFLE is chosen.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's list gets the same mode. It is shuffled only when its content differs from
		// the local list.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// Avoid double-shuffling the same playlist.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameContent(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// The preferences are the source getPlaylistMode reads, so the choice survives restarts
		// and applies to playlists loaded later.
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu selections pass null and get no toast. Button taps pass a prompt.
		if (prompt != null && prompt.length() > 0) {
			showToast(prompt);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// SEQUENTIAL resets the icon and tints it with the secondary color. SHUFFLE keeps the
			// icon and tints it with the primary color.
			switch (mode) {
				case SEQUENTIAL: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// OFF is dimmed with the secondary color. ONE_TRACK uses the repeat-one icon.
			// ALL_TRACKS uses the plain repeat icon in the primary color.
			switch (mode) {
				case OFF: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
		// The service, the local playlist, the indicator and the preferences are all updated, so
		// each reader sees the same mode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (prompt != null && prompt.length() > 0) {
			showToast(prompt);
		}
	}

	private void loadPlaylistIfStale(long maxAge) {
		// Asks the manager to load the saved JSON, passing the maximum age in milliseconds. It
		// replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.briralin.presley.songsapp.Audio499983.PlaylistManager.action.LOAD", null, this, Audio499983_PlaylistManager.class);
		intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.FILENAME", "Audio499983_playlist.json");
		intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Builds the share text. The title comes first, then album, artist and year in parentheses,
	 * with missing parts left out. Example: title "Song", artist "Band", year "1999" and no album
	 * give "Song (Band, 1999)". The result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String s = "";
		if (item != null) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			if (title != null && title.length() > 0) {
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String delimiter = ", ";
					s = title + " (";
					if (hasAlbum) {
						s += album;
						if (hasArtist) {
							s += delimiter + artist;
						}
						if (hasYear) {
							s += delimiter + year;
						}
					} else if (hasArtist) {
						s += artist;
						if (hasYear) {
							s += delimiter + year;
						}
					} else {
						if (hasYear) {
							s += year;
						}
					}
					s += ")";
				} else {
					s = title;
				}
				// Items that are now playing also get their URL, after a space.
				if (item.isNowPlaying()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.url;
				}
			} else {
				// Without a title, the URL alone is used when it is non-empty.
				String itemString = item.url;
				if (itemString != null && itemString.length() > 0) {
					s = item.url;
				}
			}
		}
		s = getString(R.string.listening_to, s);
		return s;
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.briralin.presley.songsapp.Audio499983.PlaylistManager.action.SAVE", null, this, Audio499983_PlaylistManager.class);
		intent.putExtra("com.briralin.presley.songsapp.PlaylistManager.extra.FILENAME", "Audio499983_playlist.json");
		// The manager is given this playlist before the SAVE intent is started, and it writes that
		// list to the named file.
		Audio499983_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void showPermissionDialog(String prompt, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// One listener serves both buttons and tells them apart by the button id. Cancelling goes
		// to the separate cancel listener.
		new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private boolean isCachedFileAvailable(String key) {
		// True only with a cache service, a non-empty key and an existing file at the service's
		// path for that key. CacheSyncTask calls it from its background thread.
		return audioCacheService != null && key != null && key.length() > 0 && new File(audioCacheService.getFilePath(key)).exists();
	}

	/**
	 * Written on the UI thread after a failed stream lookup, read in onPrepareDialog and kept
	 * across restarts in the saved state.
	 */
	volatile String lastBadUrl;

	private CacheSyncTask cacheSyncTask;

	/**
	 * A primary of -1 means no swatch color, so the control panel background stays as it is. The
	 * accent is passed on, and -1 there keeps the theme's contrast color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int accent) {
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout controlPanel = (LinearLayout)findViewById(R.id.music_controls);
			if (controlPanel != null) {
				controlPanel.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(accent);
	}

	private int toolbarColor;
	/**
	 * secondaryColor is always replaced by applyToolbarTheme. primaryColor keeps this value only
	 * when the accent is -1 and the toolbar theme attribute does not resolve.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	private String statusText;

	/**
	 * serviceBound follows the connection callbacks. serviceBinding stays true from bindService
	 * until onStop. Both are checked in onStart to avoid a second bind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags gate the context menu entries and the share action in the options menu.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;

	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean titleVisible = false;

	/**
	 * Created on the main thread with the activity, so its posts run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private Playlist playlist;

	/**
	 * A track index to play once ready, or -1 for none.
	 */
	private int autoPlayTrack = -1;

	private boolean pendingAutoPlay;
	private boolean retainedInstance;

	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * These three survive recreation through the saved instance state.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is expected to be a ServiceBinder whose reference holds the AudioService.
			audioService = (AudioService)((ServiceBinder)service).reference.get();
			serviceBound = true;
			// Refreshed first, so the controls reflect the service before the playlists are
			// reconciled.
			updateSeekBar();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.schedule();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service holds a non-empty matching list, the activity adopts that list
				// so the rows show the service's order and cursor. When the service has no list or
				// an empty one, it is given this activity's playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumeIndex = 0;
						audioService.setPlayOnLoad(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumeIndex = 0;
					audioService.setPlayOnLoad(false);
				}
				// A pending auto-play request is served now that the service is bound.
				// autoPlayTrack takes priority over pendingAutoPlay.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
			// Runs only if the cache service is already connected too. Whichever connection
			// completes second starts the sync.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
			cacheBound = true;

			// Selects the shared cache file, then merges this activity's own cache file into it.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio499983_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drops the pending cache binding together with the bound flag.
			pendingConnection = null;
		}
	};

	/**
	 * Each run toggles the current-time label between visible and invisible. titleVisible tracks
	 * the next state to apply.
	 */
	private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * The track info state is shared between the lookup listeners, onPrepareDialog and the saved
	 * instance state.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. It is non-null only while dialog 3 is pending.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Stops silently once the service or the bar is gone, for example after onStop nulls
			// seekBar.
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				// Re-posts itself every 1000 ms only while playing, so polling ends on pause or
				// stop.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	protected RecyclerView recyclerView;

	/**
	 * -1 means no sound-setting request is waiting for a permission result.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private int displayRotation = -1;
	private static boolean defaultsEnabled = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Named preferences file that holds the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.briralin.presley.songsapp.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A stored name must match a RepeatMode constant; valueOf throws otherwise. Since the default
	 * OFF is returned when the key is absent, the playlist and service fallbacks run only if no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String text = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(text);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatModeDefault();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Same rules as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String text = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(text);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleModeDefault();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private CacheServiceBinding pendingConnection;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * One Toast is reused, so quick toggles replace its text instead of stacking new toasts.
	 */
	private Toast toast = null;

	/**
	 * Needs both services connected and no existing task. The finished task stays in the field
	 * until onStop clears it, so the sync runs at most once per start.
	 */
	private void startCacheSync() {
		if (serviceBound && cacheBound && cacheSyncTask == null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Background pass over the playlist that brings the cache records in line with the files on
	 * disk and with what the service is playing. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by startCacheSync before execute. Fields of the activity are read through it from
		 * the background thread.
		 */
		Audio499983 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean refreshFlag = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// NetworkPolicy decides whether cached copies may be used and whether queued
				// downloads may start.
				boolean hasLicense = NetworkPolicy.allowCache();
				boolean canDownload = NetworkPolicy.allowDownload();
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.none() is compared instead, so
					// no row counts as current.
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item == null) continue;
						String key = item.url;
						boolean currentTrack = item.isSameTrack(currentItem);
						if (activity.audioCacheService.isTracked(key)) {
							CacheItem cachedItem = activity.audioCacheService.getItem(key);
							// A flagged entry loses its flag when caching is not allowed or its
							// file is gone. A DOWNLOADED entry gains the flag when its file is
							// usable. Otherwise it drops back to NONE.
							if (cachedItem.flagged) {
								if (!(hasLicense && activity.isCachedFileAvailable(cachedItem.key))) {
									activity.audioCacheService.setItemFlag(key, false);
									refreshFlag = true;
								}
							} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (hasLicense && activity.isCachedFileAvailable(cachedItem.key)) {
									activity.audioCacheService.setItemFlag(key, true);
								} else {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
								refreshFlag = true;
							}
							CacheItem.CacheState uiState = cachedItem.state;
							// Queued entries are re-sent to the download queue when downloads are
							// allowed. Rows still marked as playing or streaming that are not the
							// current track become STOPPED.
							if (canDownload && uiState == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.enqueueDownload(item.url);
								}
							} else if ((uiState == CacheItem.CacheState.PLAYING || uiState == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !currentTrack)) {
								activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
								refreshFlag = true;
							}
						}
						// The current track is marked STREAMING or PLAYING while playing, and
						// PAUSED while paused.
						if (playingPlaylist && currentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreamingNow()) {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
								}
								refreshFlag = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
								refreshFlag = true;
							}
						}
					}
				} else {
					// Without the audio service, only the flag and downloaded-file reconciliation
					// runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item == null) continue;
						String key = item.url;
						if (activity.audioCacheService.isTracked(key)) {
							CacheItem cachedItem = activity.audioCacheService.getItem(key);
							if (cachedItem.flagged) {
								if (!(hasLicense && activity.isCachedFileAvailable(cachedItem.key))) {
									activity.audioCacheService.setItemFlag(key, false);
									refreshFlag = true;
								}
							} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (hasLicense && activity.isCachedFileAvailable(cachedItem.key)) {
									activity.audioCacheService.setItemFlag(key, true);
								} else {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
								refreshFlag = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				// No cache service bound.
			}
			return refreshFlag;
		}

		@Override
		protected void onPostExecute(Object o) {
			Boolean refreshFlag = (Boolean)o;
			// The rows are redrawn on the UI thread only when the pass changed something and was
			// not cancelled.
			if (!this.isCancelled() && refreshFlag) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Picks the two tint colors and applies them. Primary is the accent, or the toolbar theme's
	 * contrast color when the accent is -1. Secondary is the theme blended with primary. Buttons,
	 * title and times take primary, while shuffle and repeat start with secondary.
	 */
	private void applyToolbarTheme(int accent) {
		if (accent == -1) {
			// Use the toolbar theme's contrast color.
			int toolbarId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarId != 0) {
				primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getTheme(this, toolbarId));
			}
		} else {
			primaryColor = accent;
		}

		// Secondary equals primary when the toolbar theme attribute does not resolve.
		secondaryColor = primaryColor;
		int toolbarId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarId != 0) {
			secondaryColor = ThemeUtils.blendColor(ThemeUtils.getTheme(this, toolbarId), primaryColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * Empty or null prompts are ignored.
	 */
	private void showToast(String prompt) {
		if (prompt != null && prompt.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(prompt);
				toast.show();
			}
		}
	}

}
