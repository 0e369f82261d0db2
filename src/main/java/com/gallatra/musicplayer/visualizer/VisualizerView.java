package com.gallatra.musicplayer.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.gallatra.musicplayer.activity.MainActivity;

/**
 * Draws the waveform of the playing audio as a line across the view, from the captures
 * VisualizerManager delivers for the audio session of MainActivity's playback service.
 */
public class VisualizerView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte[] waveform;
    private float[] points;
    /**
     * The service binds after this page shows, and a new player may bring a new session, so the
     * session is looked up again each second.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            start();
        }
    };

    public VisualizerView(Context context) {
        this(context, null);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** Starts drawing the session of the host MainActivity's playback service (0: none yet). */
    public void start() {
        removeCallbacks(poll);
        int sessionId = getContext() instanceof MainActivity ? ((MainActivity) getContext()).getAudioSessionId() : 0;
        if (sessionId != 0) {
            VisualizerManager.getInstance().listen(sessionId);
        }
        postDelayed(poll, 1000);
    }

    void updateWaveform(byte[] bytes) {
        waveform = bytes;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(poll);
        VisualizerManager.getInstance().detach(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (waveform == null || waveform.length < 2) return;
        if (points == null || points.length != (waveform.length - 1) * 4) {
            points = new float[(waveform.length - 1) * 4];
        }
        float width = getWidth(), middle = getHeight() / 2f;
        // Samples are unsigned 8-bit, 128 being silence.
        for (int i = 0; i < waveform.length - 1; i++) {
            points[i * 4] = width * i / (waveform.length - 1);
            points[i * 4 + 1] = middle + ((waveform[i] & 0xFF) - 128) * middle / 128;
            points[i * 4 + 2] = width * (i + 1) / (waveform.length - 1);
            points[i * 4 + 3] = middle + ((waveform[i + 1] & 0xFF) - 128) * middle / 128;
        }
        canvas.drawLines(points, paint);
    }
}
