package org.telmerel.verify.id;

import static org.junit.Assert.assertEquals;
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
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.telmerel.verify.id.webservice.CallWebService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app under Robolectric as a user would: the launcher start, permissions, waiting for the server. */
class AppHost {

    /** Starts MainActivity and grants each permission it asks for, as a user would; returns the last start. */
    static ActivityController<MainActivity> startGranting() {
        return startGranting(new ArrayList<>());
    }

    /** The same, adding to asked each permission in the order asked; each grant must restart MainActivity. */
    static ActivityController<MainActivity> startGranting(List<String> asked) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest request;
        while ((request = shadowOf(main.get()).getLastRequestedPermission()) != null) {
            asked.addAll(Arrays.asList(request.requestedPermissions));
            shadowOf(main.get()).getNextStartedActivity(); // the system's permission screen
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            assertTrue(main.get().isFinishing());
            Intent restart = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
            main = Robolectric.buildActivity(MainActivity.class, restart).setup();
        }
        return main;
    }

    /** Starts the web-service stand-in unless it answers already. */
    static void standIn() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/webservice/start.sh").inheritIO().start().waitFor());
    }

    /** The stand-in's data, which the app gets only through its calls. */
    static Properties standInData() throws IOException {
        Properties data = new Properties();
        try (FileReader reader = new FileReader("stubs/webservice/data.properties")) {
            data.load(reader);
        }
        return data;
    }

    /** Points the app's calls at a port where nothing listens (true), or back at the server (false). */
    static void serverDown(boolean down) throws Exception {
        Field namespace = CallWebService.class.getDeclaredField("NAMESPACE");
        namespace.setAccessible(true);
        namespace.set(null, down ? "https://webservices.example:1/api/scanner/" : "https://webservices.example/api/scanner/");
    }

    static void offline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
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

    /** The title and text of the activity's alert showing now, or null. */
    static String alertText(Activity activity) {
        AlertDialog alert = alert(activity);
        return alert == null ? null : shadowOf(alert).getTitle() + "\n" + ((TextView) shadowOf(alert).getView()).getText();
    }

    /** Clicks the OK of the activity's alert. */
    static void clickOk(Activity activity) {
        alert(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
