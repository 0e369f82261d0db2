/*
 * Turns a file into a URI that can be handed to other apps, choosing the scheme by Android
 * version.
 */
package com.gallatra.musicplayer.media;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUriHelper {
    public static Uri getFileUri(Context context, File file) {
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(context, "com.recorder.music.bstech.videoplayer", file);
        } else {
            fileUri = Uri.fromFile(file);
        }
        return fileUri;
    }

}
