// Stand-in for the project's interstitial wrapper (over Google Mobile Ads, not served).
package com.gallatra.musicplayer.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

/**
 * A full-screen ad that never fills: a load tells the listener of the failure, posted to the main
 * looper since callers set the listener after loadAd.
 */
public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** Whether an ad has loaded: never. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows nothing: no ad has loaded. */
    public boolean show() {
        return false;
    }
}
