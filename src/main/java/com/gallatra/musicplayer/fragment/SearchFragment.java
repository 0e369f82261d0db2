/*
 * Lets the user filter the whole song library by title as they type, then play, queue or act on a
 * match. onViewCreated builds the toolbar and views, then starts LoadSongsTask, which loads songs
 * off the main thread and hands them to showSongs to fill allSongs and filteredSongs. Each query
 * change rebuilds filteredSongs from allSongs. A long press stores selectedPosition and opens
 * SongActionDialog, whose callbacks all read filteredSongs at that index. Playing, play-next and
 * add-to-queue write the shared static PlaybackState queue and then ask MainActivity to refresh
 * its panel.
 */
package com.gallatra.musicplayer.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.gallatra.musicplayer.adapter.SongAdapter;
import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.playback.PlaybackController;
import com.gallatra.musicplayer.listener.OnItemClickListener;
import com.gallatra.musicplayer.listener.OnItemLongClickListener;
import com.gallatra.musicplayer.media.DialogHelper;
import com.gallatra.musicplayer.media.MediaLibrary;
import com.gallatra.musicplayer.media.PlaybackState;
import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.media.ToastUtils;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.ringdroid.RingdroidEditActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import vidon.me.cjovv.R;

/**
 * Màn hình tìm kiếm bài hát trong toàn bộ thư viện nhạc.
 */
