package com.gallatra.musicplayer.activity;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.gallatra.musicplayer.fragment.PlaybackSpeedDialog;
import com.gallatra.musicplayer.fragment.VideoTimerDialog;
import com.gallatra.musicplayer.media.PlaybackSpeedUtils;
import com.gallatra.musicplayer.media.PrefKeys;
import com.gallatra.musicplayer.media.PreferenceUtils;

import vidon.me.cjovv.R;

/**
 * Plays one video file (extras video_name, video_path and last_video_time, the position in ms to
 * start from) with its title, play/pause, the playback speed dialog and the video sleep timer.
 * When left it saves the video and its position as the "last video" the video screen reopens.
 */
public class VideoPlayerActivity extends AppCompatActivity
        implements PlaybackSpeedDialog.OnSpeedChangedListener, VideoTimerDialog.OnTimerChangedListener {
    private VideoView videoView;
    private ImageButton playPauseButton;
    /** The VideoView's player once prepared, for the speed; null before that and once stopped. */
    private MediaPlayer mediaPlayer;
    private String path;
    private String title;
    /** Where playback starts on resume, in ms. */
    private int position;
    private boolean pausedByUser = false;
    private final Handler handler = new Handler();
    private final Runnable timerEnd = new Runnable() {
        @Override
        public void run() {
            pausedByUser = true;
            videoView.pause();
            updatePlayPause();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        title = getIntent().getStringExtra("video_name");
        path = getIntent().getStringExtra("video_path");
        position = (int) getIntent().getLongExtra("last_video_time", 0);

        ((TextView) findViewById(R.id.text_video_title)).setText(title);
        videoView = findViewById(R.id.video_view);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                onSpeedChanged(PlaybackSpeedUtils.getPlaybackSpeed(VideoPlayerActivity.this));
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                updatePlayPause();
            }
        });
        videoView.setVideoPath(path);

        playPauseButton = findViewById(R.id.btn_play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pausedByUser = videoView.isPlaying();
                if (pausedByUser) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
                updatePlayPause();
            }
        });
        findViewById(R.id.btn_speed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaybackSpeedDialog.newInstance().show(getSupportFragmentManager(), null);
            }
        });
        findViewById(R.id.btn_timer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new VideoTimerDialog().show(getSupportFragmentManager(), null);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.seekTo(position);
        if (!pausedByUser) {
            videoView.start();
        }
        updatePlayPause();
        onTimerChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        position = videoView.getCurrentPosition();
        videoView.pause();
        handler.removeCallbacks(timerEnd);
        PreferenceUtils.getPreferences(this).edit()
                .putString(PrefKeys.LAST_VIDEO_PATH_KEY, path)
                .putString(PrefKeys.LAST_VIDEO_TITLE_KEY, title)
                .putLong(PrefKeys.LAST_VIDEO_TIME_KEY, position)
                .putBoolean(PrefKeys.PLAY_LAST_VIDEO_KEY, true)
                .apply();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The VideoView releases its player with its surface; a new one comes with onPrepared.
        mediaPlayer = null;
    }

    /** Applies the speed to the player (API 23+); a paused video stays paused. */
    @Override
    public void onSpeedChanged(float speed) {
        if (mediaPlayer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean playing = videoView.isPlaying();
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            // A speed above 0 starts a paused player.
            if (!playing) mediaPlayer.pause();
        }
    }

    /** Schedules the pause for the end of the countdown the timer dialog stored, or cancels it. */
    @Override
    public void onTimerChanged() {
        handler.removeCallbacks(timerEnd);
        SharedPreferences preferences = PreferenceUtils.getPreferences(this);
        if (preferences.getBoolean(PrefKeys.ENABLE_VIDEO_TIMER_KEY, false)) {
            long end = preferences.getLong(PrefKeys.VIDEO_START_TIMER_KEY, 0)
                    + preferences.getInt(PrefKeys.VIDEO_TIME_COUNTDOWN_KEY, 0) * 60000L;
            long left = end - System.currentTimeMillis();
            if (left > 0) {
                handler.postDelayed(timerEnd, left);
            }
        }
    }

    private void updatePlayPause() {
        playPauseButton.setImageResource(videoView.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
    }
}
