package com.gallatra.musicplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import vidon.me.cjovv.R;

/**
 * Three bars that rise and fall while the row's song plays, and stand still when it is paused.
 */
public class WaveBar extends View {
    private static final int BARS = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean playing;

    public WaveBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / (BARS * 2f - 1);
        int height = getHeight();
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < BARS; i++) {
            // Each bar follows its own phase of a 600 ms wave; a paused bar keeps a fixed height.
            double level = playing ? 0.6 + 0.4 * Math.sin(now / 600.0 * 2 * Math.PI + i * 2.1)
                    : 0.3 + 0.2 * i;
            float left = i * 2 * barWidth;
            canvas.drawRect(left, (float) (height * (1 - level)), left + barWidth, height, paint);
        }
        if (playing) {
            postInvalidateDelayed(60);
        }
    }
}
