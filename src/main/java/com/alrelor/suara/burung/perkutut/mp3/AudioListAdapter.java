/*
 * Connects a Playlist to a RecyclerView. getItemCount and getItem read the playlist live, and
 * setPlaylist swaps it and redraws everything. The click and context-menu listeners are attached
 * once per holder in onCreateViewHolder, and they look up the row's position when the event
 * happens. onBindViewHolder sets every visual property on each bind, because holders are reused.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in their listed order, one row (title and description) each. A tap
 * on a row goes to the ItemClickListener; a long press opens the context menu that the
 * ContextMenuListener fills, whose choice reaches the activity's onContextItemSelected. The
 * current track's row is activated and its title set in bold.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null, which shows zero rows.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, because the new playlist may differ anywhere.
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
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read when the tap happens, not when the row was bound, so a
				// moved row reports where it is now. RecyclerView gives NO_POSITION (-1) while an
				// update is pending, and the listener must allow for that.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				// The same live position is used here, so the menu and the later
				// onContextItemSelected refer to the row actually pressed.
				menuListener.onItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Safe without a null check only because a null playlist reports zero items, so no row is
		// bound.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		// Set on every bind, so a recycled row never keeps the bold title of an earlier current
		// track.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// An empty or null description is hidden, so the row shrinks to the title alone.
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
		// Reset on every bind for the same reason as the bold title.
		holder.itemView.setActivated(current);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			// The row layout must contain R.id.title and R.id.description.
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
		}
	}
}
