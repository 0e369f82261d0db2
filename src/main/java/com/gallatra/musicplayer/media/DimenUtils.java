/*
 * Converts between dp, sp and pixels using a context's display metrics or the system's, and reads
 * the screen width from an activity's default display.
 */
package com.gallatra.musicplayer.media;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DimenUtils
{
    private DimenUtils()
    {
    }

    public static int dpToPx(Context context, int dp)
    {
        // Rounds to the nearest pixel: with a factor of 1.5, 5 dp gives 7.5, which becomes 8 px.
        return Math.round(dp * getDensity(context));
    }

    public static int pxToDp(Context context, int px)
    {
        return Math.round(px / getDensity(context));
    }

    public static int spToPx(Context context, float sp)
    {
        // The cast truncates toward zero instead of rounding, so 7.9 px becomes 7.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                sp,
                context.getResources().getDisplayMetrics());
    }

    private static float getDensity(Context context)
    {
        // The factor is the horizontal physical dpi divided by 160, so 320 xdpi gives 2.0, and 10
        // dp maps to 20 px.
        return context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
    }
    public static int toPixels(int unit, float value) {
        // Uses the system display metrics, so no Context is needed; the unit is a TypedValue
        // COMPLEX_UNIT constant.
        return (int) TypedValue.applyDimension(unit, value, Resources.getSystem().getDisplayMetrics());
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

}
