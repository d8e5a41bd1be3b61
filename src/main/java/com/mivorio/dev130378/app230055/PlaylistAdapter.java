package com.mivorio.dev130378.app230055;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a station screen's playlist. Each row shows its track's title and description, marks
 * the playlist's current track and shows the track's state in the offline cache. A tap goes to the
 * click listener; a long press has the context menu listener fill the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final View current;
        final TextView title;
        final TextView description;
        final TextView cacheState;

        RowHolder(View row) {
            super(row);
            current = row.findViewById(R.id.row_current);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            cacheState = (TextView) row.findViewById(R.id.row_cache_state);
        }
    }

    /**
     * The cache file every screen selects in AudioCacheService; the rows read their tracks' cache
     * states from its map.
     */
    static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at the position, or null outside the list.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        holder.cacheState.setText(getCacheStateText(item));
    }

    /**
     * What the cache holds for the track: its download or playback state, "Downloaded" while its
     * file is kept, else nothing.
     */
    private String getCacheStateText(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
        CacheItem cached = cache != null ? cache.getItem(item.uri) : CacheItem.empty();

        switch (cached.state) {
            case QUEUED:
                return context.getString(R.string.cache_state_queued);
            case DOWNLOADING:
                return context.getString(R.string.cache_state_downloading);
            case ERROR:
                return context.getString(R.string.cache_state_error);
            case PLAYING:
                return context.getString(R.string.cache_state_playing);
            case STREAMING:
                return context.getString(R.string.cache_state_streaming);
            case PAUSED:
                return context.getString(R.string.cache_state_paused);
            default:
                return cached.flagged || cached.state == CacheItem.CacheState.DOWNLOADED
                        ? context.getString(R.string.cache_state_downloaded) : "";
        }
    }
}
