/*
 * Walks the app from its launcher start through at most three screens, saving each one's
 * screenshot and printing its visible text and the next started activity. MainActivity is first
 * settled until its start-up ends, and then every screen is idled for two seconds before capture.
 * A showing alert is drawn dimmed and centred over the screen, and its text is appended. The next
 * screen is built from the intent the current one started, so extras carry over; the walk stops
 * when none was started.
 */
package org.telmerel.verify.id;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: opens the app as its launcher does, under Robolectric, grants the permissions it asks
 * for, and for each screen it reaches saves target/screens/N-Activity.png and prints its text and the next activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = AppHost.startGranting().get();
        // Stops after three screens or as soon as a screen starts nothing.
        for (int screen = 1; activity != null && screen <= 3; screen++) {
            if (activity instanceof MainActivity) {
                AppHost.settle(activity);
            }
            // Two seconds of looper time let delayed starts and timed changes run before capture.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            AlertDialog alert = AppHost.alert(activity);
            View window = activity.getWindow().getDecorView();
            // The bitmap matches the decor view's size, so drawing the window fills it exactly.
            Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shot);
            window.draw(canvas);
            String text = AppHost.text(window);
            if (alert != null) {
                View dialog = alert.getWindow().getDecorView();
                // An alpha-120 black wash dims the screen, then the dialog is centred: a 1080x1920
                // shot with a 900x600 dialog translates by ((1080 - 900) / 2, (1920 - 600) / 2) =
                // (90, 660).
                canvas.drawColor(Color.argb(120, 0, 0, 0));
                canvas.translate((shot.getWidth() - dialog.getWidth()) / 2f, (shot.getHeight() - dialog.getHeight()) / 2f);
                dialog.draw(canvas);
                text += "[dialog]\n" + AppHost.text(dialog);
            }
            // Files are named by screen number and activity, e.g. 1-MainActivity.png; mkdirs
            // creates target/screens if needed.
            File file = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // getNextStartedActivity consumes the intent, and the next screen is built from it, so
            // its extras reach that activity.
            Intent next = shadowOf(activity).getNextStartedActivity();
            System.out.println("== Screen " + screen + ": " + activity.getClass().getSimpleName() + " (" + file + ")\n"
                    + text + "== Next activity: " + (next == null ? "none" : next.getComponent().getClassName()));
            activity = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }
}
