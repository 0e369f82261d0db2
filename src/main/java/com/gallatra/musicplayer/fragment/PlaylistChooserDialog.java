/*
 * Lets the user put one song into a playlist. The song id travels in the arguments and is read in
 * onCreate. The playlists are fetched from MediaLibrary when the view is built and kept in
 * playlists, which both the row taps and the name lookup use. A tap on a row passes that
 * playlist's title and the song id to the listener, then closes. Create-new opens a text dialog
 * and closes this one; the typed name is later matched against the same list.
 */
package com.gallatra.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.gallatra.musicplayer.adapter.PlaylistAdapter;
import com.gallatra.musicplayer.listener.OnItemClickListener;
import com.gallatra.musicplayer.media.DialogHelper;
import com.gallatra.musicplayer.media.MediaLibrary;
import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.model.PlayList;

import java.util.List;

import vidon.me.cjovv.R;

public class PlaylistChooserDialog extends DialogFragment {
    /**
     * Read from the arguments, so it survives recreation, unlike listener.
     */
    private long songId;
    private PlaylistChooserListener listener;
    /**
     * Set in onCreateDialog; the name lookup needs it, and the create button that leads there
     * exists only once that method has run.
     */
    private List<PlayList> playlists;

    public interface PlaylistChooserListener {
        void onAddToPlaylist(long playlistId, String playlistName, long songId);
        void onCreatePlaylist(String name, long songId);
    }

    public static PlaylistChooserDialog newInstance(long id, PlaylistChooserListener listener) {
        PlaylistChooserDialog dialog = new PlaylistChooserDialog();

        Bundle arguments = new Bundle();
        // The key must match the one read in onCreate.
        arguments.putLong("song_id", id);
        dialog.setArguments(arguments);

        dialog.listener = listener;

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        songId = getArguments().getLong("song_id");
        // Recreated by the system (a turned device), the dialog has no listener, and the screen
        // that opened it is replaced: it closes rather than take a choice that it cannot hand on.
        if (listener == null) dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_choose_playlist,
                null);

        RecyclerView recyclerView = view.findViewById(R.id.rv_playlist);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Fetched on the main thread each time the dialog view is built.
        playlists = MediaLibrary.getPlaylists(getActivity());
        PlaylistAdapter adapter = new PlaylistAdapter(getActivity(), playlists,
                2, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (listener != null) {
                    listener.onCreatePlaylist(playlists.get(position).getTitle(), songId);
                }
                dismiss();
            }
        });
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.create_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the edit dialog opens over the screen.
                PreferenceUtils.hideSoftKeyboard(getActivity());
                DialogHelper.showEditDialogWithText(getActivity(), getString(R.string.create_new),
                        null, getString(R.string.msg_playlist_name_empty),
                        new DialogHelper.TextSubmitListener() {
                            @Override
                            public void onTextSubmitted(String text) {
                                // Runs after this dialog has been dismissed; the callback still
                                // holds this instance, so its playlists and listener remain
                                // usable.
                                addSongToPlaylistByName(text);
                            }
                        });

                // Closed at once; the edit dialog is shown on the activity and goes on without
                // this one.
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(view);
        return builder.create();
    }

    /**
     * Scans the list in order, and the first title equal to the name, ignoring case, wins. For
     * example, "rock" matches "Rock" and calls onAddToPlaylist with that id, but with the name as
     * typed. With no match, onCreatePlaylist receives the typed name.
     */
    private void addSongToPlaylistByName(String name) {
        for (PlayList playlist : playlists) {
            if (name.equalsIgnoreCase(playlist.getTitle())) {
                if (listener != null) {
                    listener.onAddToPlaylist(playlist.getId(), name, songId);
                }
                return;
            }
        }

        if (listener != null) {
            listener.onCreatePlaylist(name, songId);
        }
    }
}
