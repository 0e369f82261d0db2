package com.gallatra.musicplayer.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.b.a.b.d_2;
import com.gallatra.musicplayer.media.MediaLibrary;

import vidon.me.cjovv.R;

/**
 * Shows one artist's header and song list; every value comes from the arguments bundle set in
 * newInstance, so it must be created through that factory.
 */
public class ArtistDetailFragment extends DetailFragment {
    private static final String KEY_ARTIST_ID = "artistId";
    private static final String KEY_ARTIST_NAME = "artistName";
    private static final String KEY_ARTIST_DETAIL = "artistDetail";

    /**
     * The values go into the arguments bundle, not fields, so the fragment system keeps them when
     * it recreates this fragment.
     */
    public static ArtistDetailFragment newInstance(long artistId, String feature,
                                                   String detail) {
        ArtistDetailFragment fragment = new ArtistDetailFragment();

        Bundle arguments = new Bundle();
        arguments.putLong(KEY_ARTIST_ID, artistId);
        arguments.putString(KEY_ARTIST_NAME, feature);
        arguments.putString(KEY_ARTIST_DETAIL, detail);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String artistName = getArguments().getString(KEY_ARTIST_NAME);
        long artistId = getArguments().getLong(KEY_ARTIST_ID);
        String detail = getArguments().getString(KEY_ARTIST_DETAIL);
        setupDetail(view, artistName, detail);

        final ImageView thumbnailBackground = view.findViewById(R.id.thumbnail_background);
        final ImageView thumbnail = view.findViewById(R.id.thumbnail);
        final View mask = view.findViewById(R.id.mask);
        // The artwork lookup is keyed by artist name, not id; with no entry for the name, the
        // default artist icon is shown and no load is started.
        Long albumId = MediaLibrary.artistAlbumIds.get(artistName);
        if (albumId != null) {
            d_2.a().a(MediaLibrary.getAlbumArtUri(albumId).toString(), new com.b.a.b.f.d() {
                @Override
                public void a(String imageUri, View view, Bitmap loadedImage) {
                    thumbnail.setImageBitmap(loadedImage);
                    thumbnailBackground.setImageBitmap(loadedImage);
                    mask.setVisibility(View.VISIBLE);
                }

                @Override
                public void a(String imageUri, View view, com.b.a.b.a.b failReason) {
                    thumbnail.setImageResource(R.drawable.ic_artist_default_2);
                }
            });
        } else {
            thumbnail.setImageResource(R.drawable.ic_artist_default_2);
        }

        // 4 is the artist media type
        showSongList(SongListFragment.newInstance(4, artistName, artistId));
    }
}
