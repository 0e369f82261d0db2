package com.gallatra.musicplayer.media;

import android.content.Context;

/**
 * Keeps the video player's settings: the playback speed, stored under "playback_speed".
 */
public class PlaybackSpeedUtils {

    /** The saved speed, 1.0 (normal) when none was chosen. */
    public static float getPlaybackSpeed(Context context) {
        return PreferenceUtils.getPreferences(context).getFloat(PrefKeys.PLAYBACK_SPEED_KEY, 1.0f);
    }

    public static void savePlaybackSpeed(Context context, float speed) {
        PreferenceUtils.getPreferences(context).edit().putFloat(PrefKeys.PLAYBACK_SPEED_KEY, speed).apply();
    }
}
