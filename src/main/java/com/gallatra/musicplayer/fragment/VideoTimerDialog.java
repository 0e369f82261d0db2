/*
 * Lets the user pick a countdown of 0 to 180 minutes with a seek bar and plus/minus buttons, and
 * turn a video timer on or off with a switch. State lives in three shared preferences: whether the
 * timer is on, the chosen minutes and the start time in milliseconds. Switching on stores the
 * current progress and the current time, switching off resets all three, and either change
 * notifies the host activity, which must implement OnTimerChangedListener. While the timer is on,
 * the seek bar and buttons are locked, and reopening the dialog shows the minutes left.
 */
package com.gallatra.musicplayer.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.view.MySwitch;

import vidon.me.cjovv.R;

/**
 * VideoTimerDialog.java
 * **
 * Dialog allows user to enable/disable the video countdown timer.
 */

public class VideoTimerDialog extends DialogFragment {
    /**
     * The host activity, set in onAttach.
     */
    private OnTimerChangedListener timerListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host does not implement the listener, rather than later when
        // the switch is used.
        if (context instanceof OnTimerChangedListener) {
            timerListener = (OnTimerChangedListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement VideoTimerDialog.OnTimerChangedListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences preferences = PreferenceUtils.getPreferences(getContext());
        boolean isTimerEnabled = preferences.getBoolean("pref_enable_video_timer", false);
        int timeCountDown = preferences.getInt("pref_video_time_countdown", 0);

        View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_video_timer, null);
        final AppCompatSeekBar seekBar = root.findViewById(R.id.seek_bar_timer);
        // Range 0 to 180 minutes; 5 is the starting value shown when no timer is running.
        seekBar.setMax(180);
        seekBar.setProgress(5);
        final TextView textTimer = root.findViewById(R.id.text_timer);

        final MySwitch btnEnableTimer = root.findViewById(R.id.btn_enable_timer);
        if (isTimerEnabled) {
            // Set before the listener is attached below, so restoring the checked state neither
            // rewrites the preferences nor notifies the host.
            btnEnableTimer.setChecked(true);
            seekBar.setEnabled(false);
            /// update time count down when resume dialog.
            long startTime = preferences.getLong("pref_video_start_timer", 0);
            if (startTime > 0) {
                // Whole minutes since the start, rounded down; e.g. a 30-minute countdown started
                // 12.5 minutes ago gives delta 12 and shows 18.
                int delta = (int) ((System.currentTimeMillis() - startTime) / (1000 * 60));
                timeCountDown -= delta;
            }
            // A countdown that has run out falls back to the default 5 minutes and unlocks the
            // seek bar, while the switch stays checked.
            if (timeCountDown > 0) {
                /// set progress bar to countdown value
                seekBar.setProgress(timeCountDown);
                textTimer.setText(getString(R.string.text_time_minute) + " " + timeCountDown + " " + getString(R.string.minutes));
            } else {
                /// default time is 5 minutes.
                textTimer.setText(getString(R.string.text_time_minute) + " 5 " + getString(R.string.minutes));
                seekBar.setEnabled(true);
            }
        } else {
            /// default time is 5 minutes.
            textTimer.setText(getString(R.string.text_time_minute) + " 5 " + getString(R.string.minutes));
            seekBar.setEnabled(true);
        }

        /// set/disable toggle button is enabled when time > 0.
        if (seekBar.getProgress() > 0) {
            btnEnableTimer.setEnabled(true);
        } else {
            btnEnableTimer.setEnabled(false);
        }

        btnEnableTimer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                /// seekBar's enabled is opposite of button's value.
                seekBar.setEnabled(!isChecked);

                // The seek bar value at the moment of switching on becomes the stored countdown.
                int timeMinutes = seekBar.getProgress();
                SharedPreferences.Editor editor = preferences.edit();

                if (isChecked) {
                    editor.putBoolean("pref_enable_video_timer", true);
                    editor.putInt("pref_video_time_countdown", timeMinutes);
                    // The start time lets a reopened dialog work out the remaining minutes.
                    editor.putLong("pref_video_start_timer", System.currentTimeMillis());
                    editor.apply();
                } else {
                    /// disable video timer.
                    editor.putBoolean("pref_enable_video_timer", false);
                    editor.putLong("pref_video_start_timer", 0);
                    editor.putInt("pref_video_time_countdown", 0);
                    editor.apply();
                }
                if (timerListener != null) {
                    timerListener.onTimerChanged();
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // At 0 the switch is disabled and a prompt replaces the minutes text.
                if (progress > 0) {
                    btnEnableTimer.setEnabled(true);
                    textTimer.setText(getString(R.string.text_time_minute) + " " + progress + " " + getString(R.string.minutes));
                } else {
                    btnEnableTimer.setEnabled(false);
                    textTimer.setText(R.string.msg_set_timer);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        root.findViewById(R.id.btn_add_one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = seekBar.getProgress();
                // Changes are allowed only while the timer is off and stay within 0 to 180.
                if (!btnEnableTimer.isChecked() && count < 180)
                    seekBar.setProgress(++count);
            }
        });
        root.findViewById(R.id.btn_remove_one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = seekBar.getProgress();
                if (!btnEnableTimer.isChecked() && count > 0)
                    seekBar.setProgress(--count);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(root);

        Dialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // A transparent window background leaves only the inflated layout's own background
            // visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    public interface OnTimerChangedListener {
        void onTimerChanged();
    }
}
