/*
 * Tests that start MainActivity through AppHost against the scanner web service, then inspect what
 * the start-up sync left behind: captions, keys, invalid cards and queued scans in
 * MySQLiteHelper's store, shared preferences, toasts, dialogs and the next started activity. The
 * @After hook turns the server back on after each test, so a test that calls serverDown(true) only
 * affects its own starts. The last two tests call ServiceHandler directly: it returns the reply
 * text on success, null when the connection fails or the host name is not on the certificate, and
 * "97" when the server never answers.
 */
package org.telmerel.verify.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.util.Base64;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telmerel.verify.id.classes.CaptionClass;
import org.telmerel.verify.id.classes.CardClass;
import org.telmerel.verify.id.helper.MySQLiteHelper;
import org.telmerel.verify.id.webservice.ServiceHandler;

/** Jobs 2, 3 and 10: the start-up sync against the web-service stand-in, the offline log upload, the calls. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Runs once before any test in the class, so every activity start below finds the setup
     * AppHost.standIn makes.
     */
    @BeforeClass
    public static void standIn() throws Exception {
        AppHost.standIn();
    }

    /**
     * Runs after each test, even a failing one, so a test that took the server down leaves it up
     * for the next test.
     */
    @After
    public void serverUp() throws Exception {
        AppHost.serverDown(false);
    }

    /**
     * Gathers the DocTypes of every stored caption in the order getAllCaptions gives them, so a
     * test can compare the whole list at once; an empty table gives an empty list.
     */
    private static List<String> docTypes(MySQLiteHelper db) {
        List<String> types = new ArrayList<>();
        for (CaptionClass caption : db.getAllCaptions()) {
            types.add(caption.getDocTypes());
        }
        return types;
    }

    @Test
    public void onlineStartStoresCaptionsKeysAndCardsThenOpensTutorial() throws Exception {
        MySQLiteHelper db = new MySQLiteHelper(RuntimeEnvironment.getApplication());
        db.addInvalidCard(new CardClass("QR100003", "Inactive", "2026-11-01 00:00:00")); // active again on the server
        MainActivity main = AppHost.startGranting().get();
        AppHost.settle(main);
        List<Dialog> progress = new ArrayList<>(); // one for each call, each gone when it ends
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof CustomProgressDialog) {
                progress.add(dialog);
                assertFalse(dialog.isShowing());
            }
        }
        // Counting matters: two dialogs means the online start made exactly two calls, and the
        // loop above has already checked that each one was closed.
        assertEquals(2, progress.size());

        Properties data = AppHost.standInData();
        assertEquals(Arrays.asList("01", "02"), docTypes(db));
        assertEquals(1, db.getKeySize());
        // Keys are stored TripleDES-encrypted under the app's passphrase resource and then
        // Base64-encoded. Decrypting what the store returns for the key's TimeCreated must give
        // back the server's plain values, so storing them plain or under another passphrase fails
        // here.
        TripleDES app = new TripleDES(main.getString(R.string.tdp));
        String timeCreated = data.getProperty("key.1.TimeCreated");
        assertEquals(data.getProperty("key.1.PublicKey"),
                new String(app.decrypt(Base64.decode(db.getSelectedPublic(timeCreated), Base64.DEFAULT))));
        assertEquals(data.getProperty("key.1.TDES"),
                new String(app.decrypt(Base64.decode(db.getSelectedDES(timeCreated), Base64.DEFAULT))));
        // The server's card list replaces the seeded entry: QR100003 is gone and QR100002 appears,
        // stored as qrID|status.
        assertEquals(Arrays.asList("QR100002|Inactive"), db.getAllInvalidCard());
        // The lastUpdate preference holds the current day as dd/MM/yyyy; Locale.US keeps the
        // digits comparable whatever the default locale is.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date()),
                main.getSharedPreferences("lastUpdate", 0).getString("time", ""));
        // The alreadyLaunch preference is not set to "yes" on this first start, so the tutorial
        // opens rather than the scanner.
        assertEquals(HowToUse_ViewPager.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineScansAreUploadedOneByOneThenKeysUpdated() throws Exception {
        MySQLiteHelper db = new MySQLiteHelper(RuntimeEnvironment.getApplication());
        // nanoTime gives each run fresh QR ids, so this run's lines can still be found in the log
        // file, which the server only appends to and which may already hold lines from earlier
        // runs.
        String first = "P" + System.nanoTime(), second = "P" + System.nanoTime();
        db.addCardScan(new CardClass(first, "16/12/2026 12:15:00"));
        db.addCardScan(new CardClass(second, "16/12/2026 15:16:00"));
        MainActivity main = AppHost.startGranting().get();
        AppHost.settle(main);

        // The path is relative, so it resolves against the working directory, and the tests must
        // run from the project root to find the file the server writes.
        List<String> log = Files.readAllLines(Paths.get("stubs/webservice/updateLog.txt"));
        // A scan time stored as day/month/year reaches the server reordered as year/month/day,
        // tab-separated after the mobile and imei values.
        assertTrue(log.contains("phone\timei\t" + first + "\t2026/12/16 12:15:00"));
        assertTrue(log.contains("phone\timei\t" + second + "\t2026/12/16 15:16:00"));
        // An empty result means no queued scan is left once the uploads succeed.
        assertTrue(db.getAndDeleteCardScan().isEmpty());
        // The key update still runs after the scans are uploaded, so one key is stored.
        assertEquals(1, db.getKeySize());
        assertEquals(HowToUse_ViewPager.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Starts MainActivity again after an earlier start's sync, with the server down. */
    private static MainActivity restartWithServerDown() throws Exception {
        // The server stays down until the @After hook turns it back on.
        AppHost.serverDown(true);
        // Clearing first makes getNextStartedActivity report this start's launch, not one left
        // over from an earlier start.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(main);
        return main;
    }

    @Test
    public void failedLogUploadKeepsTheScanToastsAndGoesOnToTutorialOrScanner() throws Exception {
        // One full start with the server up runs before the scan is queued, so that start cannot
        // upload the scan.
        AppHost.settle(AppHost.startGranting().get());
        MySQLiteHelper db = new MySQLiteHelper(RuntimeEnvironment.getApplication());
        db.addCardScan(new CardClass("P1", "16/12/2026 09:15:00"));
        Class<?>[] opened = {HowToUse_ViewPager.class, CaptureActivity.class};
        String[] launched = {"no", "yes"};
        // Pass 0 sets alreadyLaunch to "no" and expects the tutorial; pass 1 sets it to "yes" and
        // expects CaptureActivity. commit writes the preference synchronously, before the restart
        // reads it.
        for (int i = 0; i < 2; i++) {
            RuntimeEnvironment.getApplication().getSharedPreferences("alreadyLaunch", 0).edit()
                    .putString("already_Launch", launched[i]).commit();
            MainActivity main = restartWithServerDown();
            assertEquals("Update log fail.", ShadowToast.getTextOfLatestToast());
            assertEquals(opened[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // After two failed uploads exactly one scan is queued, so a failure neither drops the scan
        // nor adds a second copy.
        assertEquals(1, db.getAndDeleteCardScan().size());
    }

    @Test
    public void serverDownFallsBackToBuiltInCaptionsAndKeepsTheKeys() throws Exception {
        // With the server down from the very first start, the app falls back to its single
        // built-in document type and stores no keys.
        AppHost.serverDown(true);
        MainActivity main = AppHost.startGranting().get();
        AppHost.settle(main);
        MySQLiteHelper db = new MySQLiteHelper(main);
        assertEquals(Arrays.asList("01"), docTypes(db));
        assertEquals("Process ID|Refugee ID|Name|Date Of Birth|Gender|Country|Release Date|Renewal Date",
                db.getAllCaptions().get(0).getCodeCaption());
        assertEquals(0, db.getKeySize());
        assertEquals("Update failed", ShadowToast.getTextOfLatestToast());
        // The update alert is shown here because no key has ever been stored.
        assertTrue(AppHost.alertText(main).startsWith("Alert\nThe application needs an update."));
        assertEquals(HowToUse_ViewPager.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        AppHost.serverDown(false);
        // This start, with the server up, stores the one key that the later restart must keep.
        AppHost.settle(Robolectric.buildActivity(MainActivity.class).setup().get()); // stores the keys
        main.getSharedPreferences("alreadyLaunch", 0).edit().putString("already_Launch", "yes").commit();
        main = restartWithServerDown();
        assertEquals(1, db.getKeySize());
        // Once a key is stored, a failed sync shows no update alert.
        assertNull(AppHost.alert(main));
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serviceHandlerPostsAndGetsAndAnswersNullWhenNothingListens() throws Exception {
        ServiceHandler handler = new ServiceHandler();
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("wsKey", "k"));
        // A POST to get_doctype returns the doc-type list under Data1.
        String posted = handler.makeServiceCall("https://webservices.example/api/scanner/get_doctype", ServiceHandler.POST, params);
        assertTrue(posted, posted.startsWith("{\"ResponseCode\":\"00\",\"Data1\":[{\"DocTypes\":\"01\""));
        // set replaces the wsKey pair, so the GET sends only QRID.
        params.set(0, new BasicNameValuePair("QRID", "P100001"));
        String got = handler.makeServiceCall("https://webservices.example/api/scanner/getRefugee", ServiceHandler.GET, params);
        assertTrue(got, got.startsWith("{\"ResponseCode\":\"00\",\"Data\":\""));
        // Nothing answers on port 1, so the call fails and the handler returns null instead of
        // throwing.
        assertNull(handler.makeServiceCall("https://webservices.example:1/api/scanner/get_doctype", ServiceHandler.GET));
        // the same server by its address, which its certificate does not name
        assertNull(handler.makeServiceCall("https://127.0.0.1/api/scanner/get_doctype", ServiceHandler.GET));
    }

    @Test
    public void serviceHandlerAnswers97WhenTheServerIsSilent() throws Exception {
        // Port 0 picks a free port. The thread accepts the connection and then sends nothing for
        // 12 seconds, so the handler's wait must give up within that time for the call to return
        // "97".
        try (ServerSocket silent = new ServerSocket(0)) {
            Thread accept = new Thread(() -> {
                try (Socket client = silent.accept()) {
                    Thread.sleep(12000);
                } catch (Exception ignored) {
                }
            });
            accept.start();
            assertEquals("97", new ServiceHandler().makeServiceCall(
                    "https://webservices.example:" + silent.getLocalPort() + "/api/scanner/get_doctype", ServiceHandler.GET));
            // Interrupting cuts the sleep short, so the thread closes the client socket and ends
            // before try-with-resources closes the listener.
            accept.interrupt();
        }
    }
}
