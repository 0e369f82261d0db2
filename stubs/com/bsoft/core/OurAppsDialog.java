// Stand-in for com.bsoft.core.OurAppsDialog (the maker's ad library, not served).
package com.bsoft.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * The "our apps" dialog. The maker's app list is not available here, so it shows a message.
 */
public class OurAppsDialog extends DialogFragment {

    /** Prepares the app list; there is none to fetch here. */
    public static void init(Context context) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle("Our apps")
                .setMessage("No other apps to show.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
