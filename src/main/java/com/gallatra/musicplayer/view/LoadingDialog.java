package com.gallatra.musicplayer.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Builds the spinner dialog shown while a song is prepared.
 */
public class LoadingDialog {
    /**
     * Returns the dialog unshown; the user can't cancel it, the caller dismisses it.
     */
    public static ProgressDialog create(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        return dialog;
    }
}
