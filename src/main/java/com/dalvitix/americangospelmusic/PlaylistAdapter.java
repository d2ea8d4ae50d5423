/*
 * Shows a Playlist in a RecyclerView using the platform's two-line list row. onBindViewHolder
 * fills each row from playlist.getItem and marks the row activated when playlist.isCurrentIndex
 * holds for its position. setPlaylist swaps the data and redraws every row, and a null playlist
 * counts as an empty list. Each TrackHolder passes taps and context-menu creation, with its
 * adapter position, to the optional callbacks given to the constructor.
 */
package com.dalvitix.americangospelmusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description of each track, the current one activated. A tap
 * selects the track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int trackIndex);
    }

    public interface ContextMenuPopulator {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackSelectedListener trackSelectedListener;
    private final ContextMenuPopulator contextMenuPopulator;
    /**
     * Not final because setPlaylist replaces it; null is allowed and gives zero rows.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
                           ContextMenuPopulator contextMenuPopulator, Playlist playlist) {
        this.context = context;
        this.trackSelectedListener = trackSelectedListener;
        this.contextMenuPopulator = contextMenuPopulator;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, because nothing tells which rows differ between the old and the new
        // playlist.
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // simple_list_item_2 supplies the text1 and text2 views that TrackHolder looks up;
        // attachToRoot is false because the RecyclerView adds the row itself.
        View row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new TrackHolder(row);
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // A null item clears both texts, so a recycled row never keeps the previous track's words.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // The activated state is set on every bind, so a row that stops being current loses its
        // highlight when it is rebound.
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.text1);
            description = (TextView) itemView.findViewById(android.R.id.text2);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener gets getAdapterPosition as it is, which is NO_POSITION (-1) for a row
            // whose data was just removed.
            if (trackSelectedListener != null) trackSelectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Any callback set on this row is passed through this one populator, with the same
            // position rule as a tap.
            if (contextMenuPopulator != null) contextMenuPopulator.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
