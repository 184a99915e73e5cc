/*
 * Binds a Playlist to RecyclerView rows and labels each row's state. A bind asks stateOf, which
 * prefers the player state stored in playlist.playerState for the current index, then the cache
 * record's status, adding a percentage from downloadPercent when one is known. A receiver fills
 * and clears that percentage from download broadcasts; it is registered while the adapter is
 * attached to a RecyclerView, and each broadcast redraws every row. Taps and context menus pass on
 * the holder's position at the moment of the event.
 */
package com.bradator.sajjansinghrangrootnewsongs;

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

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The rows of a screen's playlist: each shows its track's title and state (the player's on the
 * current track, else its download). A tap goes to the item listener; a long press opens the
 * row's context menu, which the context menu listener fills. While shown, the rows follow the
 * download cache's broadcasts.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int index);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView state;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.title);
			state = row.findViewById(R.id.state);
		}
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * May be null; the adapter then shows no rows.
	 */
	private Playlist playlist;
	private CacheLoader cache;
	// uri -> percent downloaded, from the downloader's progress while the download runs
	private final Map<String, Integer> downloadPercent = new ConcurrentHashMap<>();

	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast with a positive TOTAL_BYTES counts as progress. Example: 3,000,000 of
			// 12,000,000 bytes gives 25; the product is computed as a long, so large files do not
			// overflow int.
			long total = intent.getLongExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TOTAL_BYTES", 0);
			if (total > 0) {
				long done = intent.getLongExtra("com.bradator.sajjansinghrangrootnewsongs.extra.PROGRESS_BYTES", 0);
				// Stored under FROM_URI but removed under FILE; stateOf looks the percentage up by
				// the track uri, so both extras have to carry that uri.
				downloadPercent.put(intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI"), (int) (done * 100 / total));
			} else if (intent.getAction().endsWith("STATUS_CHANGE")
					&& !"DOWNLOADING".equals(intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.STATUS"))) {
				// the track's download ended, or a new one waits: its last percentage is gone
				downloadPercent.remove(intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FILE"));
			}
			// Every listened broadcast redraws all rows, including ones it did not change.
			notifyDataSetChanged();
		}
	};

	public AudioListAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The download cache whose records the rows show; null shows none. */
	public void setCache(CacheLoader cache) {
		this.cache = cache;
		notifyDataSetChanged();
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView view) {
		// Download progress plus the cache's lifecycle actions; the default category matches
		// senders that add CATEGORY_DEFAULT.
		IntentFilter filter = new IntentFilter("com.bradator.sajjansinghrangrootnewsongs.FileDownloader.broadcast.PROGRESS");
		for (String action : new String[] { "LOADED", "STATUS_CHANGE", "DOWNLOADED", "DELETED", "CANCELLED", "ERROR" })
			filter.addAction("com.bradator.sajjansinghrangrootnewsongs.AudioCache.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView view) {
		// Pairs with the attach registration, so a detached adapter gets no more broadcasts and
		// can be released.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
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
			public void onClick(View view) {
				// getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a layout update
				// is pending, and the listener gets that value as is.
				itemClickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// A row with no item shows an empty title.
		holder.title.setText(item != null ? item.title : "");
		holder.state.setText(stateOf(position));
	}

	/**
	 * The player's state on the current track, else the track's download state.
	 */
	private String stateOf(int position) {
		// playlist is non-null here, since rows exist only when getItemCount counted a playlist.
		if (playlist.isCurrentIndex(position)) {
			switch (playlist.playerState) {
			case Preparing:
				return context.getString(R.string.state_preparing);
			case Playing:
				return context.getString(R.string.state_playing);
			case Paused:
				return context.getString(R.string.state_paused);
			// Stopped, or a state not listed, falls through to the download state.
			default:
				break;
			}
		}
		String uri = playlist.trackIdAt(position);
		// Only a tracked uri is looked up, so an untracked one has no record and skips the switch.
		CacheItem record = cache != null && cache.isTracked(uri) ? cache.getCacheItem(uri) : null;
		if (record != null) {
			switch (record.status) {
			case QUEUED:
				return context.getString(R.string.state_queued);
			case DOWNLOADING:
				// There is no percentage until the first progress broadcast, so the plain
				// "downloading" text shows until then.
				Integer percent = downloadPercent.get(uri);
				return percent != null ? context.getString(R.string.state_downloading_percent, percent)
						: context.getString(R.string.state_downloading);
			case ERROR:
				return context.getString(R.string.state_download_failed);
			default:
				// Any other status shows "downloaded" only if the file is kept; otherwise it falls
				// through to the last line.
				if (record.keep)
					return context.getString(R.string.state_downloaded);
			}
		}
		// The current track with no player or download state is labelled current; other rows show
		// nothing.
		return playlist.isCurrentIndex(position) ? context.getString(R.string.state_current) : "";
	}
}
