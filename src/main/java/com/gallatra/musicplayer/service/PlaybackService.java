package com.gallatra.musicplayer.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;

import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.media.AppLogger;
import com.gallatra.musicplayer.media.NotificationHelper;
import com.gallatra.musicplayer.media.PlaybackState;
import com.gallatra.musicplayer.media.PrefKeys;
import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.receiver.MusicWidgetProvider;

import java.io.IOException;
import java.util.List;

/**
 * Plays PlaybackState.songs[currentIndex] with one MediaPlayer, in the foreground under the
 * playback notification. Started with the ACTION_* intents, bound by MainActivity, driven by the
 * screens through serviceHandler, and reporting to MainActivity.messageHandler.
 */
public class PlaybackService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {
    /** Prepares the current song without playing it (a restored queue). */
    public static final String ACTION_INIT_PLAYER = "action_init_player";
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_PREVIOUS = "action_previous";
    public static final String ACTION_STOP = "action_stop";
    private static final int NOTIFICATION_ID = 1;

    public static boolean isRunning = false;
    public static boolean isPreparing = false;
    /** True while the player holds the current song, prepared. */
    public static boolean isInitialized = false;
    /**
     * Takes 7 (seek to arg1 percent), 8 (the user started dragging the seek bar: progress stops
     * until 7), 9 (send the screen the current state), 10 (obj: the repeat-one flag).
     */
    public static Handler serviceHandler;

    private final IBinder binder = new LocalBinder();
    private MediaPlayer player;
    private MediaSessionCompat mediaSession;
    private boolean playWhenPrepared;
    /**
     * The song a play started from: without repeat all, a shuffled queue ends when it comes round
     * to the head of shuffleOrder again.
     */
    private long roundStartId = -1;

