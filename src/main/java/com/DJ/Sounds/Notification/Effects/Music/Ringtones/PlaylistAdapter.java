package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The list of a playlist's tracks. A row shows the track's title and description, the
 * playlist's current track in bold. A tap on a row goes to the OnItemClickListener; a long press
 * opens the context menu that the OnContextMenuListener fills, and the platform hands the chosen
 * item to the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        /**
         * @param position 0-based position of the tapped row
         */
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        /**
         * @param menu the context menu to add actions to
         * @param position 0-based position of the long-pressed row
         */
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * The playlist may be null, and every method then treats the list as empty.
     */
    private final LayoutInflater inflater;
    private final OnItemClickListener itemClickListener;
    private final OnContextMenuListener contextMenuListener;
    private Playlist playlist;

    /**
     * Either listener may be null; taps or long presses are then ignored.
     */
    public PlaylistAdapter(Context context, OnItemClickListener itemClickListener,
                           OnContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist (or the same one changed) and redraws the rows.
     * @param playlist the playlist, or {@code null} for an empty list
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since any title or the bold current track may have changed.
        notifyDataSetChanged();
    }

    /**
     * @return the AudioItem at the position, or {@code null} if there is none
     */
    @Override
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // gives the row its layout params.
        View view = inflater.inflate(R.layout.audio_playlist_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // The position is read when the event happens, because a row is reused for other tracks
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // getAdapterPosition() returns RecyclerView.NO_POSITION (-1) while the row is
                    // being removed or not yet laid out, so the listener can receive -1.
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    // As with taps, the position can be NO_POSITION (-1).
                    contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        // A null text empties a reused row instead of leaving the previous track's title.
        holder.titleView.setText(item != null ? item.title : null);
        holder.descriptionView.setText(item != null ? item.description : null);
        // The playlist's current track is shown in bold
        boolean current = playlist != null && position == playlist.getCurrentIndex();
        // NORMAL is set explicitly because a recycled row that was bold would otherwise stay bold.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.playlist_item_title);
            descriptionView = itemView.findViewById(R.id.playlist_item_description);
        }
    }
}
