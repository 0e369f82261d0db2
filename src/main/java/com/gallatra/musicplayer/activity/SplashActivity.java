/*
 * Shows a loading screen while the saved UI language is applied, storage and phone permissions are
 * requested through Dexter, and a background PreloadTask restores the last playback. Navigation to
 * MainActivity waits for two flags: adLoaded, set when the interstitial loads, fails or is
 * skipped, and readyToNavigate, set 200 ms after the preload finishes. Whichever flag is set last
 * calls navigateToMain. The expand-panel action on the incoming intent is passed on to
 * MainActivity.
 */
package com.gallatra.musicplayer.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.bsoft.core.AdDialogHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.gallatra.musicplayer.media.InterstitialAd;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.gallatra.musicplayer.media.MediaLibrary;
import com.gallatra.musicplayer.media.PlaybackState;
import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.service.PlaybackService;
import com.gallatra.musicplayer.view.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import vidon.me.cjovv.R;

public class SplashActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUEST_CODE = 1111;
    private InterstitialAd interstitialAd;
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * True once no ad needs waiting for; set at once when no ad is requested.
     */
    private boolean adLoaded = false;
    /**
     * Set by markReadyToNavigate after the preload; onAdLoaded and onAdFailedToLoad navigate only
     * when it is already true.
     */
    private boolean readyToNavigate = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Defaults to the device language; the lower-cased code becomes both the default Locale
        // and this resource configuration, so screens created later use it.
        String language = PreferenceUtils.getPreferences(this).getString("pref_language", Locale.getDefault().getLanguage());
        Locale locale = new Locale(language.toLowerCase());
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        loadingIndicator = findViewById(R.id.loading_indicator_view);

        // An ad is requested only when online and not on the first launch: the first online launch
        // clears pref_first_launch and skips it, the next online launch loads one, and offline
        // launches never wait for an ad.
        if (PreferenceUtils.isOnline(this)) {
            SharedPreferences preferences = PreferenceUtils.getPreferences(this);
            if (preferences.getBoolean("pref_first_launch", true)) {
                preferences.edit().putBoolean("pref_first_launch", false).apply();
                adLoaded = true;
            } else {
                loadAd();
            }
        } else {
            adLoaded = true;
        }

        requestPermissions();
    }

    private void loadAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.full_ad_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        // Loading and failing both set adLoaded, so a failed ad never blocks navigation.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adLoaded = true;
                if (readyToNavigate) {
                    navigateToMain();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adLoaded = true;
                if (readyToNavigate) {
                    navigateToMain();
                }
            }
        });
    }

    /**
     * Request multiple permission in a row.
     * Returned report has a permission name with its authorization status.
     * Requesting for more than one dangerous permission at a time will present only one permissions group dialog at a time.
     */
    private void requestPermissions() {
        // Once all three are granted, the preload starts. If READ_PHONE_STATE is the only denial,
        // it starts anyway. Any other denial shows the permission dialog, whose button finishes
        // the activity.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    new PreloadTask(SplashActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    List<PermissionDeniedResponse> list = report.getDeniedPermissionResponses();
                    if (list.size() > 0) {
                        if (list.size() == 1 && list.get(0).getPermissionName().equals(Manifest.permission.READ_PHONE_STATE)) {
                            new PreloadTask(SplashActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else AdDialogHelper.showPermissionDialog(SplashActivity.this, PERMISSION_REQUEST_CODE,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        finish();
                                    }
                                });
                    }
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                // Continues the request without showing a rationale of its own.
                permissionToken.continuePermissionRequest();
            }
        }).check();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PERMISSION_REQUEST_CODE is the code passed to showPermissionDialog, so coming back from
        // that flow runs the permission check again.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            requestPermissions();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The indicator animates only while the screen is visible, from onResume until onStop.
        loadingIndicator.startLoading();
    }

    @Override
    protected void onStop() {
        loadingIndicator.stopLoading();
        super.onStop();
    }

    /**
     * Static and holding the activity weakly, so the background work doesn't keep a finished
     * splash alive.
     */
    private static class PreloadTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<SplashActivity> activityRef;

        PreloadTask(SplashActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Because of the short-circuit, restoreLastPlayback is called only when no songs are
            // loaded and the activity still exists; otherwise the result is false and no player is
            // started.
            return PlaybackState.songs.isEmpty()
                    && activityRef.get() != null
                    && MediaLibrary.restoreLastPlayback(activityRef.get());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Start playback service if playback state is restored.
            if (activityRef.get() != null) {
                if (result) {
                    // The service is started with action_init_player only when a playback was
                    // restored.
                    Intent intent = new Intent(activityRef.get(), PlaybackService.class);
                    intent.setAction("action_init_player");
                    activityRef.get().startService(intent);
                }
                // Created in onPostExecute on the main thread, so the delayed call also runs
                // there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Start MainActivity
                        if (activityRef.get() != null) {
                            activityRef.get().markReadyToNavigate();
                        }
                    }
                }, 200);
            }
        }

    }

    private void markReadyToNavigate() {
        readyToNavigate = true;
        if (adLoaded) {
            navigateToMain();
        }
    }

    /**
     * MainActivity starts first, then a loaded interstitial is shown and the splash finishes, so
     * back never returns to it.
     */
    private void navigateToMain() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        if (getIntent() != null && MainActivity.ACTION_EXPANDED_PANEL.equals(getIntent().getAction())) {
            intent.setAction(MainActivity.ACTION_EXPANDED_PANEL);
        }
        startActivity(intent);
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        finish();
    }
}
