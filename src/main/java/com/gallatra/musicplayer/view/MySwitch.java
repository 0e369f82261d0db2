package com.gallatra.musicplayer.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * The app's on/off switch, as layouts name it.
 */
public class MySwitch extends SwitchCompat {
    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
