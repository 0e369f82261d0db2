/*
 * Shows the device's albums in a two-column grid and routes each album either to its detail screen
 * or to per-album actions. A tap opens AlbumDetailFragment in place of the content layout, with a
 * back-stack entry so Back returns to the grid. A long press stores the album's index in
 * selectedPosition and opens ItemActionDialog; shuffleSongs, loadSongs and the album-art change
 * all read that index, so it must be set before any of them runs. loadItems fills the list that
 * the adapter was built on, and onDataLoaded then chooses between the empty message and the grid.
 */
package com.gallatra.musicplayer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.adapter.AlbumAdapter;
import com.gallatra.musicplayer.listener.OnItemClickListener;
import com.gallatra.musicplayer.listener.OnItemLongClickListener;
import com.gallatra.musicplayer.media.AlbumArtSaver;
import com.gallatra.musicplayer.media.ImageLoader;
import com.gallatra.musicplayer.media.MediaLibrary;
import com.gallatra.musicplayer.media.ToastUtils;
import com.gallatra.musicplayer.media.UriPathResolver;
import com.gallatra.musicplayer.model.Album;

import java.util.ArrayList;
import java.util.List;

import vidon.me.cjovv.R;

/**
 * Fragment to display the list of Albums on device
 */
public class AlbumListFragment extends BaseListFragment {

    private AlbumAdapter adapter;
    private List<Album> albums;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private View loadingLayout;
    /**
     * Index of the album last long-pressed, read later by the action callbacks below.
     */
    private int selectedPosition;

    public static AlbumListFragment newInstance() {
        return new AlbumListFragment();
    }

    @Override
    protected void initViews(View view) {
        // The list is created once here and is only ever filled in place afterwards, so the
        // adapter and the callbacks keep working on the same object.
        albums = new ArrayList<>();
        adapter = new AlbumAdapter(getActivity(), albums, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                handleAction(position);
            }
        });
        adapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {
                selectedPosition = position;
                // Passes this fragment as the dialog's listener, so the chosen action calls back
                // into the overrides here.
                ItemActionDialog dialog = ItemActionDialog.newInstance(ItemActionDialog.TYPE_ALBUM, AlbumListFragment.this);
                dialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setAdapter(adapter);
        emptyText = view.findViewById(R.id.text_no_item);
        loadingLayout = view.findViewById(R.id.loading_layout);
    }

    @Override
    protected void shuffleSongs() {
        // Shuffles and plays the songs list inherited from the base class, passing the id of the
        // long-pressed album.
        MediaLibrary.shuffleAndPlay(getActivity(), songs, albums.get(selectedPosition).getId(), 5);
    }

    @Override
    protected void loadSongs() {
        songs.clear();
        // Builds a filter on the album id, e.g. album id 42 gives "album_id = 42", and swaps the
        // inherited song list's contents for that album's songs.
        songs.addAll(MediaLibrary.querySongs(getActivity(),
                "album_id = " + albums.get(selectedPosition).getId()));
    }

    @Override
    protected void showLoading() {
        emptyText.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void loadItems() {
        // Appends the albums from MediaLibrary to the list the adapter was created with.
        albums.addAll(MediaLibrary.getAlbums(getContext()));
    }

    @Override
    protected void onDataLoaded() {
        loadingLayout.setVisibility(View.GONE);
        // An empty result keeps the grid hidden, since showLoading hid it, and shows the no-album
        // message instead.
        if (albums.isEmpty()) {
            emptyText.setText(R.string.no_have_album);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called when user select Album to view details
     */
    private void handleAction(int position) {
        Album album = albums.get(position);
        long albumId = album.getId();
        String albumName = album.getTitle();
        // Subtitle for the detail screen, e.g. an album with 12 tracks gives the artist, " . 12 "
        // and the song-count text. The artist is also passed on its own so the detail screen can
        // rebuild this line when its own song count arrives.
        String albumDetail = album.getArtist() + " . " + album.getNumOfTracks()
                + " " + getString(R.string.num_of_songs);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // replace swaps out whatever fragment holds content_layout; addToBackStack(null) lets Back
        // restore this grid.
        transaction.replace(R.id.content_layout,
                AlbumDetailFragment.newInstance(albumId, albumName, albumDetail, album.getArtist()));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onDelete() {
    }

    @Override
    public void onRename() {
    }

    /**
     * Opens an image picker to choose a new album art
     */
    @Override
    public void onChangeAlbumArt() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 258 ties this picker to the check in onActivityResult; both must change
        // together.
        startActivityForResult(intent, 258);
    }

    /**
     * Receives result after select a image, update the album art accordingly
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled picks are ignored.
        if (requestCode == 258 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            // Turns the picked content URI into a file path for the bitmap loader.
            String path = UriPathResolver.resolvePath(getContext(), uri);

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            ImageLoader loader = new ImageLoader(getContext());
            // Scales the picked image against the screen width in pixels.
            Bitmap bitmap = loader.loadScaledBitmap(path, metrics.widthPixels);

            long id = albums.get(selectedPosition).getId();
            // Saves the bitmap as the art of the album chosen by the last long press.
            boolean isSuccess = AlbumArtSaver.save(getContext(), bitmap, id);
            if (isSuccess) {
                // Redraws only the changed cell; the cast below requires the host activity to be
                // MainActivity.
                adapter.notifyItemChanged(selectedPosition);
                // refresh media panel
                ((MainActivity) getActivity()).refreshPanel();
            } else {
                ToastUtils.showToast(getContext(), getString(R.string.msg_change_album_art_fail), Toast.LENGTH_SHORT);
            }
        }
    }
}
