/*
 * Binds a list of Song objects into RecyclerView rows built from item_song, showing a 1-based
 * index, title, artist and duration. The row whose id matches PlaybackState.currentSongId shows an
 * animated WaveBar in place of its index. Durations under one second are read again from the file
 * by readDuration. playingId remembers the last row bound as playing, and refreshItem uses it to
 * redraw both the old and the new playing rows. Row taps go to the OnItemClickListener from the
 * constructor and the more button goes to the listener set with setItemListener; both report the
 * holder's current adapter position.
 */
package com.gallatra.musicplayer.adapter;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatra.musicplayer.listener.OnItemClickListener;
import com.gallatra.musicplayer.listener.OnItemLongClickListener;
import com.gallatra.musicplayer.media.PlaybackState;
import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.view.WaveBar;

import java.io.IOException;
import java.util.List;

import vidon.me.cjovv.R;

public class SongAdapter extends RecyclerView.Adapter {
    private OnItemLongClickListener moreClickListener;
    private Context context;
    private List<Song> songs;
    private OnItemClickListener clickListener;
    /**
     * Id of the song last bound as playing; it stays 0 until such a row is bound and changes only
     * during binding.
     */
    private long playingId = 0;

    public SongAdapter(Context context, List<Song> songs, OnItemClickListener clickListener) {
        this.context = context;
        this.songs = songs;
        this.clickListener = clickListener;
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the view itself; the view
     * type is not used.
     */
    public SongViewHolder createSongViewHolder(ViewGroup viewGroup, int i) {
        Context context = viewGroup.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_song, viewGroup, false);
        return new SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSong((SongViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSongViewHolder(parent, viewType);
    }

    public void bindSong(final SongViewHolder holder, int position) {
        Song song = songs.get(position);
        // Position 0 shows as 1. and position 9 as 10.
        holder.positionView.setText(String.valueOf(position + 1) + ".");
        holder.titleView.setText(song.getTitle());
        holder.artistView.setText(song.getArtist());

        long duration = song.getDuration();
        // A stored duration below 1000 ms, including 0, counts as missing and is read from the
        // file each time the row is bound; a failed read shows 0.
        if (duration < 1000) {
            duration = readDuration(song.getPath());
        }
        holder.durationView.setText(PreferenceUtils.formatDuration(duration));

        // The playing row hides the index and shows the wave bar, animating only when playback is
        // not paused; other rows reset both, since holders are reused for different songs.
        if (song.getId() == PlaybackState.currentSongId) {
            playingId = song.getId();
            holder.playingBar.setPlaying(!PlaybackState.isPaused);
            holder.playingBar.setVisibility(View.VISIBLE);
            holder.positionView.setVisibility(View.GONE);
        } else {
            holder.playingBar.setPlaying(false);
            holder.playingBar.setVisibility(View.GONE);
            holder.positionView.setVisibility(View.VISIBLE);
        }

        // The more button fires the long-click listener, and the row tap below fires the listener
        // passed in as clickListener.
        holder.moreAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (moreClickListener != null) {
                    // getAdapterPosition is read at click time, so the reported index follows
                    // later inserts or removals rather than the position this row was bound at.
                    moreClickListener.onItemLongClick(holder.getAdapterPosition());

                }
            }
        });

        holder.songItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    public void setItemListener(OnItemLongClickListener moreClickListener) {
        this.moreClickListener = moreClickListener;
    }


    // Redraws the row that was playing before and the given row.
    public void refreshItem(int position) {
        // Example: song id 7 at row 2 was playing and row 5 is tapped; the loop finds id 7 at row
        // 2 and redraws it, then row 5 is redrawn, and its rebind sets playingId to the current id
        // from PlaybackState. If the old id is not in the list, only the given row is redrawn.
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == playingId) {
                notifyItemChanged(i);
                break;
            }
        }
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    class SongViewHolder extends RecyclerView.ViewHolder {
        View songItem, moreAction;
        TextView titleView, artistView, durationView;
        TextView positionView;
        ImageView coverView;
        WaveBar playingBar;
        View background;

        public SongViewHolder(View itemView) {
            super(itemView);
            songItem = itemView.findViewById(R.id.item_song);
            moreAction = itemView.findViewById(R.id.more_action);
            titleView = itemView.findViewById(R.id.song_title);
            artistView = itemView.findViewById(R.id.song_artist);
            positionView = itemView.findViewById(R.id.text_position);
            playingBar = itemView.findViewById(R.id.ic_selected);
            background = itemView.findViewById(R.id.song_background);
            durationView = itemView.findViewById(R.id.song_duration);
        }
    }

    /**
     * Returns the duration in milliseconds from the file's metadata, or 0 when the source cannot
     * be opened or the duration key is missing or not a number, since those exceptions are caught;
     * the retriever is released either way.
     */
    public long readDuration(String path) {
        long duration = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Newer platform levels declare release() as throwing IOException, hence the
                // nested catch.
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return duration;
    }
}
