/*
 * Shows the shared play queue and lets the user play, rename, delete, share, cut or add a queued
 * song to a playlist. songs is the same list object as PlaybackState.songs, so changes made
 * through either name show in the adapter once it is notified. A long press stores the row in
 * currentPosition and opens SongActionDialog, and the action callbacks read that field. playSong
 * records the old and new playing rows, which refreshSongs uses to redraw just those two. An ad
 * banner is loaded under the list.
 */
package com.gallatra.musicplayer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.adapter.SongAdapter;
import com.gallatra.musicplayer.listener.OnItemClickListener;
import com.gallatra.musicplayer.listener.OnItemLongClickListener;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.playback.PlaybackController;
import com.gallatra.musicplayer.media.DialogHelper;
import com.gallatra.musicplayer.media.AppLogger;
import com.gallatra.musicplayer.media.MediaLibrary;
import com.gallatra.musicplayer.media.PlaybackState;
import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.media.ToastUtils;
import com.gallatra.ringdroid.RingdroidEditActivity;

import java.io.File;
import java.util.List;

import vidon.me.cjovv.R;

public class QueueFragment extends Fragment implements PlaylistChooserDialog.PlaylistChooserListener
        , SongActionDialog.SongActionListener {
    private SongAdapter adapter;
    /**
     * Row of the last long press, read by every SongActionDialog callback.
     */
    private int currentPosition = 0;
    private List<Song> songs;
    /**
     * Row that was playing before the last tap. A value of -1 makes refreshSongs fall back to a
     * full redraw.
     */
    private int previousPlayingIndex = -1;
    /**
     * Row tapped in playSong, redrawn together with previousPlayingIndex in refreshSongs.
     */
    private int lastPlayedPosition = -1;

    public static QueueFragment newInstance() {
        return new QueueFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_musics_trans, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRecyclerView(view);
        initAds(view);
    }

    private void setupRecyclerView(View rootView) {
        // Aliases the shared queue rather than copying it, so removals and replacements done on
        // PlaybackState.songs reach the adapter.
        songs = PlaybackState.songs;
        adapter = new SongAdapter(getContext(), songs, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                playSong(position);
            }
        });
        adapter.setItemListener(new OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // Positions outside the queue are ignored, so currentPosition only ever holds a
                // valid row at the moment it is set.
                if (position >= 0 && position < songs.size()) {
                    currentPosition = position;
                    SongActionDialog.newInstance(songs.get(position).getTitle(),true, QueueFragment.this)
                            .show(getActivity().getSupportFragmentManager(), null);
                }
            }
        });
        RecyclerView rvSong = rootView.findViewById(R.id.rv_list_songs);
        rvSong.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvSong.setAdapter(adapter);
    }



    private void initAds(View rootView) {
        final AdView adView = rootView.findViewById(R.id.adView);
        // The banner is hidden when loading fails and shown again once the listener's onAdLoaded()
        // callback fires.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }




    private void confirmDelete(final Song song) {
        // The song that is currently playing cannot be deleted. The user gets a toast and no
        // confirm dialog opens.
        if (PlaybackState.currentSongId == song.getId()) {
            ToastUtils.showToast(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
            return;
        }
        DialogHelper.showConfirmDialog(getActivity(), getString(R.string.delete), getString(R.string.msg_confirm_delete_song), new DialogHelper.ConfirmListener() {
            @Override
            public void onConfirmed() {
                deleteSong(song);
            }
        });
    }

    private void deleteSong(Song song) {
        // If the file exists and deleting it succeeds, the song leaves the media store and the
        // queue. If the file is already gone, only the media store entry is removed and a failure
        // toast shows. If delete() returns false, nothing changes.
        File file = new File(song.getPath());
        if (file.exists()) {
            if (file.delete()) {
                PreferenceUtils.removeFromMediaStore(getActivity(), song.getId());
                for (int i = 0; i < PlaybackState.songs.size(); i++) {
                    if (song.getId() == PlaybackState.songs.get(i).getId()) {
                        PlaybackState.shuffleOrder.remove(Integer.valueOf(PlaybackState.songs.size() - 1));
                        PlaybackState.songs.remove(song);
                        // Removing a row ahead of the playing one shifts the playing song down by
                        // one. For example, with playing index 5 and deleted row 2, currentIndex
                        // becomes 4.
                        if(i<PlaybackState.currentIndex){
                            PlaybackState.currentIndex--;
                        }
                        break;
                    }
                }
                ((MainActivity) getActivity()).onSongChanged(song, true);
                // A full redraw is needed because a row was removed from the shared list.
                adapter.notifyDataSetChanged();
                ToastUtils.showToast(getActivity(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);
            }
        } else {
            PreferenceUtils.removeFromMediaStore(getActivity(), song.getId());
            ToastUtils.showToast(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
        }
    }

    private void renameSong(final Song song) {
        DialogHelper.showEditDialogWithText(getActivity(), getString(R.string.rename), song.getTitle(),
                getString(R.string.msg_song_title_empty), new DialogHelper.TextSubmitListener() {
                    @Override
                    public void onTextSubmitted(String newName) {
                        String filePath = song.getPath();
                        // Keeps the original extension, dot included, e.g. "/music/a.mp3" renamed
                        // to "b" becomes "/music/b.mp3". A file name with no dot has no extension.
                        int dot = filePath.lastIndexOf(".");
                        String extension = dot > filePath.lastIndexOf("/") ? filePath.substring(dot) : "";
                        // The new path keeps the original directory, so only the file name and not
                        // the folder changes.
                        String newNameExtension = filePath.substring(0, filePath.lastIndexOf("/")) + '/' + newName + extension;
                        File file = new File(filePath);
                        File newFile = new File(newNameExtension);
                        // A name already used by another file is refused before renameTo is
                        // attempted.
                        if (newFile.exists()) {
                            ToastUtils.showToast(getContext(), getString(R.string.msg_file_name_exist), Toast.LENGTH_SHORT);
                        } else if (file.renameTo(newFile)) {
                            // The Song object gets its new title and path as soon as the file is
                            // renamed. If the media store update then fails, the file and the
                            // object stay renamed but a failure toast is shown.
                            song.setTitle(newName);
                            song.setPath(newNameExtension);
                            adapter.notifyItemChanged(currentPosition);
                            if (PreferenceUtils.updateSongInMediaStore(getActivity(), song)) {
                                for (int i = 0; i < PlaybackState.songs.size(); i++) {
                                    if (song.getId() == PlaybackState.songs.get(i).getId()) {
                                        // Replaces the queue entry whose id matches and tells
                                        // MainActivity about it, stopping at the first match.
                                        PlaybackState.songs.set(i, song);
                                        ((MainActivity) getActivity()).onSongChanged(song, false);
                                        break;
                                    }
                                }
                                ToastUtils.showToast(getActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
                            } else {
                                ToastUtils.showToast(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
                            }
                        } else {
                            ToastUtils.showToast(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
                        }
                    }
                });
    }


    /**
     * Full redraw. Does nothing until onViewCreated has built the adapter.
     */
    public void notifySongChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * After playSong has recorded a previous row, only the old and new playing rows are redrawn
     * and the marker is reset. Example: row 3 playing and row 7 tapped redraws rows 3 and 7.
     * Otherwise the whole list is redrawn.
     */
    public void refreshSongs() {
        if (adapter != null) {
            if (previousPlayingIndex >= 0) {
                adapter.notifyItemChanged(previousPlayingIndex);
                adapter.notifyItemChanged(lastPlayedPosition);
                previousPlayingIndex = -1;

            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Finds the first row whose id matches PlaybackState.currentSongId and passes its index to
     * adapter.refreshItem. If no row matches, nothing happens.
     */
    public void scrollToPlaying() {

        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == PlaybackState.currentSongId) {
                adapter.refreshItem(i);
                break;
            }
        }
    }

    private void playSong(int position) {
        if (PlaybackState.songs.isEmpty() || (position >= 0 && position <= PlaybackState.songs.size())
                ) {
            // Tapping the song that is already current only resumes it when it is paused. It never
            // restarts it.
            if (songs.get(position).getId() == PlaybackState.currentSongId) {
                if (PlaybackState.isPaused) {
                    PlaybackController.play(getActivity());
                }
            } else {
                int i = 0;
                // Looks for the row of the song that was playing. When found, its index is kept so
                // that refreshSongs can redraw it.
                for (Song song : songs) {
                    if (PlaybackState.currentSongId == song.getId()) {
                        previousPlayingIndex = i;
                        break;
                    }
                    i++;
                }
                lastPlayedPosition = position;
                // Cleared before play() so that the new song is not treated as paused.
                PlaybackState.isPaused = false;
                // currentIndex and currentSongId must be set together before play(), which
                // reads them.
                PlaybackState.currentIndex = position;
                PlaybackState.currentSongId = songs.get(position).getId();
                PlaybackController.play(getActivity());
            }
        }
    }

    @Override
    public void onPlayNext() {
    }

    @Override
    public void onAddToQueue() {
    }

    @Override
    public void onAddToPlaylist() {
        // Passes the song id. The chooser reports back through onAddToPlaylist(long, String, long)
        // or onCreatePlaylist below.
        PlaylistChooserDialog dialog = PlaylistChooserDialog.newInstance(songs.get(currentPosition).getId(), this);
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }


    @Override
    public void onSetAsRingtone() {
        PreferenceUtils.setAsRingtone(getActivity(), songs.get(currentPosition));
    }


    @Override
    public void onSend() {
        PreferenceUtils.shareFile(getActivity(), songs.get(currentPosition).getPath());
    }

    @Override
    public void onDetails() {
        final Song song = songs.get(currentPosition);
        // Passes a null listener, so this is only an information dialog listing artist, album and
        // path on separate lines.
        DialogHelper.showConfirmDialog(getActivity(), song.getTitle(),
                getString(R.string.artist) + ": " + song.getArtist() + "\n" +
                        getString(R.string.album) + ": " + song.getAlbum() + "\n" +
                        getString(R.string.path) + ": " + song.getPath(), null);
    }

    @Override
    public void onRename() {
        renameSong(songs.get(currentPosition));
    }

    @Override
    public void onDelete() {
        confirmDelete(songs.get(currentPosition));
    }


    @Override
    public void onCut() {
        // Pauses only when playback is running, so playback is stopped while the editor is open.
        if(!PlaybackState.isPaused){
            PlaybackController.pause(getActivity());
        }
        String soundFile = songs.get(currentPosition).getPath();

        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("was_get_content_intent", false);
            // The file_name extra carries the path of the long-pressed song for the editor.
            intent.putExtra("file_name", soundFile);

            startActivityForResult(intent, 32);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }



    @Override
    public void onAddToPlaylist(final long playlistId, final String playlistName, final long songId) {
        DialogHelper.showConfirmDialog(getActivity(), getString(R.string.playlist_exist), getString(R.string.msg_overwrite), new DialogHelper.ConfirmListener() {
            @Override
            public void onConfirmed() {
                // Once confirmed, the chosen playlist is emptied and the song added by playlist
                // name, so it becomes the only entry. MainActivity is notified afterwards.
                MediaLibrary.clearPlaylist(getActivity(), playlistId);
                MediaLibrary.addSongToPlaylist(getActivity(), playlistName, songId);
                ((MainActivity) getActivity()).onPlaybackUpdated();
            }
        });
    }

    @Override
    public void onCreatePlaylist(String playlistName, long songId) {
        // Adds the song to the playlist with the given name, then notifies MainActivity so other
        // screens can refresh.
        MediaLibrary.addSongToPlaylist(getActivity(), playlistName, songId);
        ((MainActivity) getActivity()).onPlaybackUpdated();
    }
}
