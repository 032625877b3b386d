/*
 * Shows a screen's playlist in its RecyclerView, one row (the screen's audio_list_row_audioNNN) per
 * track: its title (bold for the current track), its description and its cache state. A tap goes to
 * the screen's ItemClickListener. A long press builds the track's context menu: the screen's own
 * items (ContextMenuListener), then the cache and playback items, groups 11-19, that fit the track,
 * each with the track's position as its item id, for the screen's onContextItemSelected.
 */
package com.mivorio.dev661033.app734710;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * Told the position of the track tapped.
     */
    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    /**
     * Adds the screen's own items to a track's context menu.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    // The context menu groups this adapter adds; the screens' onContextItemSelected acts on them.
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_RESUME = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESTART = 18;
    static final int GROUP_DELETE_DOWNLOAD = 19;

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.list_row_title);
            description = (TextView) row.findViewById(R.id.list_row_description);
            state = (TextView) row.findViewById(R.id.list_row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * The screen's own cache file, "<Screen>_cache.dat", whose map AudioCacheService publishes once
     * the screen has loaded it; it holds the tracks' cache states.
     */
    private final String cacheFileName;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.cacheFileName = context.getClass().getSimpleName() + "_cache.dat";
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null when there is none.
     */
    public Object getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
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
            public void onClick(View v) {
                if (itemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    itemClickListener.onTrackSelected(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    createContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        int state = stateText(getCacheItem(item).state);
        holder.state.setText(state != 0 ? holder.itemView.getContext().getString(state) : "");
        holder.state.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The track's cache record, or an empty one while the screen's cache is not loaded.
     */
    CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap map = AudioCacheService.getCacheMap(cacheFileName);
        return map != null && item.uri != null ? map.getCacheItem(item.uri) : CacheItem.empty();
    }

    private static int stateText(CacheItem.CacheState state) {
        switch (state) {
            case QUEUED:
                return R.string.audio_cache_state_queued;
            case DOWNLOADING:
                return R.string.audio_cache_state_downloading;
            case DOWNLOADED:
                return R.string.audio_cache_state_downloaded;
            case CANCELLED:
                return R.string.audio_cache_state_cancelled;
            case ERROR:
                return R.string.audio_cache_state_error;
            case PLAYING:
                return R.string.audio_cache_state_playing;
            case STREAMING:
                return R.string.audio_cache_state_streaming;
            case PAUSED:
                return R.string.audio_cache_state_paused;
            default:
                return 0;
        }
    }

    /**
     * The screen's items, then those of groups 11-19 that fit the track: download (and play) for a
     * remote file not downloaded or downloading, cancel while it downloads, play (resume when
     * paused), pause, stop and play from the start for the current track, play from the start for a
     * track with a saved position, and delete for a downloaded one.
     */
    void createContextMenu(ContextMenu menu, int position) {
        if (contextMenuListener != null) {
            contextMenuListener.onCreateItemContextMenu(menu, position);
        }
        AudioItem item = (AudioItem) getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item);
        CacheItem.CacheState state = cacheItem.state;
        boolean downloaded = cacheItem.cached || state == CacheItem.CacheState.DOWNLOADED;
        boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        boolean current = playlist.isCurrentIndex(position);
        if (item.isDownloadable() && !downloaded && !downloading) {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (state == CacheItem.CacheState.PAUSED) {
            menu.add(GROUP_RESUME, position, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        }
        if (current) {
            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        if (current || cacheItem.count > 0) {
            menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
        }
        if (downloaded) {
            menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
        }
    }
}
