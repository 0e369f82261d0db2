/*
 * Lets the user set playback speed from 0.25x to 4.00x with a seek bar, step buttons and a reset.
 * Each committed change is saved through PlaybackSpeedUtils and passed to the host activity's
 * onSpeedChanged. While the user drags, only the label changes, and saving waits for the touch to
 * end. Button presses save and notify right away. The host activity must implement
 * OnSpeedChangedListener, or onAttach throws.
 */
package com.gallatra.musicplayer.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallatra.musicplayer.media.PlaybackSpeedUtils;

import vidon.me.cjovv.R;

public class PlaybackSpeedDialog extends DialogFragment {
    /**
     * Set only in onAttach to the host context and used by notifySpeedChanged.
     */
    private OnSpeedChangedListener speedListener;

    public static PlaybackSpeedDialog newInstance() {
        return new PlaybackSpeedDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSpeedChangedListener) {
            this.speedListener = (OnSpeedChangedListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement PlaybackSpeedDialog.OnSpeedChangedListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_playback_speed, null);

        final TextView speedText = view.findViewById(R.id.text_speed);
        final float speed = PlaybackSpeedUtils.getPlaybackSpeed(getContext());
        // %s prints the float as is, so 1.5f shows as "1.5x" and 1f as "1.0x".
        speedText.setText(String.format("%sx", speed));

        // Seek bar progress 0..375 maps to speed 0.25x..4.00x
        final SeekBar bar = view.findViewById(R.id.seek_bar_speed);
        bar.setMax(375);
        // For example, 1.5x gives progress 150 - 25 = 125. Rounding keeps a saved 1.05x, whose
        // float times 100 falls just below 105, at 105.
        bar.setProgress(Math.round(speed * 100) - 25);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also runs when the buttons call setProgress, so the label stays in step
                // with the buttons.
                speedText.setText(String.format("%sx", (progress + 25) / 100f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Runs only when a drag ends. The buttons do not trigger it, so they save and
                // notify themselves.
                float speed = (seekBar.getProgress() + 25) / 100f;
                PlaybackSpeedUtils.savePlaybackSpeed(getContext(), speed);
                notifySpeedChanged(speed);
            }
        });
        view.findViewById(R.id.btn_increase_speed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works in hundredths, where progress + 25 equals speed times 100. An off-grid
                // value first snaps down to a multiple of 5 and then rises by 5. For example,
                // 1.07x becomes 107, then 105, then 110, which saves 1.10x; the result is capped
                // at 400.
                int progress = bar.getProgress() + 25, max = 400;
                if (progress < max) {
                    if (progress % 5 != 0) progress = progress - progress % 5;
                    if ((progress += 5) > max) progress = max;
                    bar.setProgress(progress - 25);
                    PlaybackSpeedUtils.savePlaybackSpeed(getContext(), progress / 100f);
                    notifySpeedChanged(progress / 100f);
                }
            }
        });
        view.findViewById(R.id.btn_reduce_speed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An off-grid value only snaps down, so 107 becomes 105 (1.05x). A value already
                // on the grid drops by 5, so 105 becomes 100. The result never goes below 25
                // (0.25x).
                int progress = (bar.getProgress() + 25), min = 25;
                if (progress > min) {
                    if (progress % 5 != 0) progress = progress - progress % 5;
                    else progress -= 5;
                    if (progress < min) progress = min;
                    bar.setProgress(progress - 25);
                    PlaybackSpeedUtils.savePlaybackSpeed(getContext(), progress / 100f);
                    notifySpeedChanged(progress / 100f);
                }
            }
        });
        view.findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress 75 plus 25 equals 100, which is 1.00x.
                bar.setProgress(75);
                PlaybackSpeedUtils.savePlaybackSpeed(getContext(), 1.0f);
                notifySpeedChanged(1f);
            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        final Dialog dialog = builder.create();
        // A transparent window background lets the inflated layout's own background show.
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private void notifySpeedChanged(float speed) {
        if (speedListener != null)
            speedListener.onSpeedChanged(speed);
    }


    public interface OnSpeedChangedListener {
        void onSpeedChanged(float speed);
    }

}
