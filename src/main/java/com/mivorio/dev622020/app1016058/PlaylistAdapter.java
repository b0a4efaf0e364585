/*
 * Binds each RecyclerView row to the track at the same position of a Playlist, reading the
 * playlist itself rather than a copy of it. The row count and each row's content are taken from
 * the playlist only when a row is bound. A change to the current index or to playerState therefore
 * shows only after the screen notifies the adapter. setPlaylist swaps the playlist and redraws
 * every row. Taps and long presses are turned into adapter positions and passed to the two
 * listeners given to the constructor.
 */
package com.mivorio.dev622020.app1016058;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist screen: each shows the track's title and description, and the current
 * track also its play state. A tap and a long press go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Replaced by setPlaylist; while it is null the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at a position, or null. */
    public Object getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        String title = item == null ? "" : item.title;
        // A track with a null or empty title shows its uri in its place.
        if (item != null && (title == null || title.length() == 0)) {
            title = item.uri;
        }
        holder.title.setText(title);
        String description = item == null ? null : item.description;
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
        // Holders are reused, so typeface and state text are set on every bind: otherwise a row
        // that stops being current would keep the bold title and state of an earlier track.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        int state = current ? stateText(playlist.playerState) : 0;
        holder.state.setText(state != 0 ? context.getString(state) : "");
    }

    /**
     * Maps the service state to a string resource id, with 0 meaning no text; Stopped and any
     * other state fall to 0.
     */
    private static int stateText(AudioService.PlaybackState state) {
        if (state == null) {
            return 0;
        }
        switch (state) {
            case Preparing:
                return R.string.row_state_preparing;
            case Playing:
                return R.string.row_state_playing;
            case Paused:
                return R.string.row_state_paused;
            default:
                return 0;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (TextView) itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The adapter position is read at click time, so it follows inserts and moves made
            // since binding; it is -1 once the row has been removed.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