    /** While playing, once a second: the sleep timer, then the progress for the screen. */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            checkSleepTimer();
            sendProgress();
            if (!PlaybackState.isPaused) serviceHandler.postDelayed(this, 1000);
        }
    };

    public class LocalBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        mediaSession = new MediaSessionCompat(this, "PlaybackService");
        serviceHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 7:
                        player.seekTo((int) ((long) player.getDuration() * msg.arg1 / 100));
                        serviceHandler.removeCallbacks(progressTask);
                        progressTask.run();
                        break;
                    case 8:
                        serviceHandler.removeCallbacks(progressTask);
                        break;
                    case 9:
                        sendProgress();
                        break;
                    case 10:
                        PlaybackState.isRepeatOne = (Boolean) msg.obj;
                        break;
                }
            }
        };
        isRunning = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // Without a current song (MainActivity starts the service with no action) there is
        // nothing to do.
        if (action == null || PlaybackState.currentIndex < 0
                || PlaybackState.currentIndex >= PlaybackState.songs.size()) {
            return START_NOT_STICKY;
        }
        switch (action) {
            case ACTION_INIT_PLAYER:
                prepareCurrent(false);
                roundStartId = PlaybackState.currentSongId;
                break;
            case ACTION_PLAY:
                // Callers that chose another song clear isPaused, so the new one starts.
                if (PlaybackState.isPaused && isInitialized) {
                    startPlayer();
                } else {
                    prepareCurrent(true);
                    roundStartId = PlaybackState.currentSongId;
                }
                break;
            case ACTION_PAUSE:
                pause();
                break;
            case ACTION_NEXT:
                skipTo(nextIndex());
                break;
            case ACTION_PREVIOUS:
                skipTo(previousIndex());
                break;
            case ACTION_STOP:
                pause();
                stopForeground(true);
                stopSelf();
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        isInitialized = false;
        isPreparing = false;
        PlaybackState.isPaused = true;
        serviceHandler.removeCallbacksAndMessages(null);
        player.release();
        mediaSession.release();
        super.onDestroy();
    }

    /** Position in the current song, in ms; 0 when none is prepared. */
    public int getPosition() {
        return isInitialized ? player.getCurrentPosition() : 0;
    }

    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    /**
     * The index after the current one: the head of shuffleOrder when shuffle is on (the current
     * index then goes to its end), else the next in the queue, wrapping at the end.
     */
    public static int nextIndex() {
        List<Integer> order = PlaybackState.shuffleOrder;
        int current = PlaybackState.currentIndex;
        if (!PlaybackState.shuffleEnabled) return (current + 1) % PlaybackState.songs.size();
        checkShuffleOrder();
        if (order.isEmpty()) return current;
        order.add(current);
        return order.remove(0);
    }

    /** The inverse of nextIndex: the end of shuffleOrder, or the one before, wrapping. */
    public static int previousIndex() {
        List<Integer> order = PlaybackState.shuffleOrder;
        int current = PlaybackState.currentIndex;
        int size = PlaybackState.songs.size();
        if (!PlaybackState.shuffleEnabled) return (current - 1 + size) % size;
        checkShuffleOrder();
        if (order.isEmpty()) return current;
        order.add(0, current);
        return order.remove(order.size() - 1);
    }

    /**
     * shuffleOrder holds every queue index but the current one; a caller that replaced the queue
     * or chose another song leaves it otherwise, and it is then rebuilt.
     */
    private static void checkShuffleOrder() {
        if (PlaybackState.shuffleOrder.size() != PlaybackState.songs.size() - 1
                || PlaybackState.shuffleOrder.contains(PlaybackState.currentIndex)) {
            PlaybackState.rebuildShuffleOrder();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        isPreparing = false;
        isInitialized = true;
        if (playWhenPrepared) {
            startPlayer();
        } else {
            sendProgress();
        }
    }

    /** Repeat one plays the song again; else the next one, unless the last ended without repeat all. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (PlaybackState.isRepeatOne) {
            startPlayer();
        } else if (!PlaybackState.isRepeatAll && isLastSong()) {
            pause();
        } else {
            skipTo(nextIndex());
        }
    }

    private boolean isLastSong() {
        if (!PlaybackState.shuffleEnabled) {
            return PlaybackState.currentIndex == PlaybackState.songs.size() - 1;
        }
        checkShuffleOrder();
        return PlaybackState.shuffleOrder.isEmpty()
                || PlaybackState.songs.get(PlaybackState.shuffleOrder.get(0)).getId() == roundStartId;
    }

    private void skipTo(int index) {
        PlaybackState.currentIndex = index;
        prepareCurrent(true);
    }

    private void prepareCurrent(boolean play) {
        serviceHandler.removeCallbacks(progressTask);
        Song song = PlaybackState.songs.get(PlaybackState.currentIndex);
        PlaybackState.currentSongId = song.getId();
        playWhenPrepared = play;
        isInitialized = false;
        isPreparing = true;
        player.reset();
        try {
            player.setDataSource(song.getPath());
            player.prepareAsync();
        } catch (IOException e) {
            AppLogger.logDebug("Can't play " + song.getPath());
            isPreparing = false;
            PlaybackState.isPaused = true;
        }
        // The screens show the new song (11: a skip, or another song chosen).
        tell(11, null);
        refresh();
    }

    private void startPlayer() {
        player.start();
        PlaybackState.isPaused = false;
        saveLastPlayed();
        serviceHandler.removeCallbacks(progressTask);
        serviceHandler.post(progressTask);
        tell(12, null);
        refresh();
    }

    private void pause() {
        if (isInitialized && player.isPlaying()) player.pause();
        playWhenPrepared = false;
        PlaybackState.isPaused = true;
        serviceHandler.removeCallbacks(progressTask);
        tell(13, null);
        refresh();
    }

    /**
     * Puts the song first in the history ("12,7,3,": most recent first, each id once) and saves
     * what MediaLibrary.restoreLastPlayback reads back, and that music plays (MainActivity opens
     * the music view).
     */
    private void saveLastPlayed() {
        SharedPreferences preferences = PreferenceUtils.getPreferences(this);
        long id = PlaybackState.currentSongId;
        String history = "," + preferences.getString(PrefKeys.LIST_HISTORY_KEY, "");
        preferences.edit()
                .putString(PrefKeys.LIST_HISTORY_KEY, id + history.replace("," + id + ",", ","))
                .putLong(PrefKeys.SONG_ID_KEY, id)
                .putInt(PrefKeys.SONG_POS_KEY, PlaybackState.currentIndex)
                .putLong(PrefKeys.SONG_LIST_ID_KEY, PlaybackState.currentListId)
                .putInt(PrefKeys.SONG_TYPE_KEY, PlaybackState.sourceType)
                .putString(PrefKeys.PATH_FOLDER_KEY, PlaybackState.currentPath)
                .putInt(PrefKeys.PLAYING_TYPE_KEY, 1)
                .apply();
    }

    /** The sleep timer of DialogHelper.showTimerDialog: pauses, and turns off, once its time is up. */
    private void checkSleepTimer() {
        SharedPreferences preferences = PreferenceUtils.getPreferences(this);
        if (preferences.getBoolean(PrefKeys.ENABLE_TIMER_KEY, false)
                && System.currentTimeMillis() >= preferences.getLong(PrefKeys.START_TIME_KEY, 0)
                + preferences.getInt(PrefKeys.TIME_COUNTDOWN_KEY, 0) * 60000L) {
            preferences.edit().putBoolean(PrefKeys.ENABLE_TIMER_KEY, false).apply();
            pause();
        }
    }

    private void sendProgress() {
        if (isInitialized) {
            tell(14, new long[]{player.getCurrentPosition(), player.getDuration()});
        }
    }

    private static void tell(int what, Object obj) {
        if (MainActivity.messageHandler != null) {
            MainActivity.messageHandler.obtainMessage(what, obj).sendToTarget();
        }
    }

    /** Rebuilds the notification, keeping the service in the foreground, and the widget. */
    private void refresh() {
        startForeground(NOTIFICATION_ID, NotificationHelper.buildNotification(this, mediaSession));
        MusicWidgetProvider.update(this);
    }
}
