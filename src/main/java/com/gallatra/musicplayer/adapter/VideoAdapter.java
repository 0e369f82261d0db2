/*
 * Shows Video entries in RecyclerView rows from item_video with title, formatted duration,
 * optional resolution and a Glide-loaded thumbnail, and filters them by title without regard to
 * case. It keeps two lists: videos, the caller's list that is displayed and that filter rewrites
 * in place, and allVideos, a private master copy filled at construction. The mutators change one
 * or both lists without notifying the RecyclerView, so callers issue the notify calls themselves;
 * only filter calls notifyDataSetChanged. Taps on a row and on its more button go to the
 * ItemActionListener with the holder's current position.
 */
package com.gallatra.musicplayer.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.model.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import vidon.me.cjovv.R;

public class VideoAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * This is the list object the caller passed in, so filter's clear and add calls change the
     * caller's list too.
     */
    private List<Video> videos;
    /**
     * Master list that filter searches; copied from videos once in the constructor and later
     * changed by replaceAll, add and the two remove methods.
     */
    private List<Video> allVideos;
    private ItemActionListener itemListener;

    public VideoAdapter(Context context, List<Video> videos) {
        this.context = context;
        this.videos = videos;
        allVideos = new ArrayList<>();
        allVideos.addAll(this.videos);
    }

    @NonNull
    public VideoViewHolder createVideoViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindVideo((VideoViewHolder)holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createVideoViewHolder(parent, viewType);
    }

    public void bindVideo(@NonNull final VideoViewHolder holder, int position) {
        Video video = videos.get(position);
        holder.titleView.setText(video.getTitle());
        holder.durationView.setText(PreferenceUtils.formatDuration(video.getDuration()));
        // A null resolution hides the label; other values make it visible again, since holders are
        // reused.
        if (video.getResolution() == null) {
            holder.resolutionView.setVisibility(View.GONE);
        } else {
            holder.resolutionView.setVisibility(View.VISIBLE);
            holder.resolutionView.setText(video.getResolution());
        }

        // Glide loads the thumbnail from the local file path, center-cropped to fill the view.
        Glide.with(context).load(Uri.fromFile(new File(video.getPath()))).apply(new RequestOptions().centerCrop()).into(holder.thumbnailView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) itemListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) itemListener.onMoreClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView, durationView, resolutionView;
        public ImageView thumbnailView, moreButton;

        VideoViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title);
            durationView = itemView.findViewById(R.id.duration);
            resolutionView = itemView.findViewById(R.id.resolution);
            thumbnailView = itemView.findViewById(R.id.thumbnail);
            moreButton = itemView.findViewById(R.id.btn_more);
        }
    }

    public void setItemListener(ItemActionListener listener) {
        this.itemListener = listener;
    }

    /**
     * A single space leaves the list as it is. Any other text, including the empty string,
     * rebuilds videos from allVideos with the entries whose lower-cased title contains the
     * lower-cased text, so an empty string brings back every entry. Example: trip keeps Beach TRIP
     * and drops Concert.
     */
    public void filter(String text) {
        if (!text.equals( " ")) {
            videos.clear();
            text = text.toLowerCase();
            for (Video video: allVideos) {
                String title = video.getTitle().toLowerCase();
                if (title.contains(text)) {
                    videos.add(video);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces only the master list; the displayed list changes at the next filter call.
     */
    public void replaceAll(List<Video> videos) {
        this.allVideos.clear();
        this.allVideos.addAll(videos);
    }

    /**
     * Removes the same index from both lists, so the index has to point to the same entry in each,
     * which holds while videos lists every entry in allVideos order.
     */
    public void removeAt(int position) {
        videos.remove(position);
        allVideos.remove(position);

    }

    /**
     * Removes by equals from both lists; a list that does not hold the entry stays unchanged.
     */
    public void remove(Video video) {
        videos.remove(video);
        allVideos.remove(video);
    }

    /**
     * Appends only to the master list; the new entry appears once filter runs.
     */
    public void add(Video video) {
        allVideos.add(video);
    }

    /**
     * Replaces only the displayed entry, so a later filter brings back the entry still held in
     * allVideos.
     */
    public void setVideoAt(int position, Video video) {
        videos.set(position, video);
    }

    /**
     * Both callbacks receive getAdapterPosition at tap time, an index into the displayed list.
     */
    public interface ItemActionListener {
        void onItemClick(int position);
        void onMoreClick(int position);
    }
}
