/*
 * Shows one artist's detail page. It reads the id, name and detail line from its arguments and
 * fills the shared header through setupDetail. It then loads a cover image into the header and
 * embeds a song list for that artist. The cover comes from an album looked up by artist name in
 * MediaLibrary.artistAlbumIds; when there is no album, or loading fails, the thumbnail falls back
 * to a default drawable. Arguments must be set through newInstance, since onViewCreated reads them
 * without a null check.
 */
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

public class ArtistDetailFragment extends DetailFragment {
    private static final String KEY_ARTIST_ID = "artistId";
    private static final String KEY_ARTIST_NAME = "artistName";
    private static final String KEY_ARTIST_DETAIL = "artistDetail";

    /**
     * Packs the three values into the argument bundle so the system can rebuild the fragment with
     * them; onViewCreated reads them back under the same keys.
     */
    public static ArtistDetailFragment newInstance(long artistId, String artistName,
                                                   String detail) {
        ArtistDetailFragment fragment = new ArtistDetailFragment();

        Bundle arguments = new Bundle();
        arguments.putLong(KEY_ARTIST_ID, artistId);
        arguments.putString(KEY_ARTIST_NAME, artistName);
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
        // The map is keyed by name, not by id. A null result means no album is known for this
        // name, and the image loader is then never called.
        Long albumId = MediaLibrary.artistAlbumIds.get(artistName);
        if (albumId != null) {
            ImageLoader.getInstance().loadImage(MediaLibrary.getAlbumArtUri(albumId).toString(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    thumbnail.setImageBitmap(loadedImage);
                    thumbnailBackground.setImageBitmap(loadedImage);
                    mask.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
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
