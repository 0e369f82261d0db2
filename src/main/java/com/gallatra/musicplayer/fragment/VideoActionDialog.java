/*
 * Shows a menu of five actions for one video. Cut is handled here by opening another app through
 * PreferenceUtils.openPackage with a fixed package name. Details, share, rename and delete are
 * passed on to VideoActionListener, and every tap then dismisses. Unlike the other action dialogs,
 * no cancel button is added.
 */
package com.gallatra.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.gallatra.musicplayer.media.PreferenceUtils;

import vidon.me.cjovv.R;

/**
 * Actions for one video; the listener is kept only in a field, so a dialog recreated by the system
 * has none and its actions only dismiss.
 */
public class VideoActionDialog extends DialogFragment implements View.OnClickListener {
    private VideoActionListener listener;

    public interface VideoActionListener {
        void onDetails();
        void onShare();
        void onRename();
        void onDelete();

    }

    /**
     * Sets no arguments; the listener is the only state this dialog has.
     */
    public static VideoActionDialog newInstance(VideoActionListener listener) {
        VideoActionDialog dialog = new VideoActionDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateDialog has built the dialog; the animation is applied only when
        // its window exists.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_choose_video_action,
                null);

        // All five actions share one click handler, which tells them apart by view id.
        view.findViewById(R.id.action_cut).setOnClickListener(this);
        view.findViewById(R.id.action_rename).setOnClickListener(this);
        view.findViewById(R.id.action_delete).setOnClickListener(this);
        view.findViewById(R.id.action_share).setOnClickListener(this);
        view.findViewById(R.id.action_detail).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        // With no negative button, the dialog closes only through a tap on an action or through
        // the platform's default back and outside-tap cancelling.
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_cut:
                // Cut does not use the listener, so it still works in a recreated dialog.
                PreferenceUtils.openPackage(getContext(), "com.editor.mp3.cutter.ringtone.video.maker.trimmer");
                break;
            case R.id.action_detail:
                if (listener != null) listener.onDetails();
                break;
            case R.id.action_share:
                if (listener != null) listener.onShare();
                break;
            case R.id.action_rename:
                if (listener != null) listener.onRename();
                break;
            case R.id.action_delete:
                if (listener != null) listener.onDelete();
                break;
        }
        // Runs for every id, whether or not a listener was called.
        dismiss();
    }
}
