/*
 * Shows the caller's folder list in rows inflated from item_folder: the folder name, its full path
 * and its song count as bare digits. The list is held by reference, and the caller notifies after
 * changing it. The click listener is fixed at construction, so either every row gets a tap handler
 * or none does.
 */
package com.gallatra.musicplayer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallatra.musicplayer.listener.OnItemClickListener;
import com.gallatra.musicplayer.model.Folder;

import java.util.List;

import vidon.me.cjovv.R;

/**
 * Lists folders with their paths and the number of files they hold. The click listener may be
 * null when the list handles touches itself (a RecyclerItemClickListener).
 */
public class FolderAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<Folder> folders;
    private OnItemClickListener clickListener;

    public FolderAdapter(Context context, List<Folder> folders, OnItemClickListener clickListener) {
        this.context = context;
        this.folders = folders;
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder, parent, false);
        return new FolderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final FolderViewHolder holder = (FolderViewHolder) viewHolder;
        Folder folder = folders.get(position);
        holder.nameView.setText(folder.getName());
        holder.pathView.setText(folder.getPath());
        // String.valueOf turns the count into text. An int passed straight to setText would be
        // read as a string resource id.
        holder.countView.setText(String.valueOf(folder.getNumOfSongs()));
        // With a null listener no click handler is set. Taps are then left to whatever touch
        // handling the RecyclerView itself has.
        if (clickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No null check is needed here: the field was checked before this handler was
                    // set, and nothing reassigns it. The position is read at tap time.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    class FolderViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, pathView, countView;

        FolderViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.folder_name);
            pathView = itemView.findViewById(R.id.folder_path);
            countView = itemView.findViewById(R.id.folder_count);
        }
    }
}
