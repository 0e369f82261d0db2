package com.gallatra.musicplayer.playback;

import android.content.Context;
import android.content.Intent;

import com.gallatra.musicplayer.media.PlaybackState;
import com.gallatra.musicplayer.service.PlaybackService;

/**
 * Static entry points for the screens: each one starts PlaybackService with one of its actions.
 */
public class PlaybackController {

    public static void play(Context context) {
        send(context, PlaybackService.ACTION_PLAY);
    }

    public static void pause(Context context) {
        send(context, PlaybackService.ACTION_PAUSE);
    }

    public static void next(Context context) {
        send(context, PlaybackService.ACTION_NEXT);
    }

    public static void previous(Context context) {
        send(context, PlaybackService.ACTION_PREVIOUS);
    }

    /**
     * Plays the queue already in PlaybackState.songs, the songs of list listId, shuffled: from the
     * first song of a new shuffle order, or the next one of the order the caller kept.
     */
    public static void startPlayback(Context context, long listId) {
        PlaybackState.currentListId = listId;
        if (PlaybackState.shuffleOrder.isEmpty()) {
            PlaybackState.currentIndex = -1;
            PlaybackState.rebuildShuffleOrder();
            PlaybackState.currentIndex = PlaybackState.shuffleOrder.remove(0);
        } else {
            PlaybackState.currentIndex = PlaybackService.nextIndex();
        }
        PlaybackState.currentSongId = PlaybackState.songs.get(PlaybackState.currentIndex).getId();
        // Not paused, so the service starts this song instead of resuming the old one.
        PlaybackState.isPaused = false;
        play(context);
    }

    /**
     * As startPlayback, for the songs of the folder at path (source type 8).
     */
    public static void startFolderPlayback(Context context, long listId, String path) {
        PlaybackState.currentPath = path;
        startPlayback(context, listId);
    }

    private static void send(Context context, String action) {
        context.startService(new Intent(context, PlaybackService.class).setAction(action));
    }
}
