/*
 * Adapts a Playlist to RecyclerView rows, binding each track's title, description and a status
 * word taken from the shared audio cache map, with a marker added on the playlist's current track.
 * Row taps go to the ItemClickListener. A long press first adds the download and playback menu
 * entries that fit the track's cache state, then lets the ContextMenuListener add its own. Each
 * adapter built registers its own CacheReceiver for the cache's status-change broadcast; that
 * receiver redraws every row and unregisters itself on the first broadcast after its adapter has
 * been garbage collected.
 */
package com.briralin.presley.songsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * The rows of a playlist: title, description and status (the current-track marker, or the
 * track's cache state). A long press opens the row's context menu with the download entries
 * (groups 11-19, item id = position) that fit the track's cache state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final TextView status;

		RowHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
			status = (TextView) itemView.findViewById(R.id.row_status);
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null, in which case the list has no rows: getItemCount returns 0 and getItem returns
	 * null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
		IntentFilter filter = new IntentFilter("com.briralin.presley.songsapp.AudioCache.broadcast.STATUS_CHANGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver holds the adapter only weakly, so this registration does not keep the
		// adapter alive.
		LocalBroadcastManager.getInstance(context).registerReceiver(new CacheReceiver(this), filter);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is redrawn because the new list may differ from the old one in size and order.
		notifyDataSetChanged();
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.itemAt(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at tap time, so after inserts or moves the listener gets
				// the row's current place, not the one it had when the holder was created.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
				// The download entries go in before the listener's call, so the listener sees a
				// menu that already holds them and may add to it.
				addDownloadItems(menu, holder.getAdapterPosition());
				menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		if (holder.title != null) {
			holder.title.setText(item.title);
		}
		if (holder.description != null) {
			holder.description.setText(item.description);
		}
		if (holder.status != null) {
			CacheItem cached = cacheItem(item);
			String word = "";
			// A state other than NONE shows its own name in lower case, e.g. DOWNLOADING gives
			// "downloading". A NONE entry that is flagged shows "downloaded". An untracked track
			// shows no word.
			if (cached != null && cached.state != CacheItem.CacheState.NONE) {
				word = cached.state.name().toLowerCase(Locale.US);
			} else if (cached != null && cached.flagged) {
				word = CacheItem.CacheState.DOWNLOADED.name().toLowerCase(Locale.US);
			}
			// playlist is non-null here because getItem returned an item. The current track gets
			// the marker string, followed by a space and the word if there is one, e.g. the marker
			// + " downloaded".
			if (position == playlist.currentIndex()) {
				word = context.getString(R.string.playlist_current_marker) + (word.isEmpty() ? "" : " " + word);
			}
			holder.status.setText(word);
		}
	}

	/** The menu entries of groups 11-19 that fit the track's cache state. */
	private void addDownloadItems(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		CacheItem cached = cacheItem(item);
		// An untracked track counts as NONE, so it can still get download entries but gets no
		// playback or reset entries.
		CacheItem.CacheState state = cached != null ? cached.state : CacheItem.CacheState.NONE;
		// Flagged tracks offer play (14) and delete (19). Queued or downloading tracks offer only
		// cancel (13). All others offer download-and-play (11) and queue (12). Tracks that are not
		// cacheable get none of these.
		if (item.isCacheable()) {
			if (cached != null && cached.flagged) {
				menu.add(14, position, 0, R.string.playlist_menu_play_download);
				menu.add(19, position, 0, R.string.playlist_menu_delete_download);
			} else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, position, 0, R.string.playlist_menu_cancel_download);
			} else {
				menu.add(11, position, 0, R.string.playlist_menu_download_and_play);
				menu.add(12, position, 0, R.string.playlist_menu_queue_download);
			}
		}
		// These entries do not depend on cacheability: playing or streaming offers pause (16) and
		// stop (17), and paused offers resume (15) and stop. Example: a cacheable, unflagged track
		// that is DOWNLOADING ends up with entries 13 and 18.
		if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
			menu.add(16, position, 0, R.string.playlist_menu_pause);
			menu.add(17, position, 0, R.string.playlist_menu_stop);
		} else if (state == CacheItem.CacheState.PAUSED) {
			menu.add(15, position, 0, R.string.playlist_menu_resume);
			menu.add(17, position, 0, R.string.playlist_menu_stop);
		}
		// Any tracked entry, whatever its state, can have its progress reset.
		if (cached != null) {
			menu.add(18, position, 0, R.string.playlist_menu_reset_progress);
		}
	}

	/** The track's entry in the shared cache map, or null if it has none. */
	private static CacheItem cacheItem(AudioItem item) {
		AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		// Null unless the map exists, the track has a URL and the map tracks that URL.
		return map != null && item.url != null && map.isTracked(item.url) ? map.getItem(item.url) : null;
	}

	/** Redraws the rows when a track's cache state changes; drops itself once its adapter is gone. */
	private static class CacheReceiver extends BroadcastReceiver {
		private final WeakReference<PlaylistAdapter> adapter;

		CacheReceiver(PlaylistAdapter adapter) {
			this.adapter = new WeakReference<>(adapter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			PlaylistAdapter a = adapter.get();
			if (a != null) {
				a.notifyDataSetChanged();
			} else {
				// With the adapter collected there is nothing left to redraw, so the receiver
				// removes itself and stops receiving.
				LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			}
		}
	}
}
