// Stand-in for com.bsoft.core.AdUtils (the maker's ad library, not served).
package com.bsoft.core;

import android.app.Activity;

/**
 * Ad state: nothing is bought and no ad ever fills.
 */
public class AdUtils {

    /** Whether ads were removed by a purchase: never, nothing is bought. */
    public static boolean isAdFree() {
        return false;
    }

    /** Shows the exit ad and answers whether it did: never, no ad fills. */
    public static boolean showExitAd(Activity activity) {
        return false;
    }
}
