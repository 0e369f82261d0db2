/*
 * Shows the caller's album list in cells inflated from item_album. The list is held by reference,
 * not copied, so the caller changes it and then calls a notify method to redraw. Cells are
 * recycled, so each bind resets the text, the art and both touch handlers for the album now in
 * that cell. A touch reports the holder's current adapter position, which indexes into the
 * caller's own list.
 */
package com.gallatra.musicplayer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.gallatra.musicplayer.listener.OnItemClickListener;
import com.gallatra.musicplayer.listener.OnItemLongClickListener;
import com.gallatra.musicplayer.media.MediaLibrary;
import com.gallatra.musicplayer.model.Album;

import java.util.List;

import vidon.me.cjovv.R;

/**
 * Grid of albums: each cell shows the album's art (the default art where it has none), its title
 * and its artist. A tap fires the click listener, a long press the long-click listener.
 */
public class AlbumAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<Album> albums;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    public AlbumAdapter(Context context, List<Album> albums, OnItemClickListener clickListener) {
        this.context = context;
        this.albums = albums;
        this.clickListener = clickListener;
    }

    /**
     * Optional and may be set after construction, since the handlers read this field only when a
     * touch happens.
     */
    public void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent gives the cell the RecyclerView's layout params; attachToRoot is
        // false because the RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only ever creates AlbumViewHolder.
        final AlbumViewHolder holder = (AlbumViewHolder) viewHolder;
        Album album = albums.get(position);
        holder.titleView.setText(album.getTitle());
        holder.artistView.setText(album.getArtist());
        // The art is read afresh on each bind, without caches, so a changed album art shows once
        // its cell is redrawn.
        Glide.with(context).load(MediaLibrary.getAlbumArtUri(album.getId()))
                .apply(new RequestOptions().centerCrop().placeholder(R.drawable.default_art)
                        .error(R.drawable.default_art).skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(holder.artView);

        // The handlers are set again on each bind and replace those left from the cell's previous
        // album.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // The position is read at click time, so a row that moved since binding
                    // reports its new index. It is RecyclerView.NO_POSITION (-1) while the item's
                    // removal is not yet laid out.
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
                // Returning true consumes the long press even with no listener set, so no tap
                // follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder {
        ImageView artView;
        TextView titleView, artistView;

        AlbumViewHolder(View itemView) {
            super(itemView);
            artView = itemView.findViewById(R.id.album_art);
            titleView = itemView.findViewById(R.id.album_title);
            artistView = itemView.findViewById(R.id.album_artist);
        }
    }
}
