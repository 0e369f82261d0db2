// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK, not served).
package com.google.android.gms.ads;

/**
 * Callbacks of an ad load: {@link #onAdLoaded()} when an ad has loaded,
 * {@link #onAdFailedToLoad(int)} when none came. Subclasses override what they need; both
 * bodies are empty.
 */
public abstract class AdListener {

    /** An ad has loaded (never called here: ads never fill). */
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
