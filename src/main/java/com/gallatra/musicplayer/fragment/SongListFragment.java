/*
 * Shows one list of songs and lets the user play them and act on each one. Which songs it lists
 * depends on the list type, id and folder path in the fragment arguments. onCreate reads those
 * arguments, and initViews then builds the list and adapter and starts LoadSongsTask, which fills
 * them from MediaLibrary. A tap or long-press plays the song or opens SongActionDialog, and that
 * dialog calls back into the action methods through selectedPosition. Playback goes through the
 * static PlaybackState, which these methods edit directly before calling PlaybackController and
 * refreshing MainActivity's panel.
 */
package com.gallatra.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.gallatra.musicplayer.adapter.SongAdapter;
import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.playback.PlaybackController;
import com.gallatra.musicplayer.listener.OnItemClickListener;
import com.gallatra.musicplayer.listener.OnItemLongClickListener;
import com.gallatra.musicplayer.media.AppLogger;
import com.gallatra.musicplayer.media.DialogHelper;
import com.gallatra.musicplayer.media.MediaLibrary;
import com.gallatra.musicplayer.media.PlaybackState;
import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.media.ToastUtils;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.view.LoadingDialog;
import com.gallatra.ringdroid.RingdroidEditActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vidon.me.cjovv.R;

/**
 * Acts as the toolbar's menu listener and as the callback target for the playlist chooser and the
 * per-song action dialog, so those dialogs are shown with this fragment as their listener.
 */
