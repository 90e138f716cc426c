/*
 * RecyclerView adapter that shows a Playlist's tracks and builds each row's context menu.
 * onCreateViewHolder attaches the click and menu listeners once per holder, and they resolve the
 * row's position only when the event fires. onBindViewHolder reads the shared playback state from
 * the playlist and the download state from the cache that AudioCacheService keeps. setPlaylist may
 * swap the playlist at any time, and a null playlist shows an empty list.
 */
package com.ixlerel.dev921865.app1029735;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, a row each: title, description, and the state of the track, that is the
 * player's on the current track, else its download's. A row's context menu has the screen's items
 * and then those of the player and the cache that apply to that track.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener menuListener;
    /**
     * Layout resource inflated for every row; it must contain row_title, row_description and
     * row_state.
     */
    private final int rowLayout;
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, because the adapter does not compare the old and new playlists.
        notifyDataSetChanged();
    }

    /** The track at the position, or null. */
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the click happens, not when the holder is created,
                // because RecyclerView reuses holders for other rows.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                int position = holder.getAdapterPosition();
                // The screen adds its items before addTrackItems, so they come first in the menu.
                menuListener.onTrackContextMenu(menu, position);
                addTrackItems(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // An empty or null title falls back to the track's URI, so a row is never blank.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        boolean described = item.description != null && item.description.length() > 0;
        holder.description.setText(described ? item.description : "");
        // GONE rather than INVISIBLE, so a row with no description takes no space for it.
        holder.description.setVisibility(described ? View.VISIBLE : View.GONE);
        String state;
        // The player's state is shown only on the current track, and only while the player is not
        // stopped; every other row shows its download state.
        if (playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlaybackState.Stopped) {
            // The string arrays are indexed by enum ordinal, so their order must match the enum's.
            // For the current track while Playing, this is playback_states[Playing.ordinal()].
            state = context.getResources().getStringArray(R.array.playback_states)[playlist.playerState.ordinal()];
        } else {
            CacheItem cached = cacheItem(item);
            state = context.getResources().getStringArray(R.array.cache_states)[
                    (cached.downloaded ? CacheItem.CacheState.DOWNLOADED : cached.status).ordinal()];
        }
        holder.state.setText(state);
        // An empty state string hides the state view.
        holder.state.setVisibility(state.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private static CacheItem cacheItem(AudioItem item) {
        // When no cache is registered under CACHE_FILENAME, CacheItem.empty() keeps callers free
        // of null checks.
        AudioCacheMap cache = AudioCacheService.findCache(AudioService.CACHE_FILENAME);
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * The items that the screens' onContextItemSelected handles by group and that only the list
     * adds: the cache's for a remote track that is not live (11 download and play, 12 download, 13
     * cancel, 19 delete), and the player's for the current track (14 and 15 play, from the
     * network or from its download, 16 pause, 17 stop, 18 play again from the start).
     */
    private void addTrackItems(ContextMenu menu, int position) {
        // Returns early when there is no playlist or no track at the position, leaving only the
        // screen's items.
        AudioItem item = playlist == null ? null : playlist.getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cached = cacheItem(item);
        // Cache items appear only for remote tracks that are not live streams, and the branches
        // are mutually exclusive: delete, cancel, or the two download items.
        if (item.isRemote() && !item.source.isLiveStream()) {
            if (cached.downloaded) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (cached.status == CacheItem.CacheState.QUEUED || cached.status == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // Player items appear only on the current track. Not Playing adds one play item, 15 when
        // downloaded and 14 otherwise; Playing adds pause; anything but Stopped adds stop and
        // restart. For example, a stopped, downloaded track gets only item 15.
        if (playlist.isCurrentIndex(position)) {
            AudioService.PlaybackState state = playlist.playerState;
            if (state != AudioService.PlaybackState.Playing) {
                menu.add(cached.downloaded ? 15 : 14, position, 0,
                        cached.downloaded ? R.string.audio_context_menu_play_download : R.string.audio_context_menu_play);
            }
            if (state == AudioService.PlaybackState.Playing) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (state != AudioService.PlaybackState.Stopped) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    /**
     * Finds the three text views once per inflated row, so binding does no view lookups.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
        }
    }
}
