/*
 * Builds and shows three kinds of AlertDialog from static methods that keep no state between
 * calls: a confirm or message dialog, a single-line text prompt that checks its input before
 * closing, and a sleep-timer panel. The timer panel reads and writes the default preferences
 * through PreferenceUtils, and it restores a running countdown from the stored start time and
 * minutes. Its switch, seek bar and step buttons keep each other in step through their listeners.
 * Results go back to callers through ConfirmListener and TextSubmitListener.
 */
package com.gallatra.musicplayer.media;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import vidon.me.cjovv.R;

/**
 * The app's small dialogs: a confirmation (or a plain message), a text input, and the music
 * sleep timer.
 */
public class DialogHelper {

    /**
     * A message with OK and Cancel; OK calls the listener. A null listener shows the message with
     * OK alone.
     */
    public static void showConfirmDialog(Context context, String title, String message,
                                         final ConfirmListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message);
        // Without a listener there is nothing to cancel, so OK is the only button and it only
        // dismisses the dialog.
        if (listener == null) {
            builder.setPositiveButton(R.string.dialog_btn_ok, null);
        } else {
            builder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onConfirmed();
                }
            });
            // Cancel gets no handler because AlertDialog dismisses itself on a button press by
            // default.
            builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        }
        builder.show();
    }

    /**
     * A text field holding the given text (none when null). OK with an empty or blank field shows
     * emptyMessage and keeps the dialog open; otherwise the dialog closes and the listener gets
     * the text.
     */
    public static void showEditDialogWithText(final Context context, String title, String text,
                                              final String emptyMessage, final TextSubmitListener listener) {
        final EditText editText = new EditText(context);
        editText.setSingleLine(true);
        if (text != null) {
            editText.setText(text);
            // Puts the cursor after the given text, so typing appends to it.
            editText.setSelection(text.length());
        }
        FrameLayout container = new FrameLayout(context);
        int padding = DimenUtils.dpToPx(context, 20);
        // Insets the field by the padding on both sides, by half of it on top and by nothing at
        // the bottom.
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(editText);

        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setView(container)
                .setPositiveButton(R.string.dialog_btn_ok, null)
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        // show must come first because getButton returns null until the dialog has been shown.
        dialog.show();
        // Set after show so that an empty name does not close the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = editText.getText().toString();
                // trim is used only for this test, so a field holding only spaces counts as empty.
                if (value.trim().isEmpty()) {
                    ToastUtils.showToast(context, emptyMessage, Toast.LENGTH_SHORT);
                    return;
                }
                dialog.dismiss();
                // The listener gets the text untrimmed, so " mix " arrives with its spaces, and it
                // runs after the dialog has closed.
                listener.onTextSubmitted(value);
            }
        });
    }

    /**
     * The music sleep timer: the user picks 1 to 180 minutes and switches it on, which stores
     * pref_enable_timer true, pref_time_countdown (minutes) and pref_start_time (now, epoch ms);
     * switching it off stores false and zeros. PlaybackService pauses when the time is up.
     */
    public static void showTimerDialog(final Context context) {
        final SharedPreferences preferences = PreferenceUtils.getPreferences(context);
        int remaining = 0;
        if (preferences.getBoolean(PrefKeys.ENABLE_TIMER_KEY, false)) {
            // Counts the whole minutes since the timer was switched on. For example, a 30-minute
            // timer started 750000 ms ago gives 750000 / 60000 = 12, which leaves 18.
            long elapsed = System.currentTimeMillis() - preferences.getLong(PrefKeys.START_TIME_KEY, 0);
            remaining = preferences.getInt(PrefKeys.TIME_COUNTDOWN_KEY, 0) - (int) (elapsed / 60000);
        }
        // A timer whose time is up (0 or less remaining) counts as not running, even while
        // pref_enable_timer is still true.
        boolean running = remaining > 0;

        View root = LayoutInflater.from(context).inflate(R.layout.dialog_video_timer, null);
        final SeekBar seekBar = root.findViewById(R.id.seek_bar_timer);
        final TextView textTimer = root.findViewById(R.id.text_timer);
        final CompoundButton switchTimer = root.findViewById(R.id.btn_enable_timer);
        seekBar.setMax(180);
        // A running timer shows its remaining minutes and any other case offers 5. Progress
        // therefore starts above 0, so the switch starts enabled.
        seekBar.setProgress(running ? remaining : 5);
        // The duration stays locked while the timer runs and is freed only by switching the timer
        // off.
        seekBar.setEnabled(!running);
        switchTimer.setChecked(running);
        // This is called by hand because the seek bar listener is attached below, after the
        // starting progress was set.
        showMinutes(context, textTimer, seekBar.getProgress());

        switchTimer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                seekBar.setEnabled(!isChecked);
                // Switching on starts the countdown from now with the chosen minutes, and
                // switching off clears all three values.
                preferences.edit()
                        .putBoolean(PrefKeys.ENABLE_TIMER_KEY, isChecked)
                        .putInt(PrefKeys.TIME_COUNTDOWN_KEY, isChecked ? seekBar.getProgress() : 0)
                        .putLong(PrefKeys.START_TIME_KEY, isChecked ? System.currentTimeMillis() : 0)
                        .apply();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                showMinutes(context, textTimer, progress);
                // At 0 minutes the switch is disabled, so a timer of zero length cannot be
                // switched on.
                switchTimer.setEnabled(progress > 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        root.findViewById(R.id.btn_add_one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps up only while the timer is off and below 180. setProgress fires
                // onProgressChanged, which refreshes the text and the switch.
                if (!switchTimer.isChecked() && seekBar.getProgress() < 180)
                    seekBar.setProgress(seekBar.getProgress() + 1);
            }
        });
        root.findViewById(R.id.btn_remove_one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps down only while the timer is off and above 0, so the value never goes
                // negative.
                if (!switchTimer.isChecked() && seekBar.getProgress() > 0)
                    seekBar.setProgress(seekBar.getProgress() - 1);
            }
        });

        // This dialog is built without the app's dialog style, and its window background is made
        // transparent so only the inflated layout shows.
        AlertDialog dialog = new AlertDialog.Builder(context).setView(root).create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    private static void showMinutes(Context context, TextView textTimer, int minutes) {
        // At 0 minutes the msg_set_timer string replaces the minute count.
        if (minutes > 0) {
            textTimer.setText(context.getString(R.string.text_time_minute) + " " + minutes + " "
                    + context.getString(R.string.minutes));
        } else {
            textTimer.setText(R.string.msg_set_timer);
        }
    }

    /**
     * Called after OK is pressed in showConfirmDialog.
     */
    public interface ConfirmListener {
        void onConfirmed();
    }

    public interface TextSubmitListener {
        void onTextSubmitted(String text);
    }
}
