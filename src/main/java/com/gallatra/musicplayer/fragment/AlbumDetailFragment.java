package com.gallatra.musicplayer.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.gallatra.musicplayer.media.MediaLibrary;

import vidon.me.cjovv.R;

/**
 * Fragment for displaying album details and a list of songs belonging to that album.
 * Extends DetailFragment to provide album-specific functionality.
 */
public class AlbumDetailFragment extends DetailFragment {

    // Bundle argument keys for passing album data
    private static final String ARG_ALBUM_ID = "albumId";
    private static final String ARG_ALBUM_NAME = "albumName";
    private static final String ARG_ALBUM_DETAIL = "albumDetail";
    private static final String ARG_ALBUM_ARTIST = "albumArtist";

    /**
     * Kept as a field so showSongCount can rebuild the header text after onViewCreated has run.
     */
    private String artist; // Album artist name

    /**
     * Creates a new instance of AlbumDetailFragment with the given album information.
     *
     * @param albumId     The unique identifier of the album
     * @param title       The album name
     * @param description The album detail text
     * @param artistName  The artist name
     * @return A new instance of AlbumDetailFragment
     */
    public static AlbumDetailFragment newInstance(long albumId, String title, String description, String artistName) {
        AlbumDetailFragment fragment = new AlbumDetailFragment();

        Bundle arguments = new Bundle();
        arguments.putLong(ARG_ALBUM_ID, albumId);
        arguments.putString(ARG_ALBUM_NAME, title);
        arguments.putString(ARG_ALBUM_DETAIL, description);
        arguments.putString(ARG_ALBUM_ARTIST, artistName);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments exist only when the fragment comes from newInstance. A fragment made with the
        // bare constructor has null arguments, and this line throws.
        final String albumName = getArguments().getString(ARG_ALBUM_NAME);
        final long albumId = getArguments().getLong(ARG_ALBUM_ID);
        String detail = getArguments().getString(ARG_ALBUM_DETAIL);
        artist = getArguments().getString(ARG_ALBUM_ARTIST);

        // Set up album details
        setupDetail(view, albumName, detail);

        // Load album artwork
        final ImageView albumArt = view.findViewById(R.id.thumbnail);
        final ImageView backgroundArt = view.findViewById(R.id.thumbnail_background);
        final View overlayMask = view.findViewById(R.id.mask);

        // Both image views and the mask change only in the first callback. The second callback
        // does nothing, so without a bitmap they keep their layout state.
        ImageLoader.getInstance().loadImage(MediaLibrary.getAlbumArtUri(albumId).toString(),
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        albumArt.setImageBitmap(bitmap);
                        backgroundArt.setImageBitmap(bitmap);
                        overlayMask.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason reason) {
                    }
                });

        // Display songs from this album
        showSongList(SongListFragment.newInstance(5, albumName, albumId));
    }

    @Override
    public void showSongCount(int numberOfSongs) {
        // Uses the same "artist . count songs" format that AlbumListFragment builds for the
        // initial detail, e.g. "Foo . 12 " followed by the num_of_songs string. The live count
        // replaces the passed-in one without changing how the text reads.
        detailText.setText(artist + " . " + numberOfSongs + " " + getString(R.string.num_of_songs));
    }
}
