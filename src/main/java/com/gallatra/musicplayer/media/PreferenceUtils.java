package com.gallatra.musicplayer.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.gallatra.musicplayer.model.Song;

import java.io.File;
import java.util.Locale;

import vidon.me.cjovv.R;

/**
 * Shared helpers: the app's preferences, store and mail intents, sharing, the ringtone, song rows
 * in the MediaStore, and time formatting for the player.
 */
public class PreferenceUtils {

    /** Folder path to its song count, rewritten by MediaLibrary.querySongs. */
    private static final String FOLDER_PREFERENCES = "folder_preferences";

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getFolderPreferences(Context context) {
        return context.getSharedPreferences(FOLDER_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the package's page in the store app, or on the store's web site without one. */
    public static void openStore(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /** The store page of this app, which lists the publisher's other apps. */
    public static void openMoreApps(Context context) {
        openStore(context, context.getPackageName());
    }

    /** Starts another app by its package, or opens its store page when it is not installed. */
    public static void openPackage(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            openStore(context, packageName);
        } else {
            context.startActivity(intent);
        }
    }

    /** A mail to the address with the subject, in the user's mail app. */
    public static void sendFeedback(Context context, String subject, String address) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.showToast(context, address, Toast.LENGTH_LONG);
        }
    }

    /** Sends the audio file to an app the user picks. */
    public static void shareFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, FileUriHelper.getFileUri(context, new File(path)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to)));
    }

    /**
     * Makes the song the default ringtone. Without the write-settings permission (Android 6+) it
     * asks for it first and leaves the ringtone unchanged.
     */
    public static void setAsRingtone(final Context context, Song song) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                    .setTitle(R.string.title_need_permissions)
                    .setMessage(R.string.dialog_need_write_setting_permission_msg)
                    .setPositiveButton(R.string.goto_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                    Uri.parse("package:" + context.getPackageName())));
                        }
                    })
                    .setNegativeButton(R.string.dialog_btn_cancel, null)
                    .show();
            return;
        }
        Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(song.getId()));
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
        ToastUtils.showToast(context, R.string.success, Toast.LENGTH_SHORT);
    }

    /** Deletes the song's MediaStore row (the callers delete the file). */
    public static void removeFromMediaStore(Context context, long songId) {
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(songId)});
    }

    /**
     * Writes a renamed song's title and path into its MediaStore row (the callers rename the file
     * and refuse a taken name). True when the row was updated.
     */
    public static boolean updateSongInMediaStore(Context context, Song song) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, song.getTitle());
        values.put(MediaStore.Audio.Media.DATA, song.getPath());
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, new File(song.getPath()).getName());
        return context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(song.getId())}) > 0;
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Milliseconds as mm:ss, or h:mm:ss from one hour; e.g. 125000 gives "02:05". */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** The position as a whole percent of the duration; e.g. 30000 of 120000 gives 25. */
    public static int getProgressPercentage(long position, long duration) {
        if (duration <= 0) {
            return 0;
        }
        return (int) (position * 100 / duration);
    }

    /** A percent of the duration back to a position in milliseconds. */
    public static int progressToPosition(int percentage, int duration) {
        return (int) ((long) percentage * duration / 100);
    }
}
