/*
 * Binds a Playlist to RecyclerView rows, one per item, and forwards taps and context-menu requests
 * to the two listeners with the row's position at the moment of the event. The current index
 * decides which row is bold and activated. The adapter is not notified when that index moves, so
 * the owner must refresh the rows.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: title and description, the current track marked (bold, highlighted
 * background). A tap goes to the click listener; a long press opens the row's context menu, which
 * the menu listener fills and whose choice reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Assigning this directly shows no change until the rows are refreshed; setPlaylist refreshes
	 * them.
	 */
	public Playlist playlist;
	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener menuListener;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
		OnItemContextMenuListener menuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist gives no rows, so onBindViewHolder never sees one.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = inflater.inflate(R.layout.audio_playlist_row, parent, false);
		// An empty anonymous subclass, since RecyclerView.ViewHolder is abstract.
		final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
		};
		// The position is read at click time, so it follows moved rows; it can be -1
		// (RecyclerView.NO_POSITION) during a pending layout change.
		row.setOnClickListener(v -> clickListener.onItemClick(holder.getAdapterPosition()));
		// A row with this listener is long-clickable, and its long click shows the context menu.
		row.setOnCreateContextMenuListener((menu, v, info) ->
			menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition()));
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		TextView title = holder.itemView.findViewById(R.id.row_title);
		title.setText(item.title);
		title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		TextView description = holder.itemView.findViewById(R.id.row_description);
		description.setText(item.description);
		// GONE takes the space of an empty description out of the row.
		description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
		// the row's background shows the activated state
		holder.itemView.setActivated(current);
	}
}
