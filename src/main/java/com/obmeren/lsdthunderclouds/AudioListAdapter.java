/*
 * Adapts a Playlist to a RecyclerView: the row count and each row's texts come from the playlist
 * held here, which may be null and which setPlaylist swaps before redrawing every row. Each row is
 * inflated from the layout resource given to the constructor and gets its click and context menu
 * listeners once, when its holder is created. Those listeners read the holder's adapter position
 * when the event fires, so a recycled row reports the track it shows now. Binding asks the
 * playlist whether the position is its current index to show the now playing icon.
 */
package com.obmeren.lsdthunderclouds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, and marks the current one. A tap selects the
 * track; a long press opens the track's context menu, whose picks reach the activity's
 * onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * The views of one row.
     */
    public static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView nowPlaying;

        public RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            nowPlaying = (ImageView) itemView.findViewById(R.id.row_now_playing);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    /**
     * Layout resource inflated for every row; it must contain row_title, row_description and
     * row_now_playing.
     */
    private final int rowLayoutRes;
    /**
     * Null means no rows: getItemCount gives 0 and getItem gives null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener click, OnTrackMenuListener menu, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = click;
        this.menuListener = menu;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Shows another playlist (or none).
     */
    public void setPlaylist(Playlist p) {
        playlist = p;
        // The whole list is redrawn, since any track and the current index may differ.
        notifyDataSetChanged();
    }

    /**
     * @return the item at the position, null without a playlist or for an invalid position
     */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent only
        // supplies layout params.
        View view = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        final RowHolder holder = new RowHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is -1 (RecyclerView.NO_POSITION) while the row is pending removal
                // or layout, and it is passed on unchecked.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // An empty title falls back to the uri, so a track with title "" and uri "intro.mp3" shows
        // "intro.mp3".
        holder.title.setText(item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // GONE collapses the empty line, so a row without a description is a single line.
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not a
        // row is current.
        holder.nowPlaying.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }
}
