/*
 * Binds a Playlist to RecyclerView rows. The row count and each row's title and description come
 * from the playlist's tracks, read by index, and the row at the playlist's current index is marked
 * activated. Each row's TrackHolder passes taps and context-menu requests to the two listeners,
 * using the row's adapter position as the track index. setPlaylist swaps in new data and redraws
 * every row.
 */
package com.mivorio.dev657132.app837305;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and description, the current track is
 * marked as activated. A tap selects the track, a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * Receives the tapped row's position, which is also the track's index in the playlist because
     * each row maps to one track.
     */
    public interface OnTrackClickListener {
        void onTrackSelected(int trackIndex);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * The layout inflated for each row; it must contain the title_text and description_text views
     * that TrackHolder looks up.
     */
    private final int rowLayoutId;
    /**
     * Not final, because setPlaylist replaces it; a null playlist shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ in size, order and current track.
        notifyDataSetChanged();
    }

    /** The track at a row, or null when there is none. */
    public AudioItem getItem(int position) {
        // A null playlist and an out-of-range position both give null, so callers need no range
        // check of their own.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        final AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // Only the row whose position equals the current index is activated; with the index at -1,
        // no row is.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        /**
         * The text views are looked up once per holder, and the holder listens to its own row, so
         * recycled rows keep their listeners.
         */
        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position at the moment of the tap, not the one it
            // was bound with; it is RecyclerView.NO_POSITION (-1) while the row is being removed
            // or rebound.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same position lookup as a tap, so the menu is built for the row's current
            // track.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
