/*
 * The playlist can be swapped through setPlaylist, which redraws every row. Rows are plain
 * TextViews built in code, and the click and menu handlers read the holder's adapter position when
 * the event fires, not at bind time. Cache entries look up the map AudioCacheService holds for
 * audio_cache.dat, the same file AudioService plays offline copies from.
 */
package com.brameto.laguyovieandnunooffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track showing its title, the current track in bold. A tap plays the row; a long press
 * opens its context menu: the screen's entries, then the row's cache and playback entries (groups
 * 11 to 19, item id = position) that apply to the track.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    public Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(context);
        // 16dp in pixels, e.g. 48 at density 3.0 or 24 at 1.5.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        // In scaled pixels, the default unit of setTextSize.
        row.setTextSize(18);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final Holder holder = new Holder(row);
        // The position is read at tap time, so a row moved by an insert or removal reports where
        // it is now; it is RecyclerView.NO_POSITION when the row has no current position.
        row.setOnClickListener(v -> clickListener.onItemClick(holder.getAdapterPosition()));
        row.setOnCreateContextMenuListener((menu, v, info) ->
                createContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AudioItem item = playlist.getItem(position);
        TextView row = (TextView) holder.itemView;
        // Holders are reused, so the title and the typeface are set on every bind; a null item
        // shows an empty title.
        row.setText(item == null ? "" : item.title);
        row.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    private void createContextMenu(ContextMenu menu, int position) {
        // The screen's listener runs first, even when the row has no item, so its entries come
        // before the row's.
        contextMenuListener.onCreateItemContextMenu(menu, position);
        AudioItem item = playlist == null ? null : playlist.getItem(position);
        if (item == null) {
            return;
        }
        if (item.isCacheable()) {
            AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
            // With no registered map, the status counts as NONE and the track as not cached.
            CacheItem.CacheStatus status = map == null ? CacheItem.CacheStatus.NONE : map.getStatus(item.uri);
            // A cached copy wins over any status and offers only deletion; a queued or downloading
            // track offers cancel; any other status offers download-and-play and download.
            if (map != null && map.isCached(item.uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // Resume, pause and stop are offered for the current row whatever the player's state;
        // other rows get play.
        if (playlist.isCurrentIndex(position)) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        // Rewind is left out only for live streams.
        if (!item.type.isLiveStream()) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
    }

    public static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView itemView) {
            super(itemView);
        }
    }
}
