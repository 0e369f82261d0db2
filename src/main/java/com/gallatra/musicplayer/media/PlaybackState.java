/*
 * Holds process-wide playback state in public static fields: the current song list, the current
 * song and list identifiers, and the pause, stop, shuffle and repeat flags. shuffleOrder is
 * derived from songs, currentIndex and shuffleEnabled, and it stays stale until
 * rebuildShuffleOrder runs after any of them changes.
 */
package com.gallatra.musicplayer.media;

import com.gallatra.musicplayer.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaybackState {
    public static boolean isBusy = false;
    public static List<Song> songs = new ArrayList<>();
    /**
     * Holds indexes into songs, not song ids.
     */
    public static List<Integer> shuffleOrder = new ArrayList<>();
    public static long currentListId = -1;
    public static long currentSongId = -1;
    /**
     * -1 means no current song; any other value indexes into songs.
     */
    public static int currentIndex = -1;
    public static int sourceType = 0;
    public static String currentPath = null;
    public static boolean isStopped = false;
    public static boolean isPaused = true;
    public static boolean shuffleEnabled = false;
    public static boolean isRepeatOne = false;
    public static boolean isRepeatAll = false;
    public static boolean isFavoriteList = false;

    /**
     * Example: with 4 songs and currentIndex 2, the list becomes a random order of 0, 1 and 3,
     * leaving out the playing song; with shuffle off, the list is emptied.
     */
    public static void rebuildShuffleOrder() {
        if (shuffleEnabled) {
            shuffleOrder.clear();
            for (int i = 0; i < songs.size(); i++) shuffleOrder.add(i);
            Collections.shuffle(shuffleOrder);
            // Removes the current index by value, not by position
            if (currentIndex != -1) shuffleOrder.remove((Integer) currentIndex);
        } else {
            shuffleOrder.clear();
        }
    }


}
