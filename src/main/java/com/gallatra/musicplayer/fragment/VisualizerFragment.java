/*
 * Shows a full-screen audio visualizer and a banner ad; once the layout exists, the visualizer
 * view is registered with the shared VisualizerManager and started.
 */
package com.gallatra.musicplayer.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.gallatra.musicplayer.visualizer.VisualizerManager;
import com.gallatra.musicplayer.visualizer.VisualizerView;

import vidon.me.cjovv.R;

/**
 * Fragment to visualize audio playback.
 */

public class VisualizerFragment extends Fragment {
    private VisualizerView visualizer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visuslizer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        visualizer = view.findViewById(R.id.visualizer_full_view);
        attachVisualizer();
        loadAdBanner(view);
    }


    /**
     * Public so it can be called again after the view exists; before onViewCreated the field is
     * null, so attach receives null and start is skipped.
     */
    public void attachVisualizer() {
        VisualizerManager.getInstance().attach(visualizer);
        if (visualizer != null) visualizer.start();
    }

    private void loadAdBanner(View view) {
        AdView adView = view.findViewById(R.id.adView);
        // Requests an ad with a default AdRequest; the ad loads asynchronously into the view.
        adView.loadAd(new AdRequest.Builder().build());
    }
}
