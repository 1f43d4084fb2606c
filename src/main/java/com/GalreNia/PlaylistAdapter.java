/*
 * Adapts a Playlist to a RecyclerView, reading tracks straight from the playlist at bind time. A
 * change to its tracks or current index therefore shows only after a notify call, such as the one
 * in setPlaylist. Click and context-menu listeners are attached once per row view and pass on the
 * row's adapter position at event time.
 */
package com.GalreNia;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of the screen's row layout, with the current track in bold. A
 * tap and a long press go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * May be null, in which case the list is empty.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the bold highlight.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return (playlist != null ? playlist.getItem(position) : null);
    }

    @Override public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(
                LayoutInflater.from(context).inflate(rowLayoutResId, parent, false)) { };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The position is read when the tap happens, so it stays right after rows move. It
                // can be RecyclerView.NO_POSITION while the adapter is being updated.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // getItemCount bounds the position, so the item is not null here.
        AudioItem item = playlist.getItem(position);
        TextView title = (TextView) holder.itemView.findViewById(R.id.title);
        title.setText(item.title);
        // Normal is set explicitly so a recycled row that was bold for the old current track does
        // not stay bold.
        title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) holder.itemView.findViewById(R.id.description)).setText(item.description);
    }
}
