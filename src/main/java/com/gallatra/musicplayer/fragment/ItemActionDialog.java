/*
 * Shows a menu of actions for one list item. Shuffle, play next and add to queue are always shown,
 * and the type argument decides which of change-album-art, rename and delete are shown and wired.
 * A tap calls the matching ItemActionListener method and then dismisses. The listener is held only
 * in a field set by newInstance, while the type is kept in the arguments. After the system
 * recreates the dialog, it keeps its type but has no listener, so its buttons then neither call
 * anything nor dismiss.
 */
package com.gallatra.musicplayer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import vidon.me.cjovv.R;

public class ItemActionDialog extends DialogFragment implements View.OnClickListener {
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_ALBUM = 1;
    public static final int TYPE_PLAYLIST = 2;

    /**
     * The bundle key under which newInstance stores the type that onCreate reads back.
     */
    private static final String ARG_TYPE = "isPlaylist";

    /**
     * Stays TYPE_DEFAULT with the one-argument newInstance, which sets no arguments.
     */
    private int type = TYPE_DEFAULT;
    private ItemActionListener listener;

    public interface ItemActionListener {
        void onShuffle();

        void onPlayNext();

        void onAddToQueue();

        void onChangeAlbumArt();

        void onRename();

        void onDelete();
    }

    /**
     * Gives a default-type dialog: only the three playback actions are visible.
     */
    public static ItemActionDialog newInstance(ItemActionListener listener) {
        ItemActionDialog dialog = new ItemActionDialog();
        dialog.listener = listener;
        return dialog;
    }

    public static ItemActionDialog newInstance(int type, ItemActionListener listener) {
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_TYPE, type);
        ItemActionDialog dialog = new ItemActionDialog();
        dialog.setArguments(arguments);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is null when the one-argument factory was used, which is why it is checked.
        if (getArguments() != null) {
            type = getArguments().getInt(ARG_TYPE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateDialog, so getDialog returns the built dialog; the animation is
        // applied only when a window exists.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_choose_action_2, null);

        view.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        view.findViewById(R.id.btn_play_next).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);

        // Buttons that are hidden get no click listener. For example, TYPE_PLAYLIST hides
        // change-album-art and wires rename and delete, and any value other than the two named
        // types hides all three.
        switch (type) {
            case TYPE_ALBUM:
                view.findViewById(R.id.btn_change_album_art).setOnClickListener(this);
                view.findViewById(R.id.btn_rename).setVisibility(View.GONE);
                view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
                break;
            case TYPE_PLAYLIST:
                view.findViewById(R.id.btn_change_album_art).setVisibility(View.GONE);
                view.findViewById(R.id.btn_rename).setOnClickListener(this);
                view.findViewById(R.id.btn_delete).setOnClickListener(this);
                break;
            default:
                view.findViewById(R.id.btn_change_album_art).setVisibility(View.GONE);
                view.findViewById(R.id.btn_rename).setVisibility(View.GONE);
                view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        // Cancel has no listener of its own; it only closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            switch (v.getId()) {
                case R.id.btn_shuffle:
                    listener.onShuffle();
                    break;
                case R.id.btn_add_to_queue:
                    listener.onAddToQueue();
                    break;
                case R.id.btn_play_next:
                    listener.onPlayNext();
                    break;
                case R.id.btn_change_album_art:
                    listener.onChangeAlbumArt();
                    break;
                case R.id.btn_delete:
                    listener.onDelete();
                    break;
                case R.id.btn_rename:
                    listener.onRename();
                    break;
            }
            // Dismisses after any tap while a listener is set, including ids the switch does not
            // match.
            dismiss();
        }
    }
}
