/*
 * Binds each row of a RecyclerView to one track of the current Playlist. At bind time it reads the
 * shared download cache and the player state kept on the playlist. Taps and long presses go back
 * by adapter position to the two listeners the screen supplies. setPlaylist swaps the list and
 * rebinds every row.
 */
package com.mivorio.dev614087.app989456;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: title and description of each track. A tap plays the track, a
 * long press opens its context menu, and the current track's row is coloured by the player's state.
 * Each row also shows its track's state in the download cache both screens use (audio_cache.dat).
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    private final int rowLayoutRes;
    private final int[] stateColors;
    private final String[] cacheStates;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener menuListener,
                            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
        // The colours are indexed by the ordinal of AudioService.State, read through playerState;
        // the TypedArray is recycled once the colours are copied.
        TypedArray colors = context.getResources().obtainTypedArray(R.array.audio_row_state_colors);
        stateColors = new int[colors.length()];
        for (int i = 0; i < stateColors.length; i++) {
            // An entry that is not a colour becomes 0, which is transparent.
            stateColors[i] = colors.getColor(i, 0);
        }
        colors.recycle();
        // These labels are indexed by CacheItem.Status ordinal; an empty label hides the state
        // view.
        cacheStates = context.getResources().getStringArray(R.array.audio_cache_states);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // This is only called for positions below getItemCount, which is 0 without a playlist, so
        // playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Without a registered cache map, every row shows the state of the blank item.
        CacheItem cached = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
        // A saved entry shows the DOWNLOADED label whatever its status is.
        String cacheState = cacheStates[(cached.saved ? CacheItem.Status.DOWNLOADED : cached.status).ordinal()];
        holder.cacheState.setText(cacheState);
        holder.cacheState.setVisibility(cacheState.isEmpty() ? View.GONE : View.VISIBLE);
        // Rows are recycled, so a row that is not current is reset to 0 (transparent) rather than
        // keeping an old colour.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? stateColors[playlist.playerState.ordinal()] : 0);
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView cacheState;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            cacheState = row.findViewById(R.id.row_cache_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) when the row's item is gone,
            // and that value is passed on unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
