package com.gallatra.musicplayer.listener;

/**
 * Hears a long press, or a row's more button, on the row at the given adapter position.
 */
public interface OnItemLongClickListener {
    void onItemLongClick(int position);
}
