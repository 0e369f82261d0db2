/*
 * Lists the device's playlists in a RecyclerView and opens a detail screen when a row is tapped. A
 * long press stores the row in selectedIndex and opens an action dialog. shuffleSongs, loadSongs,
 * onRename and onDelete all act on the playlist at selectedIndex. showLoading, loadItems and
 * onDataLoaded override base-class hooks: loadItems refills playlists, and onDataLoaded then swaps
 * the loading view for either the list or the empty text.
 */
package com.gallatra.musicplayer.fragment;

import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatra.musicplayer.adapter.PlaylistAdapter;
import com.gallatra.musicplayer.listener.OnItemClickListener;
import com.gallatra.musicplayer.listener.OnItemLongClickListener;
import com.gallatra.musicplayer.model.PlayList;
import com.gallatra.musicplayer.media.DialogHelper;
import com.gallatra.musicplayer.media.MediaLibrary;
import com.gallatra.musicplayer.media.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import vidon.me.cjovv.R;

public class PlaylistFragment extends BaseListFragment {
    private PlaylistAdapter adapter;
    /**
     * The same list object is given to the adapter, and it is only cleared, refilled or edited in
     * place, never reassigned.
     */
    private List<PlayList> playlists;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private View loadingLayout;
    /**
     * Row of the last long press. Every action callback below reads it, so it must be set before
     * the action dialog opens.
     */
    private int selectedIndex;

    public static PlaylistFragment newInstance() {
        return new PlaylistFragment();
    }

    @Override
    protected void initViews(View view) {
        playlists = new ArrayList<>();
        adapter = new PlaylistAdapter(getActivity(), playlists, 1, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The click passes the tapped row's position, which indexes straight into
                // playlists.
                openPlaylistDetail(position);
            }
        });
        adapter.setItemListener(new OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // Stored before the dialog is shown, so any callback the dialog triggers sees the
                // right row.
                selectedIndex = position;
                ItemActionDialog dialog = ItemActionDialog.newInstance(ItemActionDialog.TYPE_PLAYLIST, PlaylistFragment.this);
                dialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        emptyText = view.findViewById(R.id.text_no_item);
        loadingLayout = view.findViewById(R.id.loading_layout);
    }

    @Override
    protected void shuffleSongs() {
        // Shuffles the inherited songs list using the id of the long-pressed playlist.
        MediaLibrary.shuffleAndPlay(getActivity(), songs, playlists.get(selectedIndex).getId(), 3);
    }

    @Override
    protected void loadSongs() {
        // Cleared first so that repeated loads replace the contents rather than append to them.
        songs.clear();
        songs.addAll(MediaLibrary.getPlaylistSongs(getActivity(), playlists.get(selectedIndex).getId()));
    }

    @Override
    protected void showLoading() {
        // While loading, both the empty text and the list are hidden, so only the loading layout
        // shows.
        emptyText.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void loadItems() {
        // Fills the playlist list through the base class's loadItems hook. It clears first, so a
        // reload shows no duplicates.
        playlists.clear();
        playlists.addAll(MediaLibrary.getPlaylists(getContext()));
    }

    @Override
    protected void onDataLoaded() {
        loadingLayout.setVisibility(View.GONE);
        // With no playlists the RecyclerView stays hidden and only the empty message shows.
        // Otherwise the list is revealed and notified, because its contents changed in place.
        if (playlists.isEmpty()) {
            emptyText.setText(R.string.no_have_playlist);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    private void openPlaylistDetail(int position) {
        PlayList playlist = playlists.get(position);
        long playlistId = playlist.getId();
        String title = playlist.getTitle();
        // Builds the subtitle from the song count and a string resource, e.g. 12 songs gives "12 "
        // followed by that string.
        String subTitle = playlist.getNumOfSong() + " " + getString(R.string.num_of_songs);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, PlaylistDetailFragment.newInstance(playlistId, title, subTitle));
        // Added to the back stack so that Back returns to this list instead of leaving the screen.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onChangeAlbumArt() {
    }

    @Override
    public void onRename() {
        DialogHelper.showEditDialogWithText(getContext(), getString(R.string.rename),
                playlists.get(selectedIndex).getTitle(),
                getString(R.string.msg_song_title_empty), new DialogHelper.TextSubmitListener() {
                    @Override
                    public void onTextSubmitted(String text) {
                        // The rename counts as a success only when the store reports more than
                        // zero rows changed. Only then is the in-memory title updated, which keeps
                        // the list and the store in step.
                        if (MediaLibrary.renamePlaylist(getContext(), playlists.get(selectedIndex).getId(), text) > 0) {
                            playlists.get(selectedIndex).setTitle(text);
                            adapter.notifyDataSetChanged();
                            ToastUtils.showToast(getContext(), getString(R.string.msg_rename_playlist_success), Toast.LENGTH_SHORT);
                        } else {
                            ToastUtils.showToast(getContext(), getString(R.string.msg_rename_playlist_failed), Toast.LENGTH_SHORT);
                        }
                    }
                });
    }

    @Override
    public void onDelete() {
        DialogHelper.showConfirmDialog(getActivity(), getString(R.string.delete),
                getString(R.string.msg_confirm_delete_playlist), new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirmed() {
                        if (MediaLibrary.deletePlaylist(getActivity(), playlists.get(selectedIndex).getId()) > 0) {
                            // List.remove(int) drops the row at that index. If that was the last
                            // playlist, the list is hidden and the empty text shown, the same
                            // state onDataLoaded produces.
                            playlists.remove(selectedIndex);
                            adapter.notifyDataSetChanged();
                            ToastUtils.showToast(getActivity(), getString(R.string.msg_delete_playlist_success), Toast.LENGTH_SHORT);
                            if (playlists.isEmpty()) {
                                recyclerView.setVisibility(View.GONE);
                                emptyText.setText(R.string.no_have_playlist);
                                emptyText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            ToastUtils.showToast(getActivity(), getString(R.string.msg_delete_playlist_failed), Toast.LENGTH_SHORT);
                        }
                    }
                });
    }
}
