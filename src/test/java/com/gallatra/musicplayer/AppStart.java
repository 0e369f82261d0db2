package com.gallatra.musicplayer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app as a phone would on the media folder given as
 * -Dmedia=DIR (without one it writes two short WAV tones and indexes them), prints what the screen
 * lists and writes target/screen-N.png. -Dtaps="a;b" then taps, in turn, the view whose text is a
 * (or whose id is a, written @name, and @name=text types text into it; <nav> is the toolbar's
 * drawer or back button, <back> the Back key, <notification> the app's notification,
 * <notification:N> its button N, <restart> ends the app and starts it again, <pull> pulls the
 * screen's middle down, <screen-off> turns the screen off, <rotate> turns the device), printing the screen after each tap, and what it sent to other apps or
 * toasted. The plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver.reset();
        // The user lets the app draw over others (the lock screen), as the settings screen asks.
        ShadowSettings.setCanDrawOverlays(true);
        String media = System.getProperty("media", "");
        File folder = media.isEmpty()
                ? AppDriver.writeTones(new File("target/start-media/Music"), 30, "Morning tone", "Evening tone")
                : new File(media);
        System.out.println("indexed " + AppDriver.index(folder) + " files of " + folder.getAbsolutePath());
        AppDriver.start(null);
        show(0);
        String taps = System.getProperty("taps", "");
        int step = 0;
        for (String tap : taps.split(";")) {
            if (tap.trim().isEmpty()) continue;
            // @id=text taps that field and types the text into it.
            String typed = tap.startsWith("@") && tap.contains("=") ? tap.substring(tap.indexOf('=') + 1) : null;
            if (typed != null) tap = tap.substring(0, tap.indexOf('='));
            View root = front();
            // @=text types into the window's first text field (a dialog's unnamed one).
            View view = root == null ? null : tap.equals("<nav>") ? AppDriver.navigationButton(root) : tap.equals("@") ? AppDriver.editText(root) : tap.startsWith("@")
                    ? AppDriver.findById(root, root.getResources().getIdentifier(tap.substring(1), "id", root.getContext().getPackageName()))
                    : AppDriver.findByText(root, tap.trim());
            System.out.println("> tap " + tap);
            int sent = AppDriver.outside.size(), toasts = ShadowToast.shownToastCount();
            if (tap.equals("<back>")) AppDriver.back();
            else if (tap.startsWith("<notification")) notification(tap);
            else if (tap.equals("<restart>")) restart();
            else if (tap.equals("<pull>")) AppDriver.pull(root);
            else if (tap.equals("<rotate>")) AppDriver.rotate();
            else if (tap.equals("<screen-off>")) AppDriver.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            else AppDriver.tap(view);
            if (typed != null) {
                System.out.println("> type " + typed);
                ((TextView) view).setText(typed);
            }
            // A user looks before the next tap: the drawer's slide comes to rest.
            if (AppDriver.current() != null) AppDriver.frames(Duration.ofSeconds(1));
            for (Intent intent : AppDriver.outside.subList(Math.min(sent, AppDriver.outside.size()), AppDriver.outside.size())) {
                System.out.println("-> to another app: " + intent.getAction() + " " + intent.getDataString());
            }
            if (ShadowToast.shownToastCount() > toasts) System.out.println("-> toast: " + ShadowToast.getTextOfLatestToast());
            show(++step);
        }
    }

    /** A tap on the notification's body, or on its button N (0 previous, 1 play or pause, 2 next). */
    private static void notification(String tap) throws Exception {
        Notification notification = shadowOf(AppDriver.app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        (tap.contains(":") ? notification.actions[Integer.parseInt(tap.replaceAll("\\D", ""))].actionIntent
                : notification.contentIntent).send();
        AppDriver.settle();
    }

    /** The app's process ends and the launcher starts it again, on the same media and settings. */
    private static void restart() {
        AppDriver.destroy();
        AppDriver.reset();
        AppDriver.start(null);
    }

    /** The window in front: the app's overlay (the lock screen) while it shows, else AppDriver's. */
    private static View front() {
        for (View view : Shadow.<ShadowWindowManagerImpl>extract(AppDriver.app().getSystemService(WindowManager.class)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return view;
        }
        return AppDriver.front();
    }

    private static void show(int step) throws Exception {
        View root = front();
        if (root == null) {
            System.out.println("== no activity: the app is closed");
            return;
        }
        Activity activity = AppDriver.current();
        System.out.println("== " + (activity == null ? "no activity" : activity.getClass().getSimpleName())
                + ": " + AppDriver.texts(root));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen-" + step + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
