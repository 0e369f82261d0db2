/*
 * Lists artists in a RecyclerView through the load cycle of BaseListFragment. initViews builds the
 * adapter over the artists list, loadItems fills that list on a background thread, and showLoading
 * and onDataLoaded switch between the loading, empty and list views. A tap opens
 * ArtistDetailFragment in place of the content layout. A long press stores the position and opens
 * ItemActionDialog, whose shuffle, play-next and queue actions then load that artist's songs
 * through loadSongs.
 */
package com.gallatra.musicplayer.fragment;

import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.gallatra.musicplayer.adapter.ArtistAdapter;
import com.gallatra.musicplayer.listener.OnItemClickListener;
import com.gallatra.musicplayer.listener.OnItemLongClickListener;
import com.gallatra.musicplayer.media.MediaLibrary;
import com.gallatra.musicplayer.model.Artist;

import java.util.ArrayList;
import java.util.List;

import vidon.me.cjovv.R;

public class ArtistListFragment extends BaseListFragment {
    /**
     * Index of the last long-pressed artist. The dialog actions read it later, so it must still
     * point at the same artist when they run.
     */
    private int selectedPosition;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private View loadingLayout;
    private ArtistAdapter adapter;
    private List<Artist> artists = new ArrayList<>();

    public static ArtistListFragment newInstance() {
        return new ArtistListFragment();
    }

    @Override
    protected void initViews(View view) {
        // The list is created again here because the adapter keeps this exact instance;
        // loadItems adds to it in place, so swapping the list later would detach the adapter.
        artists = new ArrayList<>();
        adapter = new ArtistAdapter(getActivity(), artists, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                openArtistDetail(position);
            }
        });
        adapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // Stored before the dialog opens, because the dialog's callbacks carry no
                // position.
                selectedPosition = position;
                ItemActionDialog.newInstance(ArtistListFragment.this).show(getActivity().getSupportFragmentManager(), null);
            }
        });
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        emptyText = view.findViewById(R.id.text_no_item);
        loadingLayout = view.findViewById(R.id.loading_layout);
    }

    @Override
    protected void loadItems() {
        // Runs on a background thread from LoadTask and only appends without notifying the
        // adapter; onDataLoaded does the notify on the main thread.
        artists.addAll(MediaLibrary.getArtists(getContext()));
    }

    @Override
    protected void shuffleSongs() {
        // 4 is the artist media type
        MediaLibrary.shuffleAndPlay(getActivity(), songs, artists.get(selectedPosition).getId(),
                4);
    }

    @Override
    protected void loadSongs() {
        // Cleared first because the same songs list is reused for every dialog action; this runs
        // in ActionTask's background step.
        songs.clear();
        // The id is joined into a filter string; for an artist with id 12 the query receives
        // "artist_id = 12".
        songs.addAll(MediaLibrary.querySongs(getActivity(), "artist_id = " +
                artists.get(selectedPosition).getId()));
    }

    @Override
    protected void onDataLoaded() {
        loadingLayout.setVisibility(View.GONE);
        // An empty result shows the no-artist text and leaves the list hidden, so the adapter is
        // notified only when there is something to show.
        if (artists.isEmpty()) {
            emptyText.setText(R.string.no_have_artist);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void showLoading() {
        emptyText.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    private void openArtistDetail(int position) {
        Artist artist = artists.get(position);
        long artistId = artist.getId();
        String artistName = artist.getTitle();
        // For an artist with 12 tracks this gives "12 " followed by the num_of_songs string.
        String detail = artist.getNumOfTrack() + " " + getString(R.string.num_of_songs);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_layout, ArtistDetailFragment.newInstance(artistId, artistName, detail));
        // On the back stack, so Back returns to this list.
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * The dialog is opened with its default type, which hides the album-art, rename and delete
     * buttons, so this callback and the two after it are not reached from this screen.
     */
    @Override
    public void onChangeAlbumArt() {
    }

    @Override
    public void onRename() {
    }

    @Override
    public void onDelete() {

    }
}
