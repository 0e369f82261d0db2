/*
 * Shows a menu of actions for one song. Two flags travel in the arguments and are read back in
 * onCreate: inQueue hides play-next and add-to-queue, and inActivity hides rename and delete.
 * Every button shares one click handler, which maps the view id to one SongActionListener call and
 * then dismisses whether or not a listener is set. The listener lives only in a field set by
 * newInstance, so after the system recreates the dialog a tap just closes it.
 */
package com.gallatra.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import vidon.me.cjovv.R;

public class SongActionDialog extends DialogFragment implements View.OnClickListener {

    private static final String KEY_SONG_IN_QUEUE = "song_in_queue";
    private static final String KEY_SONG_IN_ACTIVITY = "song_in_activity";

    private boolean inQueue;
    /**
     * False when the three-argument newInstance is used, because getBoolean returns false for a
     * missing key.
     */
    private boolean inActivity;
    private String title;
    private SongActionListener listener;

    public interface SongActionListener {
        void onPlayNext();

        void onAddToQueue();

        void onAddToPlaylist();

        void onSetAsRingtone();

        void onSend();

        void onDetails();

        void onRename();

        void onDelete();

        void onCut();
    }

    /**
     * Sets no inActivity flag, so rename and delete stay visible, the same as passing false to the
     * other factory.
     */
    public static SongActionDialog newInstance(String title, boolean inQueue,
                                               SongActionListener listener) {
        Bundle arguments = new Bundle();
        // The literal key "title" must match the one read in onCreate.
        arguments.putString("title", title);
        arguments.putBoolean(KEY_SONG_IN_QUEUE, inQueue);
        SongActionDialog dialog = new SongActionDialog();
        dialog.setArguments(arguments);
        dialog.listener = listener;
        return dialog;
    }

    public static SongActionDialog newInstance(String title, boolean inQueue, boolean inActivity,
                                               SongActionListener listener) {
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putBoolean(KEY_SONG_IN_QUEUE, inQueue);
        arguments.putBoolean(KEY_SONG_IN_ACTIVITY, inActivity);
        SongActionDialog dialog = new SongActionDialog();
        dialog.setArguments(arguments);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes arguments exist; both factories always set them.
        title = getArguments().getString("title");
        inQueue = getArguments().getBoolean(KEY_SONG_IN_QUEUE);
        inActivity = getArguments().getBoolean(KEY_SONG_IN_ACTIVITY);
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
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_choose_action,
                null);

        // For a song already in the queue, play-next and add-to-queue are hidden, while the
        // remaining actions stay visible unless inActivity also hides rename and delete.
        if (inQueue) {
            view.findViewById(R.id.btn_play_next).setVisibility(View.GONE);
            view.findViewById(R.id.btn_add_to_queue).setVisibility(View.GONE);
        }

        if (inActivity) {
            view.findViewById(R.id.btn_rename).setVisibility(View.GONE);
            view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        }

        // Hidden buttons still get the handler, but a GONE view receives no taps, so only visible
        // actions can fire.
        view.findViewById(R.id.btn_play_next).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
        view.findViewById(R.id.btn_set_as_ringtone).setOnClickListener(this);
        view.findViewById(R.id.btn_send).setOnClickListener(this);
        view.findViewById(R.id.btn_details).setOnClickListener(this);
        view.findViewById(R.id.btn_rename).setOnClickListener(this);
        view.findViewById(R.id.btn_delete).setOnClickListener(this);
        view.findViewById(R.id.btn_cut).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        // Cancel only closes the dialog and calls no listener method.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // Each id maps to exactly one callback; any unmatched id falls through to dismiss
            // without a call.
            switch (view.getId()) {
                case R.id.btn_play_next:
                    listener.onPlayNext();
                    break;
                case R.id.btn_add_to_queue:
                    listener.onAddToQueue();
                    break;
                case R.id.btn_add_to_playlist:
                    listener.onAddToPlaylist();
                    break;
                case R.id.btn_set_as_ringtone:
                    listener.onSetAsRingtone();
                    break;
                case R.id.btn_send:
                    listener.onSend();
                    break;
                case R.id.btn_details:
                    listener.onDetails();
                    break;
                case R.id.btn_rename:
                    listener.onRename();
                    break;
                case R.id.btn_delete:
                    listener.onDelete();
                    break;
                case R.id.btn_cut:
                    listener.onCut();
                    break;
                default:
                    break;
            }
        }

        // Outside the null check, so every tap closes the dialog, unlike ItemActionDialog, which
        // stays open when it has no listener.
        dismiss();
    }
}
