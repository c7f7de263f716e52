package com.mivorio.dev842139.app993026;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist, in the row layout the screen passes. The screen keeps
 * the playlist it shares with AudioService and calls notifyDataSetChanged() when the player moves,
 * so each bind reads the current index and the player state straight from the playlist.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed row. The position is passed on so that the menu
     * items can carry it as their item id for onContextItemSelected.
     */
    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener,
                            TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Swaps the list, e.g. for the service's instance of the same playlist or a reloaded one.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return the track at that position, or null when there is no playlist or no such track
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        if (playlist.isCurrentIndex(position)) {
            holder.state.setImageResource(stateImage(playlist.playerState));
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The playlist holds the player's state while the service plays it. Any other state marks the
     * row only as the current track.
     */
    private static int stateImage(Enum<?> playerState) {
        if (playerState == AudioService.State.Playing || playerState == AudioService.State.Preparing) {
            return R.drawable.ic_track_playing;
        } else if (playerState == AudioService.State.Paused) {
            return R.drawable.ic_track_paused;
        }
        return R.drawable.ic_track_current;
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            description = (TextView) itemView.findViewById(R.id.track_row_description);
            state = (ImageView) itemView.findViewById(R.id.track_row_state);
            itemView.setOnClickListener(this);
            // Makes the row long-clickable; the menu's items go to the activity's
            // onContextItemSelected
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
