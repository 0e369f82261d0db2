/*
 * Shows the caller's artist list in rows inflated from item_artist: the same default picture for
 * every artist, the name, and the track count followed by a localized label. The list is held by
 * reference, so the caller changes it and then notifies. The click and long-click listeners are
 * read only when a touch happens, so either may be null or set later.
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
import com.gallatra.musicplayer.model.Artist;

import java.util.List;

import vidon.me.cjovv.R;

/**
 * Lists artists with their track counts. A tap fires the click listener, a long press the
 * long-click listener.
 */
public class ArtistAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<Artist> artists;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    /**
     * The context is used only to look up the song-count label on each bind.
     */
    public ArtistAdapter(Context context, List<Artist> artists, OnItemClickListener clickListener) {
        this.context = context;
        this.artists = artists;
        this.clickListener = clickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artist, parent, false);
        return new ArtistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ArtistViewHolder holder = (ArtistViewHolder) viewHolder;
        Artist artist = artists.get(position);
        // The image is set on each bind, so a recycled row never shows a picture it held before.
        holder.imageView.setImageResource(R.drawable.ic_artist_default_2);
        holder.nameView.setText(artist.getTitle());
        // Same "7 songs" form as the artist's screen header.
        holder.countView.setText(artist.getNumOfTrack() + " " + context.getString(R.string.num_of_songs));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // The position is read at click time, so it stays correct after earlier rows
                    // are inserted or removed.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (longClickListener != null) {
                    longClickListener.onItemLongClick(holder.getAdapterPosition());
                }
                // Returning true consumes the long press even with no listener, so it never also
                // fires a tap.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    class ArtistViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView nameView, countView;

        ArtistViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.artist_image);
            nameView = itemView.findViewById(R.id.artist_name);
            countView = itemView.findViewById(R.id.artist_count);
        }
    }
}
