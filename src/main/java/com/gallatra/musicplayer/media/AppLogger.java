/*
 * Static info and debug logging entry points, each with a variant that takes its own tag, so
 * callers can keep their log calls in place while nothing is written.
 */
package com.gallatra.musicplayer.media;

public final class AppLogger {
    private static final String TAG = "MusicApp";
    private static final boolean DEBUG = false;

    // Logging is disabled: all methods below are no-ops.
    public static void logInfo(String msg) {
    }

    public static void logInfoWithTag(String tag, String msg) {
    }

    public static void logDebug(String msg) {
    }

    public static void logDebugWithTag(String tag, String msg) {
    }

}
