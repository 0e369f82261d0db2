/*
 * Shows the caller's playlists in item_playlist rows with a fixed image, the title and the song
 * count, and reports taps by the holder's current position. The type given at construction
 * decides, the same way for every row, whether the long press and the more button are wired. Both
 * of those gestures go to one item listener, so the caller handles a single callback and cannot
 * tell which gesture fired it.
 */
package com.gallatra.musicplayer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatra.musicplayer.listener.OnItemClickListener;
import com.gallatra.musicplayer.listener.OnItemLongClickListener;
import com.gallatra.musicplayer.model.PlayList;

import java.util.List;

import vidon.me.cjovv.R;

/**
 * Lists playlists with their song counts. Type 1 is the Playlists tab: its rows have a more
 * button which, like a long press, fires the long-click listener. Type 2 is the playlist chooser:
 * its rows are only tapped.
 */
public class PlaylistAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<PlayList> playlists;
    private int type;
    private OnItemClickListener clickListener;
    /**
     * One listener serves both the long press and the more button in type 1 rows.
     */
    private OnItemLongClickListener itemListener;

    public PlaylistAdapter(Context context, List<PlayList> playlists, int type,
                           OnItemClickListener clickListener) {
        this.context = context;
        this.playlists = playlists;
        this.type = type;
        this.clickListener = clickListener;
    }

    /**
     * May be set after construction, because the handlers read this field only when a touch
     * happens.
     */
    public void setItemListener(OnItemLongClickListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);
        return new PlaylistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final PlaylistViewHolder holder = (PlaylistViewHolder) viewHolder;
        PlayList playlist = playlists.get(position);
        // The image is set on each bind, so a recycled row never keeps an earlier picture.
        holder.imageView.setImageResource(R.drawable.ic_playlist_default_2);
        holder.titleView.setText(playlist.getTitle());
        // The label follows the count as is, so 1 and 12 get the same word after them.
        holder.countView.setText(playlist.getNumOfSong() + " " + context.getString(R.string.num_of_songs));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        // Only the value 1 wires these actions. Every other type, not only 2, takes the plain
        // branch below.
        if (type == 1) {
            View.OnLongClickListener longClick = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (itemListener != null) {
                        itemListener.onItemLongClick(holder.getAdapterPosition());
                    }
                    // Returning true consumes the long press even with no listener, so no tap
                    // follows.
                    return true;
                }
            };
            holder.itemView.setOnLongClickListener(longClick);
            // Visibility is set in both branches rather than left to the layout default.
            holder.moreButton.setVisibility(View.VISIBLE);
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemListener != null) {
                        // This sends the same callback as a long press, so the more button and a
                        // long press on the row behave the same.
                        itemListener.onItemLongClick(holder.getAdapterPosition());
                    }
                }
            });
        } else {
            // GONE rather than INVISIBLE, so the hidden button takes up no width in the row.
            holder.moreButton.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    class PlaylistViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView, moreButton;
        TextView titleView, countView;

        PlaylistViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.playlist_image);
            titleView = itemView.findViewById(R.id.playlist_title);
            countView = itemView.findViewById(R.id.playlist_count);
            moreButton = itemView.findViewById(R.id.more_action);
        }
    }
}