public class SearchFragment extends Fragment
        implements PlaylistChooserDialog.PlaylistChooserListener, SongActionDialog.SongActionListener {

    /**
     * Holds the full result of the background load. Filtering only reads it, so clearing
     * filteredSongs never loses songs.
     */
    private List<Song> allSongs;
    /**
     * This exact list instance is handed to SongAdapter. After setup it is cleared and refilled in
     * place, so every change must be followed by notifyDataSetChanged.
     */
    private List<Song> filteredSongs;
    private SongAdapter songAdapter;
    /**
     * Index into filteredSongs of the last long-pressed row, read by every SongActionListener
     * callback. A later query can shrink filteredSongs after this is set.
     */
    private int selectedPosition;
    private RecyclerView recyclerView;
    private View loadingLayout;
    private View emptyText;
    private SearchView searchView;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        setupViews(view);
        // THREAD_POOL_EXECUTOR lets the load run alongside other AsyncTasks instead of waiting
        // behind them on the default serial executor.
        new LoadSongsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });
    }

    private void setupViews(View view) {
        searchView = view.findViewById(R.id.search);
        // Shows the query field open rather than as a collapsed icon.
        searchView.onActionViewExpanded();

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getActivity().getComponentName()));
        // Submitting is consumed without any action. Filtering runs on every text change, so the
        // results follow each keystroke.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterSongs(newText);
                return true;
            }
        });

        loadingLayout = view.findViewById(R.id.loading_layout);
        emptyText = view.findViewById(R.id.text_no_item);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        allSongs = new ArrayList<>();
        filteredSongs = new ArrayList<>();
        // Clicks arrive as adapter positions, which index filteredSongs.
        songAdapter = new SongAdapter(getContext(), filteredSongs, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                playSong(position);
            }
        });
        songAdapter.setItemListener(new OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {
                selectedPosition = position;
                // This fragment is passed as the listener, so the dialog's choices come back to
                // the SongActionListener methods below.
                SongActionDialog.newInstance(filteredSongs.get(position).getTitle(), false, true, SearchFragment.this)
                        .show(getActivity().getSupportFragmentManager(), null);
            }
        });
        recyclerView.setAdapter(songAdapter);
    }

    /**
     * Lọc danh sách bài hát theo từ khóa tìm kiếm.
     */
    private void filterSongs(String query) {
        // The list is rebuilt from allSongs on every call, so deleting characters widens the
        // results again.
        filteredSongs.clear();
        // A blank or all-space query shows the whole library.
        if (query.trim().equals("")) {
            filteredSongs.addAll(allSongs);
        } else {
            // Matching is a case-insensitive substring test on the title, using the untrimmed
            // query. For example, "lo" matches the title "Hello", but "lo " does not.
            for (Song song : allSongs) {
                if (song.getTitle().toLowerCase().contains(query.toLowerCase())) {
                    filteredSongs.add(song);
                }
            }
        }
        // An empty result hides the list and shows the empty text. Before the songs have loaded,
        // allSongs is empty, so every query lands here.
        if (filteredSongs.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
        songAdapter.notifyDataSetChanged();
    }

    /**
     * Phát bài hát tại vị trí được chọn.
     */
    private void playSong(int position) {
        // Guards against a stale position, such as a click delivered after a new query shrank
        // filteredSongs.
        if (position < 0 || position >= filteredSongs.size()) {
            ToastUtils.showToast(getContext(), getString(R.string.cannot_play_song), Toast.LENGTH_SHORT);
            return;
        }
        // The queue is replaced by just the chosen song at index 0, dropping whatever was queued
        // before.
        PlaybackState.isPaused = false;
        PlaybackState.songs.clear();
        PlaybackState.songs.add(filteredSongs.get(position));
        PlaybackState.currentIndex = 0;
        PlaybackState.sourceType = 7;
        PlaybackState.currentListId = -1;
        // currentSongId holds the song's id; onPlayNext and onAddToQueue compare against it to
        // refuse re-adding the playing song.
        PlaybackState.currentSongId = filteredSongs.get(position).getId();
        // Redraws every row after PlaybackState has changed.
        songAdapter.notifyDataSetChanged();
        // The queue page lists PlaybackState.songs itself: it must hear of the new queue.
        ((MainActivity) getActivity()).refreshPanel();
        // PlaybackController.play receives only the activity, so the queue and index set above
        // must already be in place before this call.
        PlaybackController.play(getActivity());
        ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        // Search is left last, after the panel calls that still need getActivity().
        closeSearch();
    }

    /**
     * Đóng tìm kiếm và quay về màn hình trước.
     */
    private void closeSearch() {
        // Collapsing first clears the SearchView's expanded state. popBackStack then removes the
        // top back-stack entry.
        searchView.onActionViewCollapsed();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    // --- SongActionListener implementations ---

    @Override
    public void onPlayNext() {
        // The chosen song is moved to just after the playing one. The playing song itself is
        // refused with a message.
        Song song = filteredSongs.get(selectedPosition);
        if (song.getId() == PlaybackState.currentSongId) {
            ToastUtils.showToast(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }
        // Any copy already in the queue is removed first. If the copy sat before currentIndex,
        // currentIndex is lowered so it still points at the playing song; for example, with
        // currentIndex 3 and the copy at 1, currentIndex becomes 2.
        for (int i = 0; i < PlaybackState.songs.size(); i++) {
            if (PlaybackState.songs.get(i).getId() == song.getId()) {
                if (i < PlaybackState.currentIndex) {
                    PlaybackState.currentIndex--;
                }
                PlaybackState.shuffleOrder.remove((Integer) (PlaybackState.songs.size() - 1));
                PlaybackState.songs.remove(i);
            }
        }
        // Inserting at currentIndex + 1 makes the song play next in the normal order.
        PlaybackState.songs.add(PlaybackState.currentIndex + 1, song);
        // Every shuffle entry that names an index past currentIndex shifts up by one to follow the
        // insertion. For example, with currentIndex 2, entries 3 and 4 become 4 and 5, and then
        // the new index 3 is put at the head of shuffleOrder.
        for (int i = 0; i < PlaybackState.shuffleOrder.size(); i++) {
            Integer value = PlaybackState.shuffleOrder.get(i);
            if (value > PlaybackState.currentIndex) {
                PlaybackState.shuffleOrder.set(i, value + 1);
            }
        }
        PlaybackState.shuffleOrder.add(0, PlaybackState.currentIndex + 1);
        ((MainActivity) getActivity()).refreshPanel();
        ToastUtils.showToast(getActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);
    }

    @Override
    public void onAddToQueue() {
        // Unlike onPlayNext, a song that is already queued is refused with a message rather than
        // moved.
        Song song = filteredSongs.get(selectedPosition);
        if (song.getId() == PlaybackState.currentSongId) {
            ToastUtils.showToast(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }
        for (int i = 0; i < PlaybackState.songs.size(); i++) {
            if (PlaybackState.songs.get(i).getId() == song.getId()) {
                ToastUtils.showToast(getActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
                return;
            }
        }
        // The song is appended at the end, and its index, the new last position, is appended to
        // shuffleOrder. With 5 songs already queued, that index is 5.
        PlaybackState.songs.add(song);
        PlaybackState.shuffleOrder.add(PlaybackState.songs.size() - 1);
        ((MainActivity) getActivity()).refreshPanel();
        ToastUtils.showToast(getActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
    }

    @Override
    public void onAddToPlaylist() {
        Song song = filteredSongs.get(selectedPosition);
        // The chooser reports back through onAddToPlaylist(long, String, long) or onCreatePlaylist
        // on this fragment.
        PlaylistChooserDialog.newInstance(song.getId(), this)
                .show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onSetAsRingtone() {
        Song song = filteredSongs.get(selectedPosition);
        PreferenceUtils.setAsRingtone(getActivity(), song);
    }

    @Override
    public void onSend() {
        Song song = filteredSongs.get(selectedPosition);
        PreferenceUtils.shareFile(getActivity(), song.getPath());
    }

    @Override
    public void onDetails() {
        Song song = filteredSongs.get(selectedPosition);
        // The labels are fixed English text, and String.format prints a null field as "null".
        String message = String.format("Artist: %s\nAlbum: %s\nPath: %s",
                song.getArtist(), song.getAlbum(), song.getPath());
        DialogHelper.showConfirmDialog(getActivity(), song.getTitle(), message, null);
    }

    @Override
    public void onRename() {
        // Không hỗ trợ đổi tên trong tìm kiếm.
    }

    @Override
    public void onDelete() {
        // Không hỗ trợ xóa trong tìm kiếm.
    }

    @Override
    public void onCut() {
        // Pauses only while playing, so an already paused state is left as it is.
        if (!PlaybackState.isPaused) {
            PlaybackController.pause(getActivity());
        }
        Song song = filteredSongs.get(selectedPosition);
        String path = song.getPath();
        // A launch failure is only logged, and playback stays paused.
        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("was_get_content_intent", false);
            intent.putExtra("file_name", path);
            startActivityForResult(intent, 32);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    @Override
    public void onAddToPlaylist(final long playlistId, final String playlistName, final long songId) {
        // Asks the user first. On confirmation the playlist is cleared before the song is added by
        // name, so the song replaces the playlist's earlier contents.
        DialogHelper.showConfirmDialog(getActivity(), getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite), new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirmed() {
                        MediaLibrary.clearPlaylist(getActivity(), playlistId);
                        MediaLibrary.addSongToPlaylist(getActivity(), playlistName, songId);
                        ((MainActivity) getActivity()).onPlaybackUpdated();
                    }
                });
    }

    @Override
    public void onCreatePlaylist(String name, long id) {
        // Here id is the song id, passed on with the new playlist's name.
        MediaLibrary.addSongToPlaylist(getActivity(), name, id);
        ((MainActivity) getActivity()).onPlaybackUpdated();
    }

    // --- Loading songs ---

    private void showSongs(List<Song> songs) {
        // A null or empty result shows the empty text and leaves the list hidden as showLoading
        // set it. allSongs also stays empty, so later queries find nothing.
        loadingLayout.setVisibility(View.GONE);
        if (songs == null || songs.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
            return;
        }
        recyclerView.setVisibility(View.VISIBLE);
        // Both lists are refilled in place so the adapter keeps its reference. A query typed
        // during loading is not reapplied, so the full library shows.
        allSongs.clear();
        allSongs.addAll(songs);
        filteredSongs.clear();
        filteredSongs.addAll(songs);
        songAdapter.notifyDataSetChanged();
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
    }

    /**
     * Tải danh sách bài hát trên background thread.
     */
    private static class LoadSongsTask extends AsyncTask<Void, Void, List<Song>> {

        /**
         * The reference is weak so the running task does not keep a destroyed fragment alive.
         */
        WeakReference<SearchFragment> fragmentRef;

        public LoadSongsTask(SearchFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            // The reference is read once: a fragment collected since is skipped, not called.
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showLoading();
            }
        }

        @Override
        protected List<Song> doInBackground(Void... params) {
            SearchFragment fragment = fragmentRef.get();
            // If the fragment is already gone, null flows on to onPostExecute, which calls nothing
            // if the fragment is still gone there.
            if (fragment == null) return null;
            // A detached fragment has no context, and querySongs gives no songs for it.
            return MediaLibrary.querySongs(fragment.getContext(), null);
        }

        @Override
        protected void onPostExecute(List<Song> songs) {
            // This runs on the main thread, so showSongs can touch views.
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showSongs(songs);
            }
        }
    }
}
