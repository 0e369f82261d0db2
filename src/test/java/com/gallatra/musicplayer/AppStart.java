package com.gallatra.musicplayer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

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
 * <notification:N> its button N, <restart> ends the app and starts it again), printing the screen after each tap, and what it sent to other apps or
 * toasted. The plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver.reset();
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
            View root = AppDriver.front();
            View view = tap.equals("<nav>") ? AppDriver.navigationButton(root) : tap.startsWith("@")
                    ? root.findViewById(root.getResources().getIdentifier(tap.substring(1), "id", root.getContext().getPackageName()))
                    : AppDriver.findByText(root, tap.trim());
            System.out.println("> tap " + tap);
            int sent = AppDriver.outside.size(), toasts = ShadowToast.shownToastCount();
            if (tap.equals("<back>")) AppDriver.back();
            else if (tap.startsWith("<notification")) notification(tap);
            else if (tap.equals("<restart>")) restart();
            else AppDriver.tap(view);
            if (typed != null) {
                System.out.println("> type " + typed);
                ((TextView) view).setText(typed);
            }
            // A user looks before the next tap: the drawer's slide comes to rest.
            AppDriver.frames(Duration.ofSeconds(1));
            for (Intent intent : AppDriver.outside.subList(sent, AppDriver.outside.size())) {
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

    private static void show(int step) throws Exception {
        View root = AppDriver.front();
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
