// Stand-in for com.bsoft.core.NativeAdBuilder (the maker's ad library, not served).
package com.bsoft.core;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * The exit dialog (its native ad never fills): its exit button tells the listener.
 */
public class NativeAdBuilder {
    private final Context context;
    private final ExitListener listener;

    private NativeAdBuilder(Context context, ExitListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public interface ExitListener {
        void onExit();
    }

    public void showExitDialog() {
        new AlertDialog.Builder(context)
                .setMessage("Exit the app?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onExit();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static class Builder {
        private final Context context;
        private ExitListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAdUnitId(String adUnitId) {
            return this;
        }

        public Builder setAdsEnabled(boolean enabled) {
            return this;
        }

        public Builder setListener(ExitListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeAdBuilder build() {
            return new NativeAdBuilder(context, listener);
        }
    }
}
