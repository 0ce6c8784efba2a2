/*
 * Tests three simple screens: the tutorial pager with its two language pages and close button, the
 * last-sync date shown on About after a real start-up sync, and the Settings checkbox that writes
 * "off" or "on" to the tutorialPref preferences and reads it back on the next open.
 */
package org.telmerel.verify.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5, 8 and 9: the tutorial, About and Settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void tutorialHasEnglishAndMalayPagesAndCloses() {
        HowToUse_ViewPager tutorial = Robolectric.buildActivity(HowToUse_ViewPager.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.how_to_use_viewpager_container);
        assertEquals(2, pager.getAdapter().getCount());
        // The pager opens on page 1 and moves itself to page 0 within 500 ms.
        assertEquals(1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, pager.getCurrentItem());
        // A jump without animation stands for a swipe; the idle lets the page's fragment lay out
        // before its text is read.
        pager.setCurrentItem(1, false); // swipes
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.text(pager).startsWith("Cara menggunakan"));
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.text(pager).startsWith("How to use"));
        tutorial.findViewById(R.id.btn_howtouse_close).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void aboutShowsTheDateOfTheLastSync() throws Exception {
        // No @BeforeClass starts the service in this class, so this test starts it itself before
        // the sync it needs.
        AppHost.standIn();
        AppHost.settle(AppHost.startGranting().get());
        AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
        // The date shown is today's in dd/MM/yyyy, since the sync just ran.
        assertEquals("Database Last Updated: " + new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date()),
                ((TextView) about.findViewById(R.id.tv_last_update)).getText().toString());
    }

    @Test
    public void settingsStoresTheTutorialSwitchAndShowsIt() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        CheckBox tutorial = settings.findViewById(R.id.checkBox1);
        // Checked by default; the preference written by each click outlives the activity, so a new
        // Settings shows it unchecked and a further click writes "on".
        assertTrue(tutorial.isChecked());
        tutorial.performClick();
        assertEquals("off", settings.getSharedPreferences("tutorialPref", 0).getString("tutorial", ""));
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        tutorial = settings.findViewById(R.id.checkBox1);
        assertFalse(tutorial.isChecked());
        tutorial.performClick();
        assertEquals("on", settings.getSharedPreferences("tutorialPref", 0).getString("tutorial", ""));
    }
}