public class SongListFragment extends Fragment implements Toolbar.OnMenuItemClickListener,
        PlaylistChooserDialog.PlaylistChooserListener, SongActionDialog.SongActionListener {

    /**
     * The argument key for the list type, which onCreate copies into musicListType and
     * LoadSongsTask switches on.
     */
    public static final String MUSIC_LIST_KEY = "music_list";
    /**
     * Becomes a MediaLibrary selection once listId is appended; for example, listId 42 gives
     * "artist_id = 42" for an artist list.
     */
    public static final String ARTIST_ID_PREFIX = "artist_id = ";
    public static final String ALBUM_ID_PREFIX = "album_id = ";

    /**
     * The request code for the system write-settings screen, which onActivityResult matches to
     * finish setting a ringtone.
     */
    private static final int REQUEST_WRITE_SETTINGS = 1212;

    /**
     * The title and id come from the arguments; what the id names depends on the type: an artist
     * for type 4, an album for 5 and a playlist for 3.
     */
    private String listTitle;
    private long listId;

    /**
     * Stays null when the host activity is not a MainActivity.
     */
    private MainActivity mainActivity = null;
    private SharedPreferences preferences;

    /**
     * The list type from the arguments; any value that LoadSongsTask has no case for loads every
     * song.
     */
    public int musicListType = 0;
    /**
     * The source code that LoadSongsTask records for this list; the play methods copy it into
     * PlaybackState.sourceType, and playSongAt compares it with that value to decide whether to
     * rebuild the queue.
     */
    private int songSource = 0;
    /**
     * The row that was last long-pressed; every SongActionDialog callback and the ringtone
     * permission result act on the song at this index.
     */
    private int selectedPosition = 0;

    // Views
    private View emptyView;
    private View loadingLayout;

    // RecyclerView
    private RecyclerView songListView;
    private SongAdapter adapter;
    /**
     * Created in initViews. The public methods that read it, such as updateSong, assume the view
     * has been created.
     */
    private List<Song> songs;

    // Folder path for folder-based lists
    private String folderPath = null;

    // ================= NEW INSTANCE =================
    public static SongListFragment newInstance(int type, String title, long listId) {
        // The type, title and id go into the arguments bundle and not into fields, so they survive
        // recreation; onCreate reads them back.
        SongListFragment fragment = new SongListFragment();
        Bundle args = new Bundle();
        args.putInt(MUSIC_LIST_KEY, type);
        args.putString("title", title);
        args.putLong("song_list_id", listId);
        fragment.setArguments(args);
        return fragment;
    }

    public static SongListFragment newInstance(int type, String title, long listId, String path) {
        SongListFragment fragment = new SongListFragment();
        Bundle args = new Bundle();
        args.putInt(MUSIC_LIST_KEY, type);
        args.putString("title", title);
        args.putLong("song_list_id", listId);
        // The folder path is kept in the arguments, so a fragment recreated from its saved state
        // still has it.
        args.putString("path", path);
        fragment.setArguments(args);
        return fragment;
    }

    // ================= LIFECYCLE =================
    @Override
    public void onAttach(Context context) {
        // The cast only succeeds when the host is a MainActivity; the panel and ad calls below use
        // this reference.
        super.onAttach(context);

        if (getActivity() instanceof MainActivity)
            mainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments come from newInstance. Without them, the type stays 0 and the folder path
        // stays null, so the default case loads all songs.
        if (getArguments() != null) {
            listTitle = getArguments().getString("title");
            listId = getArguments().getLong("song_list_id");
            musicListType = getArguments().getInt(MUSIC_LIST_KEY);
            folderPath = getArguments().getString("path");
        }

        preferences = PreferenceUtils.getPreferences(getActivity());
        // Each time a list is created, the shared shuffle flag is reset from the saved preference,
        // which playAllSongs sets to true.
        PlaybackState.shuffleEnabled = preferences.getBoolean("pref_shuffle", false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_musics, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    public String getListTitle() {
        return listTitle;
    }

    /**
     * Reloads the song list in the background.
     */
    public void loadSongs() {
        // Runs on the thread pool executor, so a load here does not wait behind other AsyncTasks
        // queued on the serial executor.
        new LoadSongsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Replaces the song with the same id in the list.
     */
    public void updateSong(Song song) {
        // Matches by id, not by reference, so a changed copy of a song replaces its row. Only the
        // first match is replaced, and nothing happens if the id is not in this list.
        for (int i = 0; i < songs.size(); i++) {
            if (song.getId() == songs.get(i).getId()) {
                songs.set(i, song);
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }
    /**
     * Removes the song from the list only.
     * The file itself is not deleted.
     */
    public void removeSong(Song song) {
        // Removes the first element that Song.equals matches. The full refresh also renumbers the
        // rows that follow.
        songs.remove(song);
        adapter.notifyDataSetChanged();
    }
    /**
     * Highlights the playing song, or refreshes the whole list
     * when it is not in this list.
     */
    public void highlightCurrentSong() {
        // When the playing song is in this list, only its row is redrawn; otherwise the whole list
        // is redrawn, so any earlier highlight is cleared.
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == PlaybackState.currentSongId) {
                adapter.refreshItem(i);
                return;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Marks the playing song's row in the adapter.
     */
    public void markCurrentSong() {
        // Unlike highlightCurrentSong, this does nothing when the playing song is not in this
        // list.
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == PlaybackState.currentSongId) {
                adapter.refreshItem(i);
                break;
            }
        }
    }

    /**
     * Sorts the songs by the saved sort field and order.
     */
    public void sortSongs() {
        SharedPreferences prefs = PreferenceUtils.getPreferences(getActivity());

        // The sort field and order are static on Song. They are set before Collections.sort, so
        // the sort uses the saved choice.
        Song.sortBy = prefs.getInt("pref_sort_by", 0);
        Song.sortOrder = prefs.getInt("pref_sort_order", 0);

        Collections.sort(songs);
        adapter.notifyDataSetChanged();
    }

    // ================= INIT =================
    protected void initViews(View view) {

        emptyView = view.findViewById(R.id.text_no_item);
        songListView = view.findViewById(R.id.rv_list_songs);

        // A fresh list is made on each view creation. The adapter keeps this same instance, so
        // later loads refill it in place instead of replacing it.
        songs = new ArrayList<>();

        // A tap plays the song at that row.
        adapter = new SongAdapter(getContext(), songs, new OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                playSongAt(pos);
            }
        });

        adapter.setItemListener(new OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int pos) {
                // The long-pressed row is saved first, because the dialog's callbacks get no
                // position and read selectedPosition instead.
                selectedPosition = pos;
                SongActionDialog.newInstance(songs.get(pos).getTitle(), false, SongListFragment.this)
                        .show(mainActivity.getSupportFragmentManager(), null);
            }
        });

        songListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        songListView.setAdapter(adapter);

        loadingLayout = view.findViewById(R.id.loading_layout);

        // Loading starts only after the adapter and every view that the task's callbacks touch
        // have been assigned.
        loadSongs();
    }

    // ================= LOAD SONG =================
    @SuppressLint("StaticFieldLeak")
    private class LoadSongsTask extends AsyncTask<Void, Void, List<Song>> {

        @Override
        protected void onPreExecute() {
            // Only the spinner shows while loading; onPostExecute then shows either the list or
            // the empty view.
            loadingLayout.setVisibility(View.VISIBLE);
            songListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected List<Song> doInBackground(Void... voids) {

            List<Song> result;

            // Each case records the source code for this list and calls the matching MediaLibrary
            // query with listId or folderPath. songSource is written here on the background thread
            // and read later by the play methods.
            switch (musicListType) {

                case 1:
                    songSource = 1;
                    result = MediaLibrary.getFavoriteSongs(getContext());
                    break;

                case 2:
                    songSource = 2;
                    result = MediaLibrary.getHistorySongs(getContext());
                    break;

                case 4:
                    songSource = 4;
                    result = MediaLibrary.querySongs(getContext(), ARTIST_ID_PREFIX + listId);
                    break;

                case 5:
                    songSource = 5;
                    result = MediaLibrary.querySongs(getContext(), ALBUM_ID_PREFIX + listId);
                    break;

                case 3:
                    songSource = 3;
                    result = MediaLibrary.getPlaylistSongs(getContext(), listId);
                    break;

                case 8:
                    songSource = 8;
                    result = MediaLibrary.searchSongsByPath(getContext(), folderPath);
                    break;

                default:
                    songSource = 7;
                    // A null selection is passed for the default case, which covers type 0 and any
                    // other value without a case.
                    result = MediaLibrary.querySongs(getContext(), null);
                    break;
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Song> listSongs) {

            // Runs on the main thread, so changing songs here is safe for the adapter, which reads
            // the same list.
            loadingLayout.setVisibility(View.GONE);

            // With no results the list stays hidden and the previous songs are cleared, so play-all
            // finds none.
            if (listSongs == null || listSongs.isEmpty()) {
                songs.clear();
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(View.VISIBLE);
                return;
            }

            // The list is shown before it is refilled. songs is cleared and refilled rather than
            // reassigned, because the adapter holds that same list.
            songListView.setVisibility(View.VISIBLE);
            songs.clear();
            songs.addAll(listSongs);
            adapter.notifyDataSetChanged();
        }
    }

    // ================= MENU =================
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // Returns true for the items handled here and false otherwise, so the toolbar's other
        // listeners can handle the rest.
        switch (item.getItemId()) {

            case R.id.action_search:
                mainActivity.getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.content_layout, SearchFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
                return true;

            case R.id.action_delete:

                // The saved history string is checked before asking for confirmation, so an empty
                // history only shows a message.
                if (preferences.getString("pref_list_history", "").equals(""))
                    ToastUtils.showToast(requireContext(), R.string.msg_no_history, Toast.LENGTH_SHORT);
                else
                    confirmClearHistory();

                return true;

            // The first argument picks the sort field: the A–Z and Z–A items use field 0, and the
            // two time items use field 1. The second argument is the order: 0 for A–Z and
            // oldest-first, 1 for Z–A and newest-first.
            case R.id.menu_sort_by_az:
                saveSortSettings(0, 0);
                return true;

            case R.id.menu_sort_by_za:
                saveSortSettings(0, 1);
                return true;

            case R.id.menu_sort_order_time_asc:
                saveSortSettings(1, 0);
                return true;

            case R.id.menu_sort_order_time_desc:
                saveSortSettings(1, 1);
                return true;

            default:
                return false;
        }
    }

    private void saveSortSettings(int sortBy, int sortOrder) {
        // Each value is saved in its own edit, and then the current list is sorted at once.
        preferences.edit().putInt("pref_sort_by", sortBy).apply();
        preferences.edit().putInt("pref_sort_order", sortOrder).apply();
        sortSongs();
    }

    private void confirmClearHistory() {
        DialogHelper.showConfirmDialog(getActivity(),
                getString(R.string.delete_history),
                getString(R.string.msg_confirm_delete_history),
                new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirmed() {
                        // After the history is cleared the list is reloaded, so a history view
                        // becomes empty.
                        preferences.edit().putString("pref_list_history", "").apply();
                        loadSongs();
                        ToastUtils.showToast(getActivity(), R.string.msg_delete_history_success, Toast.LENGTH_SHORT);
                    }
                });
    }

    private void confirmDeleteSong(Song song) {

        // The playing song cannot be deleted; a message is shown and no dialog opens.
        if (PlaybackState.currentSongId == song.getId())
            ToastUtils.showToast(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
        else
            DialogHelper.showConfirmDialog(getActivity(), getString(R.string.delete),
                    getString(R.string.msg_confirm_delete_song), new DialogHelper.ConfirmListener() {
                        @Override
                        public void onConfirmed() {
                            deleteSongFile(song);
                        }
                    });
    }

    private void deleteSongFile(Song song) {

        File file = new File(song.getPath());

        // A file that is already gone still has its media store entry removed, but the user is
        // told that the delete failed. The list is left as it is.
        if (!file.exists()) {
            PreferenceUtils.removeFromMediaStore(requireContext(), song.getId());
            ToastUtils.showToast(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
            return;
        }

        if (file.delete()) {

            PreferenceUtils.removeFromMediaStore(requireContext(), song.getId());

            // After a delete, the queue is kept consistent. The largest shuffle index is removed
            // because the queue shrinks by one. If the song sat before the current index, the
            // index moves back by one so it still points at the same song; for example, with queue
            // [A, B, C] and C playing at 2, deleting A leaves C at 1.
            for (int i = 0; i < PlaybackState.songs.size(); i++) {
                if (song.getId() == PlaybackState.songs.get(i).getId()) {

                    PlaybackState.shuffleOrder.remove(Integer.valueOf(PlaybackState.songs.size() - 1));
                    PlaybackState.songs.remove(song);

                    if (i < PlaybackState.currentIndex)
                        PlaybackState.currentIndex--;

                    break;
                }
            }

            mainActivity.refreshPanel();

            // Removes the song from this fragment's list as well, and shows the empty view once
            // nothing is left.
            songs.remove(song);
            adapter.notifyDataSetChanged();

            if (songs.isEmpty())
                emptyView.setVisibility(View.VISIBLE);

            ToastUtils.showToast(requireContext(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);

            // If the fragment in the main content area is a DetailFragment, its song count is
            // updated to this list's new size.
            Fragment fragment = mainActivity.getSupportFragmentManager()
                    .findFragmentById(R.id.content_layout);

            if (fragment instanceof DetailFragment)
                ((DetailFragment) fragment).showSongCount(songs.size());

        } else {
            ToastUtils.showToast(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
        }
    }



    private void showRenameDialog(Song song) {
        DialogHelper.showEditDialogWithText(getActivity(), getString(R.string.rename),
                song.getTitle(),
                getString(R.string.msg_song_title_empty),
                new DialogHelper.TextSubmitListener() {
                    @Override
                    public void onTextSubmitted(String text) {

                        String oldPath = song.getPath();
                        // Keeps the original extension, including the dot, so only the base name
                        // changes; for example, "/a/b/x.mp3" renamed to "y" gives "/a/b/y.mp3". A
                        // file name with no dot has no extension.
                        int dot = oldPath.lastIndexOf(".");
                        String extension = dot > oldPath.lastIndexOf("/") ? oldPath.substring(dot) : "";
                        String newPath = oldPath.substring(0, oldPath.lastIndexOf("/")) + "/" + text + extension;

                        File oldFile = new File(oldPath);
                        File newFile = new File(newPath);

                        // The rename stops if a file already has the new name, so nothing is
                        // overwritten.
                        if (newFile.exists()) {
                            ToastUtils.showToast(getContext(), getString(R.string.msg_file_name_exist), Toast.LENGTH_SHORT);
                            return;
                        }

                        // The title, path and row are updated once the file rename succeeds. The
                        // success message only shows if the media store update also succeeds;
                        // otherwise the failure message shows, even though the file has already
                        // been renamed.
                        if (oldFile.renameTo(newFile)) {
                            song.setTitle(text);
                            song.setPath(newPath);
                            adapter.notifyItemChanged(selectedPosition);

                            boolean success = PreferenceUtils.updateSongInMediaStore(getActivity(), song);

                            if (success) {
                                // If the renamed song is in the play queue, its entry is replaced
                                // so the panel shows the new title.
                                for (int i = 0; i < PlaybackState.songs.size(); i++) {
                                    if (song.getId() == PlaybackState.songs.get(i).getId()) {
                                        PlaybackState.songs.set(i, song);
                                        mainActivity.refreshPanel();
                                        break;
                                    }
                                }

                                ToastUtils.showToast(getActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
                                return;
                            }
                        }

                        ToastUtils.showToast(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
                    }
                });
    }

    // ================= PLAY =================
    public void playAllSongs() {
        // An empty list shows a message and leaves the queue as it is.
        if (songs.isEmpty()) {
            ToastUtils.showToast(getActivity(),
                    getString(R.string.no_have_song),
                    0);
            return;
        }

        // Play-all always turns shuffle on, both in the shared state and in the preference that
        // onCreate reads.
        PlaybackState.shuffleEnabled = true;
        preferences.edit().putBoolean("pref_shuffle", true).apply();

        // The queue becomes a copy of this list, and the old shuffle order is cleared.
        // PlaybackController.startPlayback is then given the list id.
        PlaybackState.songs.clear();
        PlaybackState.songs.addAll(songs);
        PlaybackState.sourceType = songSource;
        PlaybackState.currentPath = folderPath;

        PlaybackState.shuffleOrder.clear();

        PlaybackController.startPlayback(getActivity(), listId);
        if (mainActivity != null) {
            // The queue page lists PlaybackState.songs itself: it must hear of the new queue.
            mainActivity.refreshPanel();
            mainActivity.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }
    private void playSongAt(int pos) {

        // The full-screen ad is requested only once per run: the first tap clears the static flag,
        // even when mainActivity is null.
        if (MainActivity.firstPlayPending) {
            if (mainActivity != null)
                mainActivity.showFullAd();

            MainActivity.firstPlayPending = false;
        }

        // Out-of-range positions are ignored, after the one-time ad check above.
        if (pos >= songs.size() || pos < 0)
            return;

        // Tapping the song that is already playing does nothing. Tapping it while paused resumes
        // it, and the queue is rebuilt from this list first in three cases: the queue came from
        // another source, it came from another list id, or it holds only that one song.
        if (songs.get(pos).getId() == PlaybackState.currentSongId) {

            if (PlaybackState.isPaused) {

                if (PlaybackState.sourceType != songSource
                        || listId != PlaybackState.currentListId
                        || PlaybackState.songs.size() == 1) {

                    PlaybackState.songs.clear();
                    PlaybackState.songs.addAll(songs);

                    PlaybackState.currentListId = listId;
                    PlaybackState.currentIndex = pos;
                    PlaybackState.currentSongId = songs.get(pos).getId();
                    PlaybackState.sourceType = songSource;

                    // The shuffle order is rebuilt for the new queue, and the current position is
                    // then removed from it so shuffle does not pick the song that is about to
                    // resume.
                    PlaybackState.shuffleOrder.clear();
                    PlaybackState.rebuildShuffleOrder();
                    PlaybackState.shuffleOrder.remove(Integer.valueOf(pos));

                    mainActivity.refreshPanel();

                    PlaybackState.currentListId = listId;
                    PlaybackState.currentPath = folderPath;
                    PlaybackState.sourceType = songSource;

                    // The new queue's list id, folder, position and type are saved to preferences,
                    // to be read back elsewhere when the queue is restored.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong("song_list_id", PlaybackState.currentListId);
                    editor.putString("path_folder", PlaybackState.currentPath);
                    editor.putInt("song_pos", PlaybackState.currentIndex);
                    editor.putInt("song_type", PlaybackState.sourceType);
                    editor.apply();
                }

                PlaybackController.play(getActivity());
            }

        } else {
            // A different song shows the prepare dialog, rebuilds the queue and then starts playback.
            new PrepareSongTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pos);
        }
    }

    /**
     * Shows a progress dialog, does its only background work by recording the position, and then
     * rebuilds the queue and starts playback on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class PrepareSongTask extends AsyncTask<Integer, Void, Void> {

        private ProgressDialog progressDialog;
        /**
         * Set from the task argument in doInBackground; onPostExecute reads it after the dialog is
         * dismissed.
         */
        private int pos = 0;

        @Override
        protected void onPreExecute() {
            progressDialog = LoadingDialog.create(getActivity(), "Prepare song...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Integer... params) {

            pos = params[0];

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // The queue becomes a copy of this list, so later edits to this fragment's list do not
            // change the queue. Both lists are the main thread's, so it is built here.
            PlaybackState.songs.clear();
            PlaybackState.songs.addAll(songs);

            PlaybackState.currentListId = listId;
            PlaybackState.currentPath = folderPath;
            // Clears the paused flag and points the current index and id at the tapped song before
            // PlaybackController.play is called.
            PlaybackState.isPaused = false;
            PlaybackState.currentIndex = pos;
            PlaybackState.currentSongId = songs.get(pos).getId();
            PlaybackState.sourceType = songSource;

            // Redraws the tapped row so it shows as playing.
            adapter.refreshItem(pos);
            if (mainActivity != null)
                mainActivity.refreshPanel();

            PlaybackController.play(getActivity());
        }
    }

    // ================= PLAYLIST =================
    @Override
    public void onAddToPlaylist(long playlistId, String playlistName, long songId) {
        // Called when the chosen playlist name already exists. After confirmation, that playlist
        // is deleted and the song is added under the same name, so the playlist ends up holding
        // just this song.
        DialogHelper.showConfirmDialog(getActivity(),
                getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite),
                new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirmed() {
                        MediaLibrary.deletePlaylist(getActivity(), playlistId);
                        MediaLibrary.addSongToPlaylist(getActivity(), playlistName, songId);
                        mainActivity.onPlaybackUpdated();
                    }
                });
    }

    @Override
    public void onCreatePlaylist(String name, long songId) {
        // Adds the song under the given new name, then tells the activity that something changed.
        MediaLibrary.addSongToPlaylist(getActivity(), name, songId);
        mainActivity.onPlaybackUpdated();
    }

    @Override
    public void onPlayNext() {
        Song song = songs.get(selectedPosition);

        // The playing song cannot be queued as next.
        if (song.getId() == PlaybackState.currentSongId) {
            ToastUtils.showToast(getActivity(),
                    R.string.msg_not_add_play_next,
                    0);
            return;
        }

        // If the song is already in the queue, it is taken out before being placed again. The
        // largest shuffle index is dropped because the queue shrinks by one, and the current index
        // moves back if the entry was before it.
        for (int i = 0; i < PlaybackState.songs.size(); i++) {
            if (PlaybackState.songs.get(i).getId() == song.getId()) {
                if (i < PlaybackState.currentIndex)
                    PlaybackState.currentIndex--;

                PlaybackState.shuffleOrder.remove(Integer.valueOf(PlaybackState.songs.size() - 1));
                PlaybackState.songs.remove(i);
            }
        }

        // The song is inserted right after the current one. Every shuffle index past the current
        // one then shifts up by one, and the new slot goes first in the shuffle order. For
        // example, with current index 2 the song goes to 3, old index 3 becomes 4, and 3 is put at
        // the front.
        PlaybackState.songs.add(PlaybackState.currentIndex + 1, song);

        for (int i = 0; i < PlaybackState.shuffleOrder.size(); i++) {
            Integer value = PlaybackState.shuffleOrder.get(i);
            if (value > PlaybackState.currentIndex)
                PlaybackState.shuffleOrder.set(i, value + 1);
        }
        PlaybackState.shuffleOrder.add(0, PlaybackState.currentIndex + 1);
        mainActivity.refreshPanel();

        ToastUtils.showToast(getActivity(),
                R.string.msg_play_next,
                0);
    }

    @Override
    public void onAddToQueue() {
        Song song = songs.get(selectedPosition);

        // The playing song, or any song already in the queue, is refused with a message and not
        // added twice.
        if (song.getId() == PlaybackState.currentSongId) {
            ToastUtils.showToast(getActivity(),
                    R.string.msg_not_add_play_next,
                    0);
            return;
        }

        for (int i = 0; i < PlaybackState.songs.size(); i++) {
            if (PlaybackState.songs.get(i).getId() == song.getId()) {
                ToastUtils.showToast(getActivity(),
                        R.string.msg_song_in_queue,
                        0);
                return;
            }
        }

        // The song is appended to the queue, and its new last index is appended to the shuffle
        // order.
        PlaybackState.songs.add(song);
        PlaybackState.shuffleOrder.add(PlaybackState.songs.size() - 1);
        mainActivity.refreshPanel();

        ToastUtils.showToast(getActivity(),
                R.string.msg_add_to_queue,
                0);
    }

    @Override
    public void onAddToPlaylist() {
        // Opens the playlist chooser for the long-pressed song. The chooser calls back
        // onAddToPlaylist or onCreatePlaylist above.
        PlaylistChooserDialog.newInstance(songs.get(selectedPosition).getId(), this)
                .show(mainActivity.getSupportFragmentManager(), null);
    }


    @Override
    public void onSetAsRingtone() {

        // Android 6+ needs the WRITE_SETTINGS permission first
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.System.canWrite(getActivity())) {

            // Without the write-settings permission, the user is sent to the system settings
            // screen. onActivityResult checks the permission again and then sets the ringtone for
            // the same selectedPosition.
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(requireActivity(),
                            R.style.AppCompatAlertDialogStyle);

            builder.setTitle(R.string.title_need_permissions);
            builder.setMessage(R.string.dialog_need_write_setting_permission_msg);

            builder.setPositiveButton(R.string.goto_settings,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                            Uri.parse("package:" + requireActivity().getPackageName()));

                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        }
                    });

            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();

        } else {

            // Permission granted: set the ringtone directly
            PreferenceUtils.setAsRingtone(requireContext(),
                    songs.get(selectedPosition));
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {

        // Request code 32 matches the editor started in onCut; a saved cut reloads the list so the
        // new file shows.
        if (requestCode == 32 && resultCode == Activity.RESULT_OK) {
            // The editor saved a cut: list it.
            loadSongs();
        } else if (requestCode == REQUEST_WRITE_SETTINGS) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (Settings.System.canWrite(getActivity())) {

                    // The position is checked again because the list may have changed while the
                    // settings screen was open.
                    if (selectedPosition >= 0
                            && selectedPosition < songs.size()) {

                        PreferenceUtils.setAsRingtone(
                                requireContext(),
                                songs.get(selectedPosition));
                    }

                } else {

                    Toast.makeText(
                            getActivity(),
                            getResources().getString(
                                    R.string.write_settings_permission_denied),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    @Override
    public void onSend() {
        // Shares the file at the long-pressed song's path.
        PreferenceUtils.shareFile(getActivity(), songs.get(selectedPosition).getPath());
    }
    @Override
    public void onDetails() {
        Song song = songs.get(selectedPosition);
        // The confirm dialog is reused with a null listener to show the artist, album and path.
        DialogHelper.showConfirmDialog(getActivity(), song.getTitle(),
                getString(R.string.artist) + ": " + song.getArtist() + "\n"
                        + getString(R.string.album) + ": " + song.getAlbum() + "\n"
                        + getString(R.string.path) + ": " + song.getPath(),
                null);
    }

    @Override
    public void onRename() {
        showRenameDialog(songs.get(selectedPosition));
    }

    @Override
    public void onDelete() {
        confirmDeleteSong(songs.get(selectedPosition));
    }

    // ================= CUT AUDIO =================
    @Override
    public void onCut() {
        // Playback is paused before the editor opens.
        if (!PlaybackState.isPaused)
            PlaybackController.pause(getActivity());

        String filePath = songs.get(selectedPosition).getPath();

        try {
            // An ad is offered before the editor starts. An exception from either call is logged,
            // and the editor is then skipped.
            if (mainActivity != null)
                mainActivity.showAdIfReady();

            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("file_name", filePath);
            // onActivityResult reloads the list when the editor saved a cut.
            startActivityForResult(intent, 32);

        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logDebugWithTag("Ringdroid", "Couldn't start editor");
        }
    }

}
