/*
 * Runs once per process start, before any activity or service is created, so everything set up
 * here is ready for all of them.
 */
package com.gallatra.musicplayer;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import vidon.me.cjovv.R;

/**
 * The application: initialises Universal Image Loader before its first use and creates the
 * "music_channel" notification channel that NotificationHelper posts to.
 */
public class MusicApplication extends Application {

    @Override
    public void onCreate() {
        // The framework's own setup must run before this class does its own.
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Notification channels exist only from Android 8.0 (API 26). Older devices post without a
        // channel, and this guard keeps the channel classes from being touched there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance lets notifications on this channel appear without sound. Re-creating
            // a channel whose id is already registered keeps the user's settings and only updates
            // its name.
            NotificationChannel channel = new NotificationChannel("music_channel",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // getSystemService can return null, and then no channel is created.
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }
}
