package com.gallatra.musicplayer.media;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages as toasts, from a string resource or a text.
 */
public class ToastUtils {

    public static void showToast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
