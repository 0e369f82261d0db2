// Stand-in for com.bsoft.core.f (an obfuscated class of the maker's ad library, not served),
// called by the video toolbar's gift item.
package com.bsoft.core;

import android.support.v4.app.FragmentManager;

/**
 * The gift item's action: shows the "our apps" dialog.
 */
public class f {

    public static void a(FragmentManager fragmentManager) {
        new OurAppsDialog().show(fragmentManager, "CrsDialogFragment");
    }
}
