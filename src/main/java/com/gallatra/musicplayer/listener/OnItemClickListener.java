package com.gallatra.musicplayer.listener;

/**
 * Hears a tap on the row at the given adapter position.
 */
public interface OnItemClickListener {
    void onItemClick(int position);
}
