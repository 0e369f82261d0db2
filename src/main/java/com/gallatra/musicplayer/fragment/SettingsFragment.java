/*
 * Shows the app's settings screen and keeps each row's summary in step with SharedPreferences.
 * onCreate loads the preferences and the song-count choices; onViewCreated wires the toolbar and
 * rows, fills the language and song-history summaries, and syncs the lock-screen switch. All row
 * taps go through one onClick switch. The language and song-count rows open single-choice dialogs
 * that write the chosen value straight to preferences, while the lock-screen row may first send
 * the user to the overlay-permission screen, with onActivityResult finishing the toggle. A banner
 * ad is built only when a fixed package is not installed, and it is destroyed in onDestroy.
 */
package com.gallatra.musicplayer.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bsoft.core.AppUtils;
import com.gallatra.musicplayer.media.BannerAd;
import com.gallatra.musicplayer.media.DialogHelper;
import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.media.ToastUtils;
import com.gallatra.musicplayer.service.LockService;

import java.util.Locale;

import vidon.me.cjovv.R;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * This request code ties the overlay-permission screen's return to onActivityResult; any other
     * code is passed to the superclass.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 1234;
    private BannerAd bannerAd;
    private TextView languageSummary;
    private TextView songCountSummary;
    private SharedPreferences preferences;
    private SwitchCompat lockScreenSwitch;
    /**
     * These are the choices for the song-history dialog, loaded once in onCreate. Each must parse
     * as an int, because the chosen text is stored with Integer.parseInt.
     */
    private String[] songCountEntries;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceUtils.getPreferences(getActivity());
        songCountEntries = getResources().getStringArray(R.array.entries_num_of_songs);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        setupViews(view);
        // The summaries are filled after setupViews has bound the TextViews they write to.
        updateLanguageSummary();
        updateSongHistorySummary();
        setupLockScreenSwitch(view);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_setting);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void setupViews(View view) {
        languageSummary = view.findViewById(R.id.language_summary);
        songCountSummary = view.findViewById(R.id.num_of_song);
        view.findViewById(R.id.language).setOnClickListener(this);
        view.findViewById(R.id.num_of_song_history).setOnClickListener(this);
        view.findViewById(R.id.feedback).setOnClickListener(this);
        view.findViewById(R.id.about).setOnClickListener(this);
        view.findViewById(R.id.enable_lock_screen).setOnClickListener(this);

        // Hide the purchase option when the pro app is already installed
        if (AppUtils.isPackageInstalled("com.recorder.music.bstech.videoplayer.pro", requireContext())) {
            view.findViewById(R.id.buy_pro).setVisibility(View.GONE);
            view.findViewById(R.id.divider_buy_pro).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.buy_pro).setOnClickListener(this);
            FrameLayout adContainer = view.findViewById(R.id.admob_banner);
            // The ad is built only in this branch, so bannerAd stays null when the package is
            // installed and onDestroy has to check for that.
            bannerAd = new BannerAd.Builder(requireContext(), adContainer)
                    .setPlacementId(getString(R.string.facebook_banner_ad_id))
                    .setAdmobUnitId(getString(R.string.smart_banner_ad_id))
                    .build();
            bannerAd.load();
        }
    }

    private void updateLanguageSummary() {
        try {
            // With no stored code, this falls back to the device language. The name is rendered in
            // the default locale; for example, code "de" under an English default shows "German".
            String languageCode = preferences.getString("pref_language", null);
            if (languageCode == null) {
                languageCode = Locale.getDefault().getLanguage();
            }
            Locale locale = new Locale(languageCode);
            languageSummary.setText(locale.getDisplayLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateSongHistorySummary() {
        // 50 is the value shown when nothing has been chosen yet.
        int count = preferences.getInt("pref_num_of_song_history", 50);
        songCountSummary.setText(String.valueOf(count));
    }

    private void setupLockScreenSwitch(View view) {
        // When pref_cancel_enable_lock_screen is set, it overrides the stored choice: the feature
        // is written off before the switch reads it, so the switch then starts unchecked.
        if (preferences.getBoolean("pref_cancel_enable_lock_screen", false)) {
            preferences.edit().putBoolean("pref_enable_lock_screen", false).apply();
        }
        lockScreenSwitch = view.findViewById(R.id.switch_enable_lock_screen);
        lockScreenSwitch.setChecked(preferences.getBoolean("pref_enable_lock_screen", false));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about:
                try {
                    // Shows the installed versionName after the about text. If the package lookup
                    // fails, only the stack trace is printed and no dialog appears.
                    String aboutMessage = getString(R.string.msg_about) + ": " +
                            requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName;
                    DialogHelper.showConfirmDialog(getActivity(), getString(R.string.menu_about), aboutMessage, null);
                    break;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    break;
                }
            case R.id.buy_pro:
                PreferenceUtils.openStore(requireContext(), "com.recorder.music.bstech.videoplayer.pro");
                break;
            case R.id.enable_lock_screen:
                // The same cancel flag blocks every toggle of this row and shows a message
                // instead.
                if (preferences.getBoolean("pref_cancel_enable_lock_screen", false)) {
                    ToastUtils.showToast(getContext(), getString(R.string.msg_cannot_enable_lock_screen), Toast.LENGTH_SHORT);
                    break;
                }
                // The negation is the state the switch would move to.
                boolean toggled = !lockScreenSwitch.isChecked();
                // Turning the feature off, running below M, or already holding overlay permission
                // each applies the change at once. Only enabling on M or later without the
                // permission falls through.
                if (!toggled || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getActivity())) {
                    lockScreenSwitch.setChecked(toggled);
                    preferences.edit().putBoolean("pref_enable_lock_screen", toggled).apply();
                    if (toggled) {
                        // Starting or stopping LockService follows the value just saved.
                        requireActivity().startService(new Intent(getActivity(), LockService.class));
                        return;
                    } else {
                        requireActivity().stopService(new Intent(getActivity(), LockService.class));
                        return;
                    }
                }
                // Enabling needs the draw-over-other-apps permission first
                startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + requireActivity().getPackageName())), REQUEST_OVERLAY_PERMISSION);
                // The switch is left unchanged here; onActivityResult flips it only if the
                // permission comes back granted.
                break;
            case R.id.feedback:
                PreferenceUtils.sendFeedback(requireActivity(), getString(R.string.app_name), "support@app.example");
                break;
            case R.id.language:
                showLanguageDialog();
                break;
            case R.id.num_of_song_history:
                showSongCountDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The overlay screen is only launched on M or later, so the version check here always
        // passes on this path.
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(getActivity())) {
                    // The switch still shows the old state, so negating it gives the state the tap
                    // asked for.
                    boolean toggled = !lockScreenSwitch.isChecked();
                    lockScreenSwitch.setChecked(toggled);
                    preferences.edit().putBoolean("pref_enable_lock_screen", toggled).apply();
                    if (toggled) {
                        requireActivity().startService(new Intent(getActivity(), LockService.class));
                        return;
                    } else {
                        requireActivity().stopService(new Intent(getActivity(), LockService.class));
                        return;
                    }
                }
                // If the permission was denied, a toast is shown and nothing is saved.
                Toast.makeText(getActivity(), getResources().getString(R.string.draw_other_app_permission_denied), Toast.LENGTH_SHORT).show();
                return;
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showSongCountDialog() {
        // The current choice is found by matching the summary text against the entries. If nothing
        // matches, the first entry stays preselected.
        String currentValue = songCountSummary.getText().toString();
        int selectedIndex = 0;
        for (int i = 0; i < songCountEntries.length; i++) {
            if (songCountEntries[i].equalsIgnoreCase(currentValue)) {
                selectedIndex = i;
                break;
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setSingleChoiceItems(R.array.entries_num_of_songs, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        songCountSummary.setText(songCountEntries[which]);
                        // The summary and the preference are both updated, so reopening the dialog
                        // preselects this choice.
                        preferences.edit().putInt("pref_num_of_song_history", Integer.parseInt(songCountEntries[which])).apply();
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        // getWindow can return null, so the animation is set only when a window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    private void showLanguageDialog() {
        try {
            String languageCode = preferences.getString("pref_language", null);
            if (languageCode == null) {
                languageCode = Locale.getDefault().getLanguage();
            }
            // The array holds language codes, and each name is rendered in the default locale.
            // With no break in the loop, the last matching code wins; if none matches, the first
            // entry is preselected.
            String[] codes = getResources().getStringArray(R.array.entries_list_language);
            String[] displayNames = new String[codes.length];
            int selectedIndex = 0;
            for (int i = 0; i < codes.length; i++) {
                displayNames[i] = new Locale(codes[i]).getDisplayLanguage();
                if (languageCode.equalsIgnoreCase(codes[i])) {
                    selectedIndex = i;
                }
            }

            AlertDialog dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                    .setSingleChoiceItems(displayNames, selectedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Only the preference and the summary change here; nothing in this
                            // class applies the new language.
                            preferences.edit().putString("pref_language", codes[which]).apply();
                            languageSummary.setText(displayNames[which]);
                            ToastUtils.showToast(getActivity(), R.string.restart_to_apply_change, Toast.LENGTH_SHORT);
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.dialog_btn_cancel, null)
                    .create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            }
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // bannerAd is null when the ad branch was skipped.
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        super.onDestroy();
    }
}
