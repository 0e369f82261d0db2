// Stand-in for the project's banner wrapper (Facebook / AdMob banners, not served).
package com.gallatra.musicplayer.media;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A banner that never fills: its container stays empty.
 */
public class BannerAd {

    public void load() {
    }

    public void destroy() {
    }

    public static class Builder {

        public Builder(Context context, ViewGroup container) {
        }

        public Builder setPlacementId(String placementId) {
            return this;
        }

        public Builder setAdmobUnitId(String unitId) {
            return this;
        }

        public BannerAd build() {
            return new BannerAd();
        }
    }
}
