/*
 * Shows a Playlist in a RecyclerView, one inflated rowLayout per item, with a title, a description
 * and a playing indicator shown only on the playlist's current index. Taps and long presses on a
 * row go to the two listeners with the row's adapter position at that moment. setPlaylist swaps
 * the whole list, and a null playlist counts as empty.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a playlist item, the current item marked. A tap plays the row; a long press opens the
 * row's context menu, which the listener fills and the activity answers in onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No diff is made, so every visible row is bound again against the new list.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is never asked for a position and
        // can read playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row's layout parameters apply, but the row is not attached,
        // since RecyclerView attaches it itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // INVISIBLE rather than GONE keeps the indicator's space, so current and other rows have
        // the same layout.
        holder.indicator.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View indicator;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            indicator = row.findViewById(R.id.playing_indicator);
            // The position is read when the row is tapped, not when it was bound, so a reused row
            // reports its present item; while an update is pending it can be
            // RecyclerView.NO_POSITION (-1).
            row.setOnClickListener(v -> clickListener.onItemClick(getAdapterPosition()));
            row.setOnCreateContextMenuListener((menu, v, info) -> menuListener.onCreateItemContextMenu(menu, getAdapterPosition()));
        }
    }
}
