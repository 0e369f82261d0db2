// Stand-in for com.bsoft.core.FullAdLoader (the maker's ad library, not served).
package com.bsoft.core;

import android.content.Context;

/**
 * A full-screen ad that never fills, so {@link #showAd()} shows nothing.
 */
public class FullAdLoader {

    public static FullAdLoader with(Context context) {
        return new FullAdLoader();
    }

    public FullAdLoader setAdUnitId(String adUnitId) {
        return this;
    }

    public FullAdLoader setAutoShow(boolean autoShow) {
        return this;
    }

    public void load() {
    }

    /** Shows the ad if one has loaded and answers whether it did: never. */
    public boolean showAd() {
        return false;
    }
}
