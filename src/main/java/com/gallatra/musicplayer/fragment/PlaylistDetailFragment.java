/*
 * Shows one playlist's detail screen. newInstance stores the id, name and detail text in the
 * fragment arguments. onViewCreated reads them back to fill the inherited header, sets a fixed
 * playlist image, and embeds a SongListFragment built with 3, the name and the id.
 */
package com.gallatra.musicplayer.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import vidon.me.cjovv.R;

public class PlaylistDetailFragment extends DetailFragment {
    private static final String ARG_PLAYLIST_NAME = "playlistName";
    private static final String ARG_PLAYLIST_ID = "playlistId";
    private static final String ARG_PLAYLIST_DETAIL = "playlistDetail";

    /**
     * The arguments bundle keeps these values across fragment re-creation, which onViewCreated
     * depends on.
     */
    public static PlaylistDetailFragment newInstance(long playlistId, String playlistName, String detail) {
        PlaylistDetailFragment fragment = new PlaylistDetailFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PLAYLIST_ID, playlistId);
        args.putString(ARG_PLAYLIST_NAME, playlistName);
        args.putString(ARG_PLAYLIST_DETAIL, detail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String playlistName = getArguments().getString(ARG_PLAYLIST_NAME);
        long playlistId = getArguments().getLong(ARG_PLAYLIST_ID);
        setupDetail(view, playlistName, getArguments().getString(ARG_PLAYLIST_DETAIL));
        ((ImageView) view.findViewById(R.id.thumbnail)).setImageResource(R.drawable.ic_playlist_default_2);
        showSongList(SongListFragment.newInstance(3, playlistName, playlistId));
    }
}
