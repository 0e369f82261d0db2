// Stand-in for com.bsoft.core.NativeAd (the maker's ad library, not served).
package com.bsoft.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;

/**
 * A native ad that never fills: a load tells the listener of the failure, posted to the main
 * looper since callers set the listener after building. The container stays empty.
 */
public class NativeAd {
    private Listener listener;

    public interface Listener {
        void onAdLoaded();

        void onAdFailed(int error);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailed(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setContainer(ViewGroup container) {
            return this;
        }

        public Builder setLayout(int layoutId) {
            return this;
        }

        public Builder setUnitId(String unitId) {
            return this;
        }

        public NativeAd build() {
            return new NativeAd();
        }
    }
}
