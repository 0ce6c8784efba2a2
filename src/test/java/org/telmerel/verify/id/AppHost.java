package org.telmerel.verify.id;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app under Robolectric as a user would: the launcher start, permissions, waiting for the server. */
class AppHost {

    /** Starts MainActivity and grants each permission it asks for, as a user would; returns the last start. */
    static ActivityController<MainActivity> startGranting() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest request;
        while ((request = shadowOf(main.get()).getLastRequestedPermission()) != null) {
            shadowOf(main.get()).getNextStartedActivity(); // the system's permission screen
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            Intent restart = shadowOf(main.get()).getNextStartedActivity();
            main = Robolectric.buildActivity(MainActivity.class, restart).setup();
        }
        return main;
    }

    /** Runs the main looper until done holds: server calls finish on their own threads. */
    static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 40000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the activity has started another or shows an alert: the end of the start-up. */
    static void settle(Activity activity) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null || alert(activity) != null);
    }

    /** The activity's alert showing now, or null; the progress dialog is none. */
    static AlertDialog alert(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context context = dialog == null ? null : dialog.getContext();
        while (context instanceof ContextWrapper && context != activity) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                && context == activity ? (AlertDialog) dialog : null;
    }

    /** All text shown on screen under a view, a line each. */
    static String text(View view) {
        StringBuilder text = new StringBuilder();
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return "";
        }
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
