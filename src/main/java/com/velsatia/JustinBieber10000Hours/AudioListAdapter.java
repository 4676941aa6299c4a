/*
 * Rows are bound from the playlist field, which setPlaylist replaces before it redraws every row.
 * Each holder gets its click and context-menu listeners once, when it is created, and they read
 * the holder's position only when the event happens. addPlaybackAndCacheEntries is static and
 * builds a row's menu from the current cache and player state.
 */
package com.velsatia.JustinBieber10000Hours;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in list order, with the current track in bold. A tap
 * on a row and the row's context menu go to the screen with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.audio_row_title);
            description = (TextView) row.findViewById(R.id.audio_row_description);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayout;
    /**
     * May be null, and then the list has no rows and getItem returns null.
     */
    private Playlist playlist;

    AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                     Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at a position, or null.
     */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not when the holder is created, because one
                // holder is reused for many positions. While a change is pending it can be
                // RecyclerView.NO_POSITION (-1), and that value is passed on unchanged.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuCreator.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AudioItem item = getItem(position);
        // A track with no title shows its uri instead, e.g. title "" and uri "song.mp3" shows
        // song.mp3.
        holder.title.setText(item.title.length() > 0 ? item.title : item.uri);
        // playlist needs no null check here, because binding only happens when getItemCount is
        // above 0, and that requires a playlist.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE, not INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds the row's playback and cache entries whose handlers would act now. The group is the
     * action (11 download and play, 12 download, 13 cancel download, 14 play, 16 pause, 17 stop,
     * 18 restart, 19 delete download) and the item id the row's position.
     */
    static void addPlaybackAndCacheEntries(ContextMenu menu, int position, Playlist playlist, AudioService player,
                                           AudioCacheService cache) {
        final AudioItem item = playlist.getItem(position);
        // Without a bound cache every track counts as state NONE and not downloaded, so no
        // download, cancel or delete entries are added.
        final CacheItem.CacheState state = cache != null ? cache.getItem(item.uri).state : CacheItem.CacheState.NONE;
        // QUEUED and DOWNLOADING both mean a download is in progress: it can be cancelled, and a
        // new one is not offered.
        final boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        final boolean downloaded = cache != null && cache.isDownloaded(item.uri);
        // The player must also be playing this very playlist, because the playlist's current index
        // alone does not show that.
        final boolean current = player != null && playlist.isSame(player.getPlaylist()) && playlist.isCurrentIndex(position);
        // e.g. a REMOTE track in state NONE, not yet downloaded, gets entries 11 and 12, while an
        // ASSET track gets neither.
        if (item.isCacheable() && !item.type.isLiveStream() && !downloading && !downloaded) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Any row other than the current one gets Play whenever a player is bound.
        if (player != null && !(current && player.isPlaying())) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        // current is true only when player is non-null, so these three checks can call the player
        // without a null check.
        if (current && player.getPlaybackState() == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (current && !player.isStopped()) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (current && player.isPrepared()) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }
}
