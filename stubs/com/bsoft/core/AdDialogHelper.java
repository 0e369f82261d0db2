// Stand-in for com.bsoft.core.AdDialogHelper (the maker's ad library, not served).
package com.bsoft.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

/**
 * The exit, pro and permission dialogs, and a package check.
 */
public class AdDialogHelper {
    private static AdCloseListener exitListener;

    /** Keeps the listener told when the exit ad closes; no exit ad ever shows. */
    public static void setupExitDialog(Activity activity, AdCloseListener listener) {
        exitListener = listener;
    }

    /** Offers the pro version; its button opens the package's store page. The type is unused here. */
    public static void showProDialog(final Activity activity, final String packageName, int type) {
        new AlertDialog.Builder(activity)
                .setMessage("Get the Pro version without ads?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CoreUtils.openAppPage(activity, packageName);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static boolean isAppInstalled(String packageName, Activity activity) {
        return AppUtils.isPackageInstalled(packageName, activity);
    }

    /**
     * Tells that permissions are needed. Its settings button opens the app's details settings for
     * a result with the request code; its other button is the given listener.
     */
    public static void showPermissionDialog(final Activity activity, final int requestCode,
                                            DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage("The app needs these permissions to work. Grant them in Settings.")
                .setCancelable(false)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, listener)
                .show();
    }
}
