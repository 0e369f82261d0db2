// Stand-in for the project's full-screen ad wrapper (Facebook interstitial, not served).
package com.gallatra.musicplayer.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad that never fills: a load tells the listener of the failure, posted to the main
 * looper, and {@link #showIfReady()} shows nothing.
 */
public class FullScreenAd {
    private final LoadListener listener;

    private FullScreenAd(LoadListener listener) {
        this.listener = listener;
    }

    public interface LoadListener {
        void onAdLoaded();

        void onAdFailed();
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailed();
                }
            }
        });
    }

    /** Shows the ad if one has loaded and answers whether it did: never. */
    public boolean showIfReady() {
        return false;
    }

    public void destroy() {
    }

    public static class Builder {
        private LoadListener listener;

        public Builder(Context context) {
        }

        public Builder setPlacementId(String placementId) {
            return this;
        }

        public Builder setListener(LoadListener listener) {
            this.listener = listener;
            return this;
        }

        public FullScreenAd build() {
            return new FullScreenAd(listener);
        }
    }
}
