// Stand-in for com.bsoft.core.AppUtils (the maker's ad library, not served).
package com.bsoft.core;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Package checks.
 */
public class AppUtils {

    /** Whether the package is installed, as the PackageManager knows it. */
    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
