/*
 * Builds the media-style notification for the song at PlaybackState.currentIndex and, along the
 * way, pushes that song's metadata and the play or pause state to the media session. Every
 * PendingIntent takes the next value of a static request code counter, so the intents stay
 * distinct. The counter is loaded from preferences at the start of each build and saved at the
 * end, so it keeps advancing across builds and process restarts. Callers must ensure the song list
 * holds an entry at currentIndex.
 */
package com.gallatra.musicplayer.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.service.PlaybackService;

import vidon.me.cjovv.R;

public class NotificationHelper {

    /**
     * Each build uses five request codes (content, previous, play or pause, next, stop), so a
     * stored 10 becomes 15.
     */
    private static int requestCode = 10;

    public static Notification buildNotification(Context context, MediaSessionCompat mediaSession) {
        int sessionState;
        // The counter is reloaded here, before any intent is built, so codes continue from the
        // last saved value.
        requestCode = PreferenceUtils.getPreferences(context).getInt(PrefKeys.REQ_CODE_KEY, 10);
        sessionState = PlaybackState.isPaused ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING;
        // Throws if currentIndex is -1 or past the end of the list.
        Song song = PlaybackState.songs.get(PlaybackState.currentIndex);
        String title = song.getTitle();
        if (TextUtils.isEmpty(title)) {
            title = "Song Unknown";
        }
        Bitmap albumArt = null;
        // Loads the album art synchronously, blocking the calling thread; on failure it falls back
        // to the bundled default artwork.
        albumArt = ImageLoader.getInstance().loadImageSync(MediaLibrary.getAlbumArtUri(song.getAlbumId()).toString());
        if (albumArt == null) {
            albumArt = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_art);
        }
        String artist = song.getArtist();
        if (TextUtils.isEmpty(artist)) {
            artist = "Unknown";
        }
        if (albumArt != null) {
            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                    .build());
        } else {
            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                    .build());
        }
        // The position is reported as unknown at normal speed, and the listed transport actions
        // are advertised to session controllers.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(sessionState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
                .setActions(PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .build());
        Intent intentAction = new Intent(context, MainActivity.class);
        intentAction.setAction("action_expanded_panel");
        // Because each call gets a distinct request code, FLAG_UPDATE_CURRENT only refreshes the
        // extras of this intent and never merges it with another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode++, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, "music_channel");
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        // The notification text uses the song's own title and artist, not the fallbacks given to
        // the session metadata.
        builder.setContentTitle(song.getTitle())
                .setContentText(song.getArtist())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.ic_previous_white, "", buildActionIntent(context, "action_previous"));
        builder.setLargeIcon(albumArt);
        // While paused, the middle action resumes playback; while playing, it pauses.
        if (PlaybackState.isPaused) {
            builder.addAction(R.drawable.ic_play_arrow, "", buildActionIntent(context, "action_play"));
        } else {
            builder.addAction(R.drawable.ic_pause_white, "", buildActionIntent(context, "action_pause"));
        }
        // The actions are indexed 0 for previous, 1 for play or pause and 2 for next; the compact
        // view below shows indexes 1 and 2.
        builder.addAction(R.drawable.ic_next_white, "", buildActionIntent(context, "action_next"))
                .setShowWhen(false);
        // The cancel button shows only before Lollipop; later, dismissing the notification closes.
        PendingIntent stopIntent = buildActionIntent(context, "action_stop");
        // Swiping the notification away sends action_stop to PlaybackService.
        builder.setDeleteIntent(stopIntent);
        builder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(1, 2)
                .setShowCancelButton(true)
                .setCancelButtonIntent(stopIntent));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_song_notifcation);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }


        // Saved after every intent is built, so the next build starts after the last code used
        // here.
        PreferenceUtils.getPreferences(context).edit().putInt(PrefKeys.REQ_CODE_KEY, requestCode).apply();

        return builder.build();
    }

    /**
     * Creates a PlaybackService intent carrying the given action; each call consumes one request
     * code.
     */
    private static PendingIntent buildActionIntent(Context context, String action) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(action);
        return PendingIntent.getService(context, requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


}
