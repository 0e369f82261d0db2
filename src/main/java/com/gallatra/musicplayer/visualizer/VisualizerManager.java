package com.gallatra.musicplayer.visualizer;

import android.media.audiofx.Visualizer;

/**
 * Holds the one android.media.audiofx.Visualizer on the playing audio session and hands each
 * captured waveform to the attached VisualizerView.
 */
public class VisualizerManager {
    private static VisualizerManager instance;
    private VisualizerView view;
    private Visualizer visualizer;
    private int sessionId;

    public static VisualizerManager getInstance() {
        if (instance == null) {
            instance = new VisualizerManager();
        }
        return instance;
    }

    /** The view that draws the captured waveform; null (a view not yet created) draws nothing. */
    public void attach(VisualizerView view) {
        this.view = view;
    }

    /** Captures the waveform of the audio session; a capture of another session is replaced. */
    void listen(int sessionId) {
        if (visualizer != null && sessionId == this.sessionId) return;
        release();
        try {
            visualizer = new Visualizer(sessionId);
        } catch (RuntimeException e) {
            // The system refuses it, e.g. without the RECORD_AUDIO permission: nothing is drawn.
            return;
        }
        this.sessionId = sessionId;
        visualizer.setCaptureSize(512);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                if (view != null) view.updateWaveform(waveform);
            }

            @Override
            public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        visualizer.setEnabled(true);
    }

    /** Stops the capture when the attached view goes away. */
    void detach(VisualizerView view) {
        if (this.view == view) {
            this.view = null;
            release();
        }
    }

    private void release() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }
}
