package com.bradator.sajjansinghrangrootnewsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows its track's title and state. A tap goes to the
 * item listener; a long press opens the row's context menu, which the context menu listener
 * fills.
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
			title = (TextView) row.findViewById(R.id.title);
			state = (TextView) row.findViewById(R.id.state);
		}
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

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
		holder.title.setText(item != null ? item.title : "");
		holder.state.setText(stateOf(position));
	}

	/**
	 * The current track's player state; nothing for the other tracks.
	 */
	private String stateOf(int position) {
		if (!playlist.isCurrentIndex(position))
			return "";
		switch (playlist.playerState) {
		case Preparing:
			return context.getString(R.string.state_preparing);
		case Playing:
			return context.getString(R.string.state_playing);
		case Paused:
			return context.getString(R.string.state_paused);
		default:
			return context.getString(R.string.state_current);
		}
	}
}
