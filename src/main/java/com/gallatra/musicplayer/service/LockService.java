/*
 * Shows a full-screen music overlay whenever the screen turns off while a song is queued. A
 * screen-off receiver registered in onCreate triggers showLockScreen. That method inflates the
 * overlay, adds it through the WindowManager and starts a once-a-second refresh loop on the
 * handler. The loop copies the title, artist and play/pause state from PlaybackState. The buttons
 * send playback actions through PlaybackController. The unlock button, or onDestroy, stops the
 * loop and removes the overlay. lockView being null or not is the single flag saying whether the
 * overlay is shown.
 */
package com.gallatra.musicplayer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gallatra.musicplayer.media.PlaybackState;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.playback.PlaybackController;

import vidon.me.cjovv.R;

/**
 * The music lock screen, started and stopped by the Settings switch: while it runs, each time the
 * screen turns off with a queue present it lays an overlay over everything, with the current
 * song, previous, play/pause and next, and an unlock button that removes it.
 */
public class LockService extends Service implements View.OnClickListener {
    private WindowManager windowManager;
    /** The overlay while it is shown, else null. */
    private View lockView;
    /**
     * Created when the service is created, so refresh runs on that thread, the one that adds and
     * removes the overlay.
     */
    private final Handler handler = new Handler();
    /** Follows the playing song about once a second while the overlay is shown. */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            updateViews();
            // Re-posts itself, so the loop runs until removeLockScreen removes its callbacks.
            handler.postDelayed(this, 1000);
        }
    };
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the overlay only when there is a queue and a current index has been set;
            // otherwise there is nothing to control.
            if (!PlaybackState.songs.isEmpty() && PlaybackState.currentIndex != -1) {
                showLockScreen();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Registered in code for as long as the service lives, because the system delivers
        // ACTION_SCREEN_OFF only to receivers registered this way.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOffReceiver);
        removeLockScreen();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showLockScreen() {
        // A second screen-off while the overlay is still up would otherwise add another window and
        // start another refresh loop.
        if (lockView != null) return;
        lockView = LayoutInflater.from(this).inflate(R.layout.layout_lock_screen, null);
        ((ImageButton) lockView.findViewById(R.id.btn_lock_previous)).setImageResource(R.drawable.ic_previous_white);
        ((ImageButton) lockView.findViewById(R.id.btn_lock_next)).setImageResource(R.drawable.ic_next_white);
        lockView.findViewById(R.id.btn_lock_previous).setOnClickListener(this);
        lockView.findViewById(R.id.btn_lock_play_pause).setOnClickListener(this);
        lockView.findViewById(R.id.btn_lock_next).setOnClickListener(this);
        lockView.findViewById(R.id.btn_unlock).setOnClickListener(this);
        // On Android O and later, app overlay windows must use TYPE_APPLICATION_OVERLAY; earlier
        // versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(lockView, params);
        // The first run fills the views at once, then repeats each second.
        handler.post(refresh);
    }

    private void removeLockScreen() {
        if (lockView == null) return;
        // The loop is stopped before lockView becomes null, because updateViews reads lockView
        // without checking it.
        handler.removeCallbacks(refresh);
        windowManager.removeView(lockView);
        // Clearing lockView lets the next screen-off show the overlay again.
        lockView = null;
    }

    private void updateViews() {
        int index = PlaybackState.currentIndex;
        if (index >= 0 && index < PlaybackState.songs.size()) {
            Song song = PlaybackState.songs.get(index);
            ((TextView) lockView.findViewById(R.id.text_lock_title)).setText(song.getTitle());
            ((TextView) lockView.findViewById(R.id.text_lock_artist)).setText(song.getArtist());
        }
        ((ImageButton) lockView.findViewById(R.id.btn_lock_play_pause)).setImageResource(
                PlaybackState.isPaused ? R.drawable.ic_play_arrow : R.drawable.ic_pause_white);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_lock_previous:
                PlaybackController.previous(this);
                break;
            case R.id.btn_lock_play_pause:
                // Chooses play or pause from the shared state; the icon catches up on the next
                // refresh tick, within about a second.
                if (PlaybackState.isPaused) {
                    PlaybackController.play(this);
                } else {
                    PlaybackController.pause(this);
                }
                break;
            case R.id.btn_lock_next:
                PlaybackController.next(this);
                break;
            case R.id.btn_unlock:
                // Only hides the overlay; the service keeps running, and the next screen-off
                // brings it back.
                removeLockScreen();
                break;
        }
    }
}
