/*
 * A loading indicator that draws a 270-degree arc turning once a second. startLoading sets the
 * flag and requests a draw. Each onDraw then draws a frame and schedules the next one. stopLoading
 * clears the flag, so the next onDraw returns without drawing or scheduling, which ends the loop.
 */
package com.gallatra.musicplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import vidon.me.cjovv.R;

/**
 * A spinning arc shown while something loads: startLoading shows and turns it, stopLoading
 * clears it.
 */
public class AVLoadingIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean loading;

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        paint.setStyle(Paint.Style.STROKE);
        // 4 dp converted to pixels; for example, 12 px at a density of 3.
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void startLoading() {
        loading = true;
        invalidate();
    }

    public void stopLoading() {
        loading = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!loading) {
            return;
        }
        float inset = paint.getStrokeWidth();
        // The stroke is inset by its own width so that its edges stay inside the view.
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // One turn a second.
        float angle = SystemClock.uptimeMillis() % 1000 * 360f / 1000;
        // The angle comes from the uptime; for example, 1250 ms gives 250 % 1000 → 250 × 360 /
        // 1000 = 90 degrees, so the arc starts at 90 and sweeps 270 degrees.
        canvas.drawArc(bounds, angle, 270, false, paint);
        // Asks for the next frame in about 16 ms, so the arc keeps turning while loading is set.
        postInvalidateDelayed(16);
    }
}
