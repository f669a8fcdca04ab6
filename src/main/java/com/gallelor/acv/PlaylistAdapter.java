/*
 * Binds a Playlist's tracks to RecyclerView rows and builds each row's context menu from the
 * track's entry in the shared audio cache. onBindViewHolder reads the title, description and
 * current index from the playlist, then picks a state mark from the cache entry that getCacheItem
 * returns. RowHolder sends taps to the click listener. On a long press, addCacheEntries first adds
 * the cache and playback entries, then the long-click listener appends its own. setPlaylist can
 * swap the playlist at any time, and while it is null the list shows no rows.
 */
package com.gallelor.acv;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's track list, in the screen's row layout: each track's title (bold for the
 * current track), its description and a mark for its state in the shared cache. A tap goes to the
 * screen; a long press opens the row's context menu with the cache and playback entries that apply
 * to the track, then the screen's own.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the tapped row's adapter position from getAdapterPosition(), which RecyclerView
     * reports as NO_POSITION while the row has no current position.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called after addCacheEntries has filled the menu, so the screen's entries follow the cache
     * ones and share the same position.
     */
    public interface ItemLongClickListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    // The context menu groups that the screens' onContextItemSelected handle. Each entry's item id is
    // the row's position.
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * The nine group ids are all distinct, so the group alone tells a handler which action was
     * picked.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    /**
     * The layout inflated for every row; it must contain row_title, row_description and row_state,
     * which RowHolder looks up.
     */
    private final int rowLayout;
    /**
     * May be null, in which case getItemCount reports 0 and getItem returns null; it is replaced
     * only through setPlaylist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemLongClickListener longClickListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, because the new playlist can differ in size, order and current
        // index.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Checked against the playlist, so a position that no longer matches a track yields null
        // instead of an item.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent still
        // supplies the layout params.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // No null or index check here: RecyclerView binds only positions below getItemCount, which
        // is 0 when there is no playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Both weights are set on every bind because a recycled holder would otherwise keep the
        // bold of an earlier current row.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Example: a PAUSED track shows ic_state_paused even when downloaded; the downloaded flag
        // counts only in the default branch, and with neither condition the mark is hidden.
        CacheItem cached = getCacheItem(item);
        int mark;
        switch (cached.state) {
            case PLAYING:
            case STREAMING:
                mark = R.drawable.ic_state_playing;
                break;
            case PAUSED:
                mark = R.drawable.ic_state_paused;
                break;
            case QUEUED:
            case DOWNLOADING:
                mark = R.drawable.ic_state_queued;
                break;
            default:
                mark = cached.downloaded ? R.drawable.ic_state_downloaded : 0;
        }
        // GONE lets the text use the mark's space; the image is set only when shown, so a hidden
        // view keeps its last drawable.
        holder.state.setVisibility(mark != 0 ? View.VISIBLE : View.GONE);
        if (mark != 0) {
            holder.state.setImageResource(mark);
        }
    }

    // The track's entry in the shared cache, or an empty one.
    private static CacheItem getCacheItem(AudioItem item) {
        // Looked up on every call, so rows follow whichever map is registered for the shared file;
        // with none registered, every track reads as an empty entry.
        AudioCacheMap cache = AudioCacheService.getCache(AudioService.AUDIO_CACHE_FILENAME);
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * Entries go in this order: pause, resume or play, then stop, rewind and the download entries;
     * each item id is the row position, so the handler can find the track.
     */
    private void addCacheEntries(ContextMenu menu, int position) {
        AudioItem item = (AudioItem) getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cached = getCacheItem(item);
        boolean playing = cached.state == CacheItem.CacheState.PLAYING || cached.state == CacheItem.CacheState.STREAMING;
        boolean paused = cached.state == CacheItem.CacheState.PAUSED;
        if (playing) {
            menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
        } else if (paused) {
            menu.add(MENU_RESUME, position, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
        }
        if (playing || paused) {
            menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        // Rewind also appears for a stopped track whose saved position is above 0.
        if (playing || paused || cached.position > 0) {
            menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
        }
        // Example: an idle downloaded track gets Play and Delete download, a queued one gets Play
        // and Cancel download, and a live source gets no download entry.
        if (item.isDownloadable() && !item.source.isLive()) {
            if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cached.downloaded) {
                menu.add(MENU_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Looks up one row's views once per inflated row and listens for its clicks and context menu,
     * so both use the holder's current adapter position.
     */
    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Read once, so the cache entries and the screen's entries carry the same position.
            int position = getAdapterPosition();
            addCacheEntries(menu, position);
            longClickListener.onCreateItemContextMenu(menu, position);
        }
    }
}
