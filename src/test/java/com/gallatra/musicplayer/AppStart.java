package com.gallatra.musicplayer;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs the app as a phone would on the media folder given as
 * -Dmedia=DIR (without one it writes two short WAV tones and indexes them), prints what the screen
 * lists and writes target/screen-N.png. -Dtaps="a;b" then taps, in turn, the view whose text is a
 * (or whose id is a, written @name; = is the toolbar's navigation button, which opens the drawer),
 * printing the screen after each tap. The plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        String media = System.getProperty("media", "");
        File folder = media.isEmpty()
                ? AppDriver.writeTones(new File("target/start-media/Music"), "Morning tone", "Evening tone")
                : new File(media);
        System.out.println("indexed " + AppDriver.index(folder) + " files of " + folder.getAbsolutePath());
        AppDriver.start(null);
        show(0);
        String taps = System.getProperty("taps", "");
        int step = 0;
        for (String tap : taps.split(";")) {
            if (tap.trim().isEmpty()) continue;
            View root = screen();
            View view = tap.equals("=") ? AppDriver.navigationButton(root)
                    : tap.startsWith("@")
                    ? root.findViewById(root.getResources().getIdentifier(tap.substring(1), "id", root.getContext().getPackageName()))
                    : AppDriver.findByText(root, tap.trim());
            System.out.println("> tap " + tap);
            AppDriver.tap(view);
            show(++step);
        }
    }

    /** The window in front: a showing dialog, else the current activity. */
    private static View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        Activity activity = AppDriver.current();
        return activity.getWindow().getDecorView();
    }

    private static void show(int step) throws Exception {
        View root = screen();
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
