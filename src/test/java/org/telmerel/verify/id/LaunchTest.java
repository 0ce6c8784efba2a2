/*
 * Tests MainActivity's start-up under Robolectric: permissions are asked one at a time, with a
 * restart after each grant; a refusal shows an alert whose OK exits; and offline starts behave
 * differently with no key, with a stored key, or with an expired key. The stub web service is
 * started once per class. Tests that need stored keys either let a real start-up sync finish
 * through AppHost.settle or write a key directly through MySQLiteHelper. Timing checks advance the
 * main looper by fixed amounts, so a delayed start is pinned between two moments.
 */
package org.telmerel.verify.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.telmerel.verify.id.classes.KeyClass;
import org.telmerel.verify.id.helper.MySQLiteHelper;

/** Jobs 1 and 4: permissions at start, and the start without a network. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @BeforeClass
    public static void standIn() throws Exception {
        // The start script exits 0 whether it starts the service or finds it already answering, so
        // repeated classes do not fail here.
        AppHost.standIn();
    }

    @Test
    public void asksEachPermissionInTurnAndRestartsOnGrant() {
        List<String> asked = new ArrayList<>();
        // startGranting keeps looping while a request is pending, so asked collects the
        // permissions in request order; comparing whole lists checks both the order and that none
        // is asked twice.
        AppHost.startGranting(asked);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.VIBRATE), asked);
    }

    @Test
    public void refusedPermissionShowsReasonAndOkExits() {
        // reasons[i] matches the i-th permission requested; each pass builds a fresh MainActivity,
        // and the grant at the end of the previous pass is what makes this start ask for the next
        // permission.
        String[] reasons = {"CAMERA", "INTERNET", "NETWORK STATE", "VIBRATE"};
        for (int i = 0; i < reasons.length; i++) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            // After a denial the alert must already be up while the activity is not yet finishing;
            // only its OK ends the activity.
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED});
            String alert = AppHost.alertText(main);
            assertTrue(alert, alert.startsWith("Alert\nThis app require " + reasons[i]));
            assertFalse(main.isFinishing());
            AppHost.clickOk(main);
            assertTrue(main.isFinishing());
            // the user grants it later, and the next start asks for the next one
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
    }

    @Test
    public void offlineFirstLaunchWithoutKeyShowsSplashTutorialAndUpdateAlert() {
        // Going offline before the first start means no sync can store a key, which is the no-key
        // path this test checks.
        AppHost.offline();
        MainActivity main = AppHost.startGranting().get();
        // The tutorial is the first activity started after the permission restarts; the splash
        // text and the update alert then remain on MainActivity.
        assertEquals(HowToUse_ViewPager.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppHost.text(main.getWindow().getDecorView()).contains("Verify ID"));
        assertTrue(AppHost.alertText(main).startsWith("Alert\nThe application needs an update."));
        AppHost.clickOk(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineWithKeyAndTutorialOffOpensScannerAfterHalfASecond() {
        // An online start first lets the sync store keys; settle waits until that start has opened
        // a screen or shown an alert.
        AppHost.settle(AppHost.startGranting().get()); // an earlier sync stored the keys
        RuntimeEnvironment.getApplication().getSharedPreferences("tutorialPref", 0).edit().putString("tutorial", "off").commit();
        AppHost.offline();
        // Clearing the started intents from the earlier start leaves only this start's intents to
        // be seen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling 400 ms and then 100 ms more brackets a 500 ms delay: nothing is started at 400
        // ms, and the scanner is started for result by 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(shadowOf(main).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // With a stored key, being offline alone raises no alert.
        assertNull(AppHost.alert(main));
    }

    @Test
    public void offlineWithAKeyExpiredThisAfternoonAsksForUpdate() {
        // The default zone is saved and restored in finally, so later tests run in the usual zone.
        TimeZone zone = TimeZone.getDefault();
        // a zone where it is now two in the afternoon, when 12- and 24-hour times differ
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset makes local time 14 o'clock: with a UTC hour of 9, floorMod(26 - 9, 24) = 17
        // and 17 - 12 = +5, giving 9 + 5 = 14.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(Math.floorMod(26 - hour, 24) - 12)));
        try {
            // The key expires one minute before now, in the shifted zone.
            Calendar expired = Calendar.getInstance();
            expired.add(Calendar.MINUTE, -1);
            // The pattern writes the 24-hour HH together with an AM/PM marker, so the expiry reads
            // as hour 14 followed by PM; at this hour a 12-hour reading of the same digits gives a
            // different time.
            new MySQLiteHelper(RuntimeEnvironment.getApplication()).addKey(new KeyClass("public", "des", "0", "1",
                    new SimpleDateFormat("yyyy/MM/dd HH:mm:ss a", Locale.US).format(expired.getTime())));
            // The alreadyLaunch flag is set, unlike in the first-launch test, so this start
            // differs from that one in holding an expired key.
            RuntimeEnvironment.getApplication().getSharedPreferences("alreadyLaunch", 0).edit()
                    .putString("already_Launch", "yes").commit();
            AppHost.offline();
            MainActivity main = AppHost.startGranting().get();
            // The only key has expired, and offline no sync can replace it, so the update alert is
            // expected.
            assertTrue(AppHost.alertText(main).startsWith("Alert\nThe application needs an update."));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
