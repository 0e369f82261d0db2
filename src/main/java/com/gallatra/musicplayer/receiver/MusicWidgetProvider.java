/*
 * Draws the home-screen music widget from the shared PlaybackState and wires its buttons to
 * PlaybackService actions. The system calls onUpdate for the widget ids it names, while update
 * lets app code redraw every placed instance of this provider. Both paths build one RemoteViews
 * and push it to all of those widgets.
 */
package com.gallatra.musicplayer.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.gallatra.musicplayer.media.PlaybackState;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.service.PlaybackService;

import vidon.me.cjovv.R;

/**
 * Home-screen widget: the current song's title and artist, with previous, play/pause and next
 * buttons that start PlaybackService's actions.
 */
public class MusicWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every id passed gets the same views, so each placed widget shows the same song and
        // buttons.
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context));
    }

    /** Redraws every placed widget from PlaybackState. */
    public static void update(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Looks up the ids placed for this provider; when none are placed, the array is empty and
        // the call changes nothing.
        manager.updateAppWidget(manager.getAppWidgetIds(
                new ComponentName(context, MusicWidgetProvider.class)), buildViews(context));
    }

    private static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_music);
        // The index is range-checked because it is -1 before anything has been chosen. In that
        // case the title and artist are not set on these new views.
        if (PlaybackState.currentIndex >= 0 && PlaybackState.currentIndex < PlaybackState.songs.size()) {
            Song song = PlaybackState.songs.get(PlaybackState.currentIndex);
            views.setTextViewText(R.id.widget_title, song.getTitle());
            views.setTextViewText(R.id.widget_artist, song.getArtist());
        }
        // The one button shows the action it will perform: when paused, it shows the play icon and
        // sends ACTION_PLAY; otherwise it shows the pause icon and sends ACTION_PAUSE.
        boolean paused = PlaybackState.isPaused;
        views.setImageViewResource(R.id.widget_play_pause,
                paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
        views.setOnClickPendingIntent(R.id.widget_play_pause, actionIntent(context,
                paused ? PlaybackService.ACTION_PLAY : PlaybackService.ACTION_PAUSE));
        views.setOnClickPendingIntent(R.id.widget_next, actionIntent(context, PlaybackService.ACTION_NEXT));
        views.setOnClickPendingIntent(R.id.widget_previous, actionIntent(context, PlaybackService.ACTION_PREVIOUS));
        return views;
    }

    private static PendingIntent actionIntent(Context context, String action) {
        Intent intent = new Intent(context, PlaybackService.class).setAction(action);
        // All four PendingIntents use request code 0, but their intents have different actions, so
        // each button keeps its own intent.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
