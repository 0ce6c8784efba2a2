/*
 * Tests the scanner screen (CaptureActivity) and the result screen (DisplayResult) using keys that
 * a start-up sync fetched from the stub service before each test. QR texts are built as three
 * fields joined by '|': a key time, an RSA SHA512 signature over a signed string, and
 * TripleDES-encrypted data, using a signing-key resource and the TDES key from the service's data
 * file. To feed a scan, the text is rendered as a QR bit matrix, turned into an NV21 camera frame,
 * decoded with the scanner's own decoder, and posted to BarcodeView's private result handler on
 * the main looper. Results are checked through the list rows, one photo pixel, the message view,
 * the alert text and the stored scans.
 */
package org.telmerel.verify.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.SourceData;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Scanner;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telmerel.verify.id.classes.CardClass;
import org.telmerel.verify.id.helper.MySQLiteHelper;

/** Jobs 6 and 7: the scanner screen and the result screen, with the keys of a start-up sync. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {
    /** An orange 24x30 PNG: the photo inside the QR data. The stand-in's photo of P100001 is blue. */
    static final String QR_PHOTO = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAeCAIAAAC5TEmyAAAARUlEQVR4Xq3HsQ0AMAjAMA7u77zQPaOF5MWzb070rGc961n"
            + "PetaznvWsZz3rWc961rOe9axnPetZz3rWs571rGc961nPPgkc0B5FTdi0AAAAAElFTkSuQmCC";
    /**
     * Both colours are compared with the photo's pixel at (5, 5): ORANGE means the photo came from
     * the QR data, and BLUE means it came from the server.
     */
    static final int ORANGE = 0xFFEF6C00, BLUE = 0xFF1565C0;

    /**
     * Reloaded before each test from the service's data file; qrText reads key.1.TDES and
     * key.1.TimeCreated from it.
     */
    Properties data;

    @BeforeClass
    public static void standIn() throws Exception {
        // Runs once per class, before any start-up sync needs the service.
        AppHost.standIn();
    }

    @Before
    public void sync() throws Exception {
        data = AppHost.standInData();
        // A full granted start, waiting until MainActivity opens the next screen or alerts, so the
        // sync has stored its keys before each test.
        AppHost.settle(AppHost.startGranting().get());
        // Clears the start-up's started intents, so each test sees only the activities it starts
        // itself.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /**
     * The fields are joined by '|' with a leading "01" and the photo Base64 last; qrID and
     * documentID fill the second and third fields, and the result test shows the third field as
     * Process ID.
     */
    static String card(String qrID, String documentID) {
        return "01|" + qrID + "|" + documentID + "|R100001|Aung Min|19900415|M|MMR|20260101|20281231|" + QR_PHOTO;
    }

    /** A QR text as the issuing office makes it: key time|signature of signed|Base64 of data, encrypted. */
    String qrText(String keyTime, String signed, String data) throws Exception {
        // The private key is the first whitespace-separated token of the resource, Base64-decoded
        // into a PKCS#8 spec.
        Signature signature = Signature.getInstance("SHA512withRSA");
        String key = new Scanner(getClass().getResourceAsStream("/qr-signing-key.txt")).next();
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(key, 0))));
        // The signature covers signed, which callers may set apart from data;
        // badSignatureIsNotValid uses this to make them disagree.
        signature.update(signed.getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = new TripleDES(this.data.getProperty("key.1.TDES")).encrypt(data.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps each Base64 field on one line, so no line break ends up inside the
        // '|'-separated text.
        return keyTime + "|" + Base64.encodeToString(signature.sign(), Base64.NO_WRAP) + "|"
                + Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * The usual case: key 1's creation time, and a signature over exactly the text that is
     * encrypted.
     */
    String qrText(String data) throws Exception {
        return qrText(this.data.getProperty("key.1.TimeCreated"), data, data);
    }

    /**
     * Opens DisplayResult directly with the same two extras the scanner is shown to pass, without
     * going through the camera.
     */
    static DisplayResult show(String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayResult.class)
                .putExtra("barcode_format", "QR_CODE").putExtra("scanned_data", text);
        return Robolectric.buildActivity(DisplayResult.class, intent).setup().get();
    }

    /** A camera frame (NV21) showing the image. */
    static SourceData frame(BitMatrix image) {
        // NV21 is a full-size Y plane followed by interleaved chroma of half that size, so a
        // 400x400 image needs 400 * 400 * 3 / 2 = 240000 bytes.
        int width = image.getWidth(), height = image.getHeight();
        byte[] nv21 = new byte[width * height * 3 / 2];
        // A value of 128 is neutral chroma, so the frame is grey-scale; the loop below then
        // overwrites only the Y plane, with 0 for a dark module and 255 for a light one.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                nv21[y * width + x] = image.get(x, y) ? 0 : (byte) 255;
            }
        }
        // Rotation 0, and a crop rect over the whole frame, so the decoder reads the full image.
        SourceData frame = new SourceData(nv21, width, height, ImageFormat.NV21, 0);
        frame.setCropRect(new Rect(0, 0, width, height));
        return frame;
    }

    static BarcodeView barcodeView(CaptureActivity capture) {
        // The BarcodeView inside the layout's DecoratedBarcodeView, which owns both the decoder
        // factory and the result handler.
        return ((DecoratedBarcodeView) capture.findViewById(R.id.barcode_scanner)).getBarcodeView();
    }

    /** Decodes the frame with the scanner's own zxing decoder and posts the result as its decoder thread does. */
    static void scan(CaptureActivity capture, SourceData frame, Result result) throws Exception {
        // A null result decodes the frame with a decoder from the view's own factory and no hints;
        // a given result skips decoding, for content the writer cannot encode, such as empty text.
        if (result == null) {
            result = barcodeView(capture).getDecoderFactory().createDecoder(new HashMap<>()).decode(frame.createSource());
        }
        // resultHandler is private, so reflection fetches the Handler that the decoder thread
        // posts to.
        Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        // Sends the success message with a BarcodeResult of the frame, then idles the looper so
        // the scanner handles it before scan returns.
        Message.obtain((Handler) handler.get(barcodeView(capture)), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(result, frame)).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SourceData qrFrame(String text) throws Exception {
        return frame(new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400));
    }

    /**
     * Builds every adapter row's view and reads its caption and value as "caption: value", in list
     * order.
     */
    static List<String> rows(DisplayResult result) {
        ListView list = result.findViewById(R.id.lv_display_result);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tv_caption)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.tv_show_result)).getText());
        }
        return rows;
    }

    static int photoColour(DisplayResult result) {
        // getDrawable must be a BitmapDrawable here; any other drawable makes the cast fail.
        return ((BitmapDrawable) ((ImageView) result.findViewById(R.id.img_profile)).getDrawable()).getBitmap().getPixel(5, 5);
    }

    @Test
    public void scannedCardOpensResultWithItsRowsAndOnlinePhoto() throws Exception {
        String text = qrText(card("QR100001", "P100001"));
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        scan(capture, qrFrame(text), null);
        // Idling 1400 ms and then 100 ms more brackets a 1500 ms delay before DisplayResult is
        // started for result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(capture).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent intent = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals("QR_CODE", intent.getStringExtra("barcode_format"));
        assertEquals(text, intent.getStringExtra("scanned_data"));

        DisplayResult result = Robolectric.buildActivity(DisplayResult.class, intent).setup().get();
        // The photo turns BLUE only once the server's photo has loaded off the main thread;
        // waitUntil idles the looper for up to 40 s until then.
        AppHost.waitUntil(() -> photoColour(result) == BLUE);
        // Dates are reformatted from yyyyMMdd to dd/MM/yyyy (19900415 becomes 15/04/1990), and the
        // gender and country codes are shown expanded.
        assertEquals(Arrays.asList("Document Type / Jenis Dokumen: Card", "Process ID: P100001", "Refugee ID: R100001",
                "Name: Aung Min", "Date Of Birth: 15/04/1990", "Gender: Lelaki - M", "Country: Myanmar",
                "Release Date: 01/01/2026", "Renewal Date: 31/12/2028"), rows(result));
        // The message view stays hidden for a valid card.
        assertEquals(View.GONE, result.findViewById(R.id.tv_message).getVisibility());
        assertNull(AppHost.alert(result));
        // An online scan leaves no card scan stored.
        assertTrue(new MySQLiteHelper(result).getAndDeleteCardScan().isEmpty());
    }

    @Test
    public void nonQrCodeAlertsAndOkScansAgain() throws Exception {
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // A CODE_128 barcode decodes, but its format is not QR_CODE, which the scanner rejects.
        SourceData barcode = frame(new MultiFormatWriter().encode("P100001", BarcodeFormat.CODE_128, 400, 100));
        scan(capture, barcode, null);
        assertTrue(AppHost.alertText(capture).startsWith("Error\nThe QR code is not in the correct format."));
        // OK dismisses the alert; the second scan alerting again shows that scanning resumed.
        AppHost.clickOk(capture);
        assertNull(AppHost.alert(capture));
        scan(capture, barcode, null);
        assertTrue(AppHost.alertText(capture).startsWith("Error\nThe QR code is not in the correct format."));
    }

    @Test
    public void emptyQrCodeAlertsUnreadableOnce() throws Exception {
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        SourceData frame = qrFrame("x");
        // An empty QR text cannot be encoded, so a hand-made Result is passed in; the "x" frame
        // only supplies valid image data.
        Result empty = new Result("", null, new ResultPoint[0], BarcodeFormat.QR_CODE);
        scan(controller.get(), frame, empty);
        assertTrue(AppHost.alertText(controller.get()).startsWith("Error\nUnable to read QR code."));
        // Counts the dialogs shown so far, so the repeat scan can be checked for adding none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Pausing and resuming restarts the scanner while the alert is still up; a second empty
        // scan must add no dialog and start no activity.
        controller.pause().resume(); // scans again, with the alert still up
        scan(controller.get(), frame, empty);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
        // Back dismisses the alert, after which the next empty scan shows exactly one new dialog.
        AppHost.alert(controller.get()).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(AppHost.alert(controller.get()));
        scan(controller.get(), frame, empty); // Back closed the alert and scans again
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void flashTogglesTheTorchOnlyWhereThereIsAFlash() {
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        List<String> torch = new ArrayList<>();
        ((DecoratedBarcodeView) capture.findViewById(R.id.barcode_scanner)).setTorchListener(
                new DecoratedBarcodeView.TorchListener() {
                    public void onTorchOn() {
                        torch.add("on");
                    }

                    public void onTorchOff() {
                        torch.add("off");
                    }
                });
        View flash = capture.findViewById(R.id.image_btn_flash);
        // Without FEATURE_CAMERA_FLASH the click reaches no listener; after the feature is set,
        // two clicks give on and then off.
        flash.performClick();
        assertTrue(torch.isEmpty());
        shadowOf(capture.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        flash.performClick();
        flash.performClick();
        assertEquals(Arrays.asList("on", "off"), torch);
    }

    @Test
    public void menusToggleAndOpenHowToUseAboutAndSettings() throws Exception {
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        DisplayResult result = show(qrText(card("QR100001", "P100001")));
        // Both screens have a relative_menu, toggled on the scanner by the help image and on the
        // result screen by btn_option in the action bar's custom view.
        View[] toggles = {capture.findViewById(R.id.img_button_help),
                result.getActionBar().getCustomView().findViewById(R.id.btn_option)};
        android.app.Activity[] screens = {capture, result};
        for (int i = 0; i < 2; i++) {
            View menu = screens[i].findViewById(R.id.relative_menu);
            assertEquals(View.GONE, menu.getVisibility());
            toggles[i].performClick();
            assertEquals(View.VISIBLE, menu.getVisibility());
            toggles[i].performClick();
            assertEquals(View.GONE, menu.getVisibility());
            int[] buttons = {R.id.btn_howtouse, R.id.btn_about, R.id.btn_settings};
            Class<?>[] opened = {HowToUse_ViewPager.class, AboutUs.class, Settings.class};
            // Each menu button must hide the menu and start its own screen; the toggle is clicked
            // first to show the menu again.
            for (int b = 0; b < 3; b++) {
                toggles[i].performClick();
                screens[i].findViewById(buttons[b]).performClick();
                assertEquals(View.GONE, menu.getVisibility());
                assertEquals(opened[b].getName(), shadowOf(screens[i]).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    @Test
    public void invalidCardShowsItsStatusAndAlertAndQrPhotoWhenServerHasNone() throws Exception {
        // QR100002/P100002 is the card the service reports as inactive with no photo; the wait
        // ends on the toast reporting the failed photo fetch.
        DisplayResult result = show(qrText(card("QR100002", "P100002")));
        AppHost.waitUntil(() -> "Fail to get image online".equals(ShadowToast.getTextOfLatestToast()));
        TextView message = result.findViewById(R.id.tv_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        // The status appears in the message view and again as the alert's title.
        assertEquals("Inactive", message.getText().toString());
        assertTrue(AppHost.alertText(result).startsWith("Inactive\nThe document you scanned is no longer valid."));
        // With no server photo, the QR's own photo is shown, and all nine rows are still filled.
        assertEquals(ORANGE, photoColour(result));
        assertEquals(9, rows(result).size());
    }

    @Test
    public void badSignatureIsNotValid() throws Exception {
        // The signature covers P100009 while the encrypted data holds P100001, so verification
        // fails; OK then finishes the screen.
        DisplayResult result = show(qrText(data.getProperty("key.1.TimeCreated"), card("QR100001", "P100009"),
                card("QR100001", "P100001")));
        assertTrue(AppHost.alertText(result).startsWith("Error\nThe document you scanned does not appear to be valid."));
        AppHost.clickOk(result);
        assertTrue(result.isFinishing());
    }

    @Test
    public void unreadableCodesAlertAndScanAgain() throws Exception {
        // A plain card text, with no key time, signature or encryption.
        String unencrypted = card("QR100001", "P100001");
        assertTrue(AppHost.alertText(show(unencrypted)).startsWith("Error\nUnable to read QR code."));

        // Key time 1000 matches no stored key; right after a sync today, the code itself is
        // treated as unreadable.
        String unknownKey = qrText("1000", unencrypted, unencrypted); // synced today: the code is at fault
        assertTrue(AppHost.alertText(show(unknownKey)).startsWith("Error\nUnable to read QR code."));
        // Moving the stored last-sync date before today turns the same unknown key into a request
        // to update.
        RuntimeEnvironment.getApplication().getSharedPreferences("lastUpdate", 0).edit()
                .putString("time", "01/12/2026").commit(); // synced before today: the app may lack the key
        assertTrue(AppHost.alertText(show(unknownKey)).startsWith("Alert\nThe application needs an update."));

        // The key time is known, but the other two fields are not a valid signature or ciphertext;
        // OK restarts the scanner for result.
        DisplayResult result = show(data.getProperty("key.1.TimeCreated") + "|c2lnbmF0dXJl|bm90IGVuY3J5cHRlZA==");
        assertTrue(AppHost.alertText(result).startsWith("Error\nUnable to read QR code."));
        AppHost.clickOk(result);
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(result).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void offlineTakesThePhotoFromTheQrCodeAndRecordsTheScan() throws Exception {
        // Offline, the photo comes from the QR data and the scan is stored for later.
        AppHost.offline();
        DisplayResult result = show(qrText(card("QR100001", "P100001")));
        assertEquals(ORANGE, photoColour(result));
        assertEquals(9, rows(result).size());
        List<CardClass> scans = new MySQLiteHelper(result).getAndDeleteCardScan();
        assertEquals(1, scans.size());
        assertEquals("P100001", scans.get(0).getQrID());
        // The stored update time starts with today's date in dd/MM/yyyy.
        assertTrue(scans.get(0).getUpdateTime().startsWith(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date())));
    }
}
