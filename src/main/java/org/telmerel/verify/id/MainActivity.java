/*
 * Runs the start-up sequence of a QR-code card checker. It asks for camera, internet,
 * network-state and vibrate access, one permission per start. Once all are granted and a network
 * is up, it requests captions and then either uploads stored offline scans one by one or fetches
 * fresh keys and card statuses. Each successful offline-log reply sends the next scan, and after
 * the last scan the key/card request goes out. updateKeyCard stores the decrypted keys and invalid
 * cards through the SQLite helper before the scanner or tutorial opens. Without a network it goes
 * straight to the scanner, which will not start while no key is stored.
 */
package org.telmerel.verify.id;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telmerel.verify.id.classes.CaptionClass;
import org.telmerel.verify.id.classes.CardClass;
import org.telmerel.verify.id.classes.KeyClass;
import org.telmerel.verify.id.helper.MySQLiteHelper;
import org.telmerel.verify.id.webservice.JsonWebService;

@SuppressLint("SimpleDateFormat")
public class MainActivity extends Activity {
    /**
     * get_permissionCAMERA tags the camera permission request; get_caption, update_key_card and
     * update_offline_log are handed to JsonWebService together with this activity to choose the
     * request to send.
     */
    static final int get_permissionCAMERA = 55, get_caption = 4, get_refugee = 3, update_key_card = 2,update_offline_log = 11;
    String RSASignKey;
    /**
     * Number of stored keys, refreshed by openDatabase; zero makes openScanner refuse to scan.
     */
    int keySize;
    String[] splitData;
    String[] forAdapterSplitData;
    /**
     * QR IDs of invalid cards, reloaded from the database by openDatabase before each scan.
     */
    ArrayList<String> allInvalidQRID = new ArrayList<String>();
    MySQLiteHelper db;
    /**
     * Triple-DES helper built in onCreate from the tdp string resource; it decrypts server replies
     * and re-encrypts keys before they are stored.
     */
    TripleDES fixDes;
    ArrayList<String> country = new ArrayList<String>();
    /**
     * Offline scans read from the database at start; entries before offlineScanIndex have already
     * been sent.
     */
    ArrayList<CardClass> scanCard = new ArrayList<CardClass>();
    ImageLoader imageLoader = ImageLoader.getInstance();
    ActionBar actionBar;
    /**
     * offlineScanIndex is incremented right after each update_offline_log request, so the scan
     * whose reply is pending sits at offlineScanIndex - 1.
     */
    int offlineScanIndex = 0, countTheLastPosition = 0;
    AlertDialog alertDialog;
    String forAdapterData;
    ImageButton btn_option;
    RelativeLayout relative_menu;
    Button btn_settings;
    Button btn_about;
    Button btn_howtouse;
    public int SCANNER_REQUEST_CODE = 123;
    LinearLayout barCode,barCode2;
    LinearLayout card;
    TextView tv_nationality, tv_dob, tv_expired_date, tv_issue_date, tv_member_id, tv_name, tv_telmerel_no, tv_gender,tv_message;
    ImageView img_profile;
    ListView lv_display_result;
    String imei,phone;
    /**
     * Permission request codes are all distinct, so onRequestPermissionsResult can tell which
     * single permission was asked for.
     */
    static final int get_permissionREAD_PHONE_STATE = 55555;
    static final int get_permissionINTERNET = 555, get_permissionACCESS_NETWORK_STATE = 5555, get_permissionVIBRATE = 555555;

    // Returns "UTF-8" when the text holds characters beyond Latin-1, otherwise null
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            // Example: "é" is 0xE9, inside Latin-1, so the loop goes on; "中" is 0x4E2D and returns
            // UTF-8 at once.
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        // Permissions are checked in a fixed order, and only the first missing one is requested.
        // When it is granted, onRequestPermissionsResult restarts the activity, so this chain runs
        // again and reaches the next permission. The setup in the final else runs only when all
        // four are granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    get_permissionCAMERA);
        }else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.INTERNET},
                    get_permissionINTERNET);
        }else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_NETWORK_STATE},
                    get_permissionACCESS_NETWORK_STATE);
        }else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.VIBRATE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.VIBRATE},
                    get_permissionVIBRATE);
        }
        else
        {

            // already_Launch that is empty or "no" means the tutorial is due. onDestroy writes
            // "no" again, so this holds at each new start until it is set to "yes" below.
            SharedPreferences prefs = getSharedPreferences("alreadyLaunch", MODE_PRIVATE);
            String first_Time = prefs.getString("already_Launch", "");
            // Built before any reply is handled, because updateKeyCard needs it to decrypt and
            // re-encrypt.
            fixDes = new TripleDES(getString(R.string.tdp));
            db = new MySQLiteHelper(this); // Database Helper

            actionBar = getActionBar();
            actionBar.hide();
            // imei and phone are fixed strings passed into every JsonWebService request.
            imei = "imei";
            phone = "phone";

            // Online path: captions are requested first, then either the offline-log upload chain
            // or the key/card refresh starts.
            if (isNetworkAvailable()) {
                new JsonWebService(this, get_caption).execute();
                // When stored scans exist, they are uploaded before any key/card refresh;
                // updateOfflineLog sends the key/card request after the last one.
                scanCard = db.getAndDeleteCardScan();

                if (scanCard.isEmpty()) {
                    // The latest key time is only parsed and logged here; any exception, such as a
                    // non-numeric value, is swallowed.
                    try {
                        String latestKey = db.getLatestKeyTime();
                        long timeInlong = Long.parseLong(latestKey);
                        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
                        cal.setTimeInMillis(timeInlong);
                        String date = DateFormat.format("dd-MM-yyyy hh:mm:ss", cal).toString();
                        Log.i("timeKey", date);

                        if (latestKey.equals("null")) {
                            latestKey = "0";
                        }
                    } catch (Exception e) {

                    }
                    String updateTime;
                    try {
                        // The text "null" or any exception falls back to "0" before the value goes
                        // into the key/card request.
                        updateTime = db.getLastUpdateCardTime();
                        if (updateTime.equals("null")) {
                            updateTime = "0";
                        }
                        Log.i("timeInvalid", updateTime);
                    } catch (Exception e) {
                        updateTime = "0";
                    }
                    // Sends the key/card request with "0" as one time value and the last card
                    // update time as the other.
                    new JsonWebService(this, update_key_card, phone, imei, "0", updateTime).execute();

                } else {
                    // Only the first stored scan is sent here; each later one is sent by
                    // updateOfflineLog after the previous reply succeeds.
                    String ts = scanCard.get(offlineScanIndex).getUpdateTime();
                    SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
                    Date d = null;
                    try {
                        d = f.parse(ts);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The scan time is stored day-first as dd/MM/yyyy HH:mm:ss and is rewritten
                    // year-first as yyyy/MM/dd HH:mm:ss for the request; only the field order
                    // changes.
                    SimpleDateFormat f2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
                    String date = f2.format(d);


                    new JsonWebService(this, update_offline_log,phone,imei, scanCard.get(offlineScanIndex).getQrID(), date).execute();
                    // Advanced after sending, so on a failed reply updateOfflineLog finds the
                    // pending scan at offlineScanIndex - 1.
                    offlineScanIndex++;

                }

            }
            else {

                // Offline path: nothing is fetched, and the scanner works with whatever keys are
                // already stored.
                SharedPreferences prefsTutorial = getSharedPreferences("tutorialPref", MODE_PRIVATE);
                String readTutorial = prefsTutorial.getString("tutorial", "");

                // When the tutorial is turned off in Settings, the scanner opens after a 500 ms
                // delay posted on a main-thread Handler.
                if (readTutorial.equals("off")) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            openScanner();
                        }
                    }, 500);
                }
                else {
                    // With the tutorial on, the scanner starts first. On a first launch the splash
                    // layout is set and the tutorial is started over it; the tutorial's return
                    // (request code 100) reopens the scanner.
                    openScanner();
                    // ============First time open application======================
                    if ((first_Time).equals("") || first_Time.equals(null) || first_Time.equals("no")) {
                        // Marks this launch as seen; commit writes the value synchronously.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("already_Launch", "yes");
                        editor.commit();
                        setContentView(R.layout.layout_splash);
                        openTutorial();

                    }


                }

            }

        }
    }
    /**
     * openScanner calls this before every scan, so keySize and allInvalidQRID reflect the database
     * after expired keys are dropped.
     */
    public void openDatabase() {
        // Find and delete expired key that exceeded the expired time
        Calendar c = Calendar.getInstance();
        // This is the same pattern updateKeyCard uses for stored ExpiredTime values, so the
        // current time and the stored expiries share one text layout.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss a", Locale.US);
        String strDate = dateFormat.format(c.getTime());
        db.deleteExpiredKey(strDate);
        keySize = db.getKeySize();
        allInvalidQRID = db.getAllInvalidCard();
        Log.i("size", "invalid card: " + allInvalidQRID.size() + "key size: " + keySize);


    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each case handles one permission. A grant restarts the activity so onCreate checks the
        // next permission. A denial shows a dialog that cannot be cancelled, and its OK button
        // finishes the activity.
        switch (requestCode) {
            case get_permissionCAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // finish followed by startActivity gives a fresh onCreate run that sees the
                    // new permission state.
                    finish();
                    startActivity(new Intent(MainActivity.this, MainActivity.class));
                } else {
                    TextView myMsg = new TextView(this);
                    myMsg.setText("This app require CAMERA to scan the QR-Code, please enable permission for this app.\nThe app will now exit");
                    myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
                    myMsg.setPadding(20, 20, 20, 20);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    // set title
                    alertDialogBuilder.setTitle("Alert");
                    // set dialog message
                    alertDialogBuilder
                            .setView(myMsg)
                            .setCancelable(false)
                            .setNegativeButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            finish();
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                return;
            }

            case get_permissionINTERNET: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    finish();
                    startActivity(new Intent(MainActivity.this, MainActivity.class));
                } else {
                    TextView myMsg = new TextView(this);
                    myMsg.setText("This app require INTERNET to download required data when launch, please enable permission for this app\nThis app will now exit");
                    myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
                    myMsg.setPadding(20, 20, 20, 20);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    // set title
                    alertDialogBuilder.setTitle("Alert");
                    // set dialog message
                    alertDialogBuilder
                            .setView(myMsg)
                            .setCancelable(false)
                            .setNegativeButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            finish();
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                return;
            }

            case get_permissionACCESS_NETWORK_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    finish();
                    startActivity(new Intent(MainActivity.this, MainActivity.class));
                } else {
                    TextView myMsg = new TextView(this);
                    myMsg.setText("This app require NETWORK STATE permission to know connection status of the internet, please enable permission for this app.\nThe app will now exit");
                    myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
                    myMsg.setPadding(20, 20, 20, 20);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    // set title
                    alertDialogBuilder.setTitle("Alert");
                    // set dialog message
                    alertDialogBuilder
                            .setView(myMsg)
                            .setCancelable(false)
                            .setNegativeButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            finish();
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                return;
            }

            case get_permissionREAD_PHONE_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    finish();
                    startActivity(new Intent(MainActivity.this, MainActivity.class));
                } else {
                    TextView myMsg = new TextView(this);
                    myMsg.setText("This app require PHONE_DETAILS to work, please enable permission for this app.\nThe app will now exit");
                    myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
                    myMsg.setPadding(20, 20, 20, 20);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    // set title
                    alertDialogBuilder.setTitle("Alert");
                    // set dialog message
                    alertDialogBuilder
                            .setView(myMsg)
                            .setCancelable(false)
                            .setNegativeButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            finish();
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                return;
            }
            case get_permissionVIBRATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    finish();
                    startActivity(new Intent(MainActivity.this, MainActivity.class));
                } else {
                    TextView myMsg = new TextView(this);
                    myMsg.setText("This app require VIBRATE permission to alert user during scanning, please enable permission for this app..\nThe app will now exit");
                    myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
                    myMsg.setPadding(20, 20, 20, 20);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    // set title
                    alertDialogBuilder.setTitle("Alert");
                    // set dialog message
                    alertDialogBuilder
                            .setView(myMsg)
                            .setCancelable(false)
                            .setNegativeButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            finish();
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                return;
            }
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 100 is the tutorial's request code from openTutorial, so the scanner opens when the
        // tutorial returns. A return from the scanner only finishes this activity; the scan result
        // is not read here.
        if (requestCode == 100) {
            openScanner();
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // return from QRScanner
            finish();
        }
    }


    public void openTutorial() {
        // Started for a result so that onActivityResult can open the scanner when the tutorial
        // ends.
        Intent intent = new Intent(getApplicationContext(), HowToUse_ViewPager.class);
        startActivityForResult(intent, 100);
    }

    public void openScanner() {
        openDatabase();

        // No stored key means no scan: a bilingual dialog asks for mobile data or wi-fi, and OK
        // finishes the activity.
        if (keySize == 0) {
            TextView myMsg = new TextView(this);
            myMsg.setText("The application needs an update. Please activate your mobile data or wi-fi.\nAplikasi perlu diperbaharui . Mohon aktifkan data seluler atau wi-fi");
            myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
            myMsg.setPadding(20, 20, 20, 20);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // set title
            alertDialogBuilder.setTitle("Alert");
            // set dialog message
            alertDialogBuilder
                    .setView(myMsg)
                    .setCancelable(false)
                    .setNegativeButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                    dialog.cancel();
                                }
                            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } else {
            // Launches the zxing scanner limited to QR code formats, with CaptureActivity as the
            // capture screen and with beep and barcode-image saving turned on.
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setCaptureActivity(CaptureActivity.class);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
            integrator.setBarcodeImageEnabled(true);
            integrator.setBeepEnabled(true);
            integrator.initiateScan();


        }
    }


    @Override
    protected void onDestroy() {
        // Resets already_Launch to "no", so the next start counts as a first launch for the
        // tutorial check; this only matters while the tutorial is on.
        super.onDestroy();
        SharedPreferences prefs = getSharedPreferences("alreadyLaunch", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("already_Launch", "no");
        editor.commit();

    }

    /**
     * Works only when Error is "00". result is parsed as a JSON array of caption objects with
     * DocTypes, CodeDescription and CodeCaption. Each object updates the existing row for its
     * DocTypes, or is added when none exists. Any other code shows an error toast and stores
     * nothing.
     */
    public void getCaption(String result, String Error) throws JSONException {
        if (Error.equals("00")) {

         String caption = result;
            if (caption == "") {
                // Fallback caption list: a single entry for DocTypes 01 whose CodeCaption holds
                // eight labels separated by |.
                caption = "[{\"DocTypes\":\"01\",\"CodeDescription\":\"Card\",\"CodeCaption\":\"Process ID|Refugee ID|Name|Date Of Birth|Gender|Country|Release Date|Renewal Date\"}]";
            }

            // A malformed array or a missing field throws JSONException to the caller; entries
            // saved before it stay saved.
            final JSONArray jsonArr = new JSONArray(caption);
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject obj = jsonArr.getJSONObject(i);

                String docType = obj.getString("DocTypes");
                String codeDescription = obj.getString("CodeDescription");
                String codeCaption = obj.getString("CodeCaption");

                CaptionClass cc = new CaptionClass(docType, codeDescription, codeCaption);

                if (db.CheckForExistingCaption(docType)) {
                    db.updateCaption(cc);
                } else {
                    db.addCaption(cc);
                }
            }

        } else {
            Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();

        }
    }
    /**
     * Drives the one-at-a-time upload chain. On "00" it sends the scan at offlineScanIndex, or,
     * once every scan has been sent, the key/card request that onCreate would otherwise send. On
     * any other code it opens the scanner or tutorial and stores the unsent scans again.
     */
    public void updateOfflineLog(String result, String Error) throws JSONException, IOException {
        if (Error.equals("00")) {
            Toast.makeText(this, "Updating log.", Toast.LENGTH_LONG).show();

            // Example: with three scans, onCreate sends index 0 and the first two successes send 1
            // and 2. The third success finds offlineScanIndex 3 equal to the size and moves on to
            // the key/card request.
            if (offlineScanIndex < scanCard.size()) {
                String ts = scanCard.get(offlineScanIndex).getUpdateTime();
                SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
                Date d = null;
                try {
                    d = f.parse(ts);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                SimpleDateFormat f2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
                String date = f2.format(d);

                new JsonWebService(this, update_offline_log,phone,imei, scanCard.get(offlineScanIndex).getQrID(), date).execute();
                offlineScanIndex++;

            } else {
                try {
                    String latestKey = db.getLatestKeyTime();

                    if (latestKey.equals("null")) {
                        latestKey = "0";
                    }
                } catch (Exception e) {

                }

                // Same fallback to "0" for the card update time as in onCreate.
                String updateTime;
                try {
                    updateTime = db.getLastUpdateCardTime();
                    if (updateTime.equals("null")) {
                        updateTime = "0";
                    }
                    Log.i("timeInvalid", updateTime);
                } catch (Exception e) {
                    updateTime = "0";
                }

                new JsonWebService(this, update_key_card, phone, imei, "0", updateTime).execute();

            }
        } else {
            // Failure: the app goes on to scanning without refreshing keys or cards.
            SharedPreferences prefsTutorial = getSharedPreferences("tutorialPref", MODE_PRIVATE);
            String readTutorial = prefsTutorial.getString("tutorial", "");

            if (readTutorial.equals("off")) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    public void run() {
                        openScanner();
                    }
                }, 500);

            } else {
                SharedPreferences prefs = getSharedPreferences("alreadyLaunch", MODE_PRIVATE);
                String first_Time = prefs.getString("already_Launch", "");
                // ============First time open application======================
                if ((first_Time).equals("") || first_Time.equals(null) || first_Time.equals("no")) {
                    openTutorial();
                } else {
                    openScanner();
                }
                }
            // Stores again the scan whose upload failed, at index offlineScanIndex - 1, and every
            // later one. Example: with four scans and a failure on the second reply,
            // offlineScanIndex is 2, so scans 1, 2 and 3 are stored again.
            for (int i = offlineScanIndex - 1; i < scanCard.size(); i++) {
                db.addCardScan(scanCard.get(i));
            }
            Toast.makeText(this, "Update log fail.",
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Applies a key/card reply. With ErrorKey "00", all stored keys are replaced by the decrypted
     * entries in resultKey. The card statuses in resultCard then update the invalid-card table,
     * two preferences get today's date, and the scanner or tutorial opens. With any other code
     * nothing is stored, the scanner or tutorial opens and a failure toast is shown.
     */
    public void updateKeyCard(String resultKey, String resultCard, String ErrorKey) throws JSONException, IOException {

        JSONArray jsonArr = null;
        JSONArray jsonArr2 = null;
        int i = 0;
        byte[] encPublic = null;
        byte[] encDES = null;
        byte[] decryptedDES = null;

        // jsonArr is only built when resultKey is not empty.
        if (!resultKey.equals("")) {

            jsonArr = new JSONArray(resultKey);
        }
        if (ErrorKey.equals("00")) {
            // Old keys are cleared before the loop, so after this call only keys from this reply
            // remain.
            db.deleteAllKey();
            for (int j = 0; j < jsonArr.length(); j++) {
                String decryptString = null;
                try {
                    // ================decript=========================
                    byte[] decodeValueKey = Base64.decode(jsonArr.get(j).toString().getBytes(), Base64.DEFAULT);
                    decryptedDES = fixDes.decrypt(decodeValueKey);
                    decryptString = new String(decryptedDES);
                    decryptString = "[" + decryptString + "]";
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }

                // Names and values come unquoted, so quotes are added by text replacement.
                // Example: {PublicKey=AB, TDES=CD} becomes [{"PublicKey"= "AB", "TDES"= "CD"}]:
                // "=" opens a value quote, and ", " and "}" close it. org.json accepts = as the
                // name separator and the still-unquoted status name.
                String fixStringKey = decryptString.replace("PublicKey", "\"PublicKey\"");
                fixStringKey = fixStringKey.replace("=", "= \"");
                fixStringKey = fixStringKey.replace(", ", "\", ");
                fixStringKey = fixStringKey.replace("}", "\"}");
                fixStringKey = fixStringKey.replace("TDES", "\"TDES\"");
                fixStringKey = fixStringKey.replace("UpdateTime", "\"UpdateTime\"");
                fixStringKey = fixStringKey.replace("TimeCreated", "\"TimeCreated\"");
                fixStringKey = fixStringKey.replace("ExpiredTime", "\"ExpiredTime\"");


                jsonArr2 = new JSONArray(fixStringKey);

                String publicKey = jsonArr2.getJSONObject(0).getString("PublicKey");
                String des = jsonArr2.getJSONObject(0).getString("TDES");
                String updateTime = jsonArr2.getJSONObject(0).getString("UpdateTime");
                String timeCreated = jsonArr2.getJSONObject(0).getString("TimeCreated");
                String status = jsonArr2.getJSONObject(0).getString("status");
                String expiredTime = jsonArr2.getJSONObject(0).getString("ExpiredTime");

                // Trimmed because the replacements keep any spaces that were around the original
                // values.
                publicKey = publicKey.trim();
                des = des.trim();
                updateTime = updateTime.trim();
                timeCreated = timeCreated.trim();
                status = status.trim();
                expiredTime = expiredTime.trim();

                try {
                    // The public key and TDES value are re-encrypted with the same Triple-DES
                    // helper and Base64-encoded, so the database holds them in encrypted form.
                    encPublic = fixDes.encrypt(publicKey.getBytes());
                    encDES = fixDes.encrypt(des.getBytes());

                    // ================encrypt==========================
                    String encPublic64 = Base64.encodeToString(encPublic, Base64.DEFAULT);
                    String desPublic64 = Base64.encodeToString(encDES, Base64.DEFAULT);
                    // Only checks that TimeCreated is numeric. A non-numeric value throws
                    // NumberFormatException, which the GeneralSecurityException catch does not
                    // handle, so it leaves this method.
                    Long.parseLong(timeCreated);

                    Log.i("TimeCreated", timeCreated);
                    Log.i("encryptPublic size", " " + encPublic64.length());
                    Log.i("encryptDES size", " " + desPublic64.length());

                    // ExpiredTime arrives month-first with a 12-hour clock and AM/PM. It is
                    // rewritten year-first with the pattern openDatabase uses for the current
                    // time.
                    SimpleDateFormat f3 = new SimpleDateFormat("M/dd/yyyy hh:mm:ss a", Locale.US);
                    Date d2 = null;
                    try {
                        d2 = f3.parse(expiredTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    SimpleDateFormat f4 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss a", Locale.US);
                    expiredTime = f4.format(d2);

                    KeyClass kc = new KeyClass(encPublic64, desPublic64, updateTime, timeCreated, expiredTime);
                    db.addKey(kc);

                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }

            }

            // Card entries go through the same decrypt and quote-repair steps. Here a plain ","
            // closes a value, and the names are QRID, Status and Time.
            jsonArr2 = new JSONArray(resultCard);
            for (int d = 0; d < jsonArr2.length(); d++) {
                String decryptString2 = null;

                try {
                    // ================decript=========================
                    byte[] decodeValueKey = Base64.decode(jsonArr2.get(d).toString().getBytes(), Base64.DEFAULT);
                    decryptedDES = fixDes.decrypt(decodeValueKey);
                    decryptString2 = new String(decryptedDES);
                    decryptString2 = "[" + decryptString2 + "]";
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }


                String fixStringCard = decryptString2.replace("QRID", "\"QRID\"");
                fixStringCard = fixStringCard.replace("=", "= \"");
                fixStringCard = fixStringCard.replace(",", "\",");
                fixStringCard = fixStringCard.replace("}", "\"}");
                fixStringCard = fixStringCard.replace("Status", "\"Status\"");
                fixStringCard = fixStringCard.replace("Time", "\"Time\"");


                final JSONArray jsArr = new JSONArray(fixStringCard);
                // A card whose status is active, in any letter case, is removed from the invalid
                // list; any other status records it as invalid together with its time.
                for (i = 0; i < jsArr.length(); i++) {
                    String qrID = jsArr.getJSONObject(i).getString("QRID");
                    String status = jsArr.getJSONObject(i).getString("Status");
                    String time = jsArr.getJSONObject(i).getString("Time");

                    qrID = qrID.trim();
                    status = status.trim();
                    time = time.trim();

                    if (status.equalsIgnoreCase("active")) {
                        db.deleteInvalidCard(qrID);
                    } else {
                        CardClass cc = new CardClass(qrID, status, time);
                        db.addInvalidCard(cc);

                    }

                }
            }

            // Both preferences get today's date in day/month/year form, without the time.
            Calendar c = Calendar.getInstance();
            SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            String date = dateformat.format(c.getTime());
            SharedPreferences prefs2 = getSharedPreferences("lastUpdate", MODE_PRIVATE);
            SharedPreferences.Editor editor2 = prefs2.edit();
            editor2.putString("time", date);
            editor2.commit();
            // ==================Update Last Update Timestamp

            SimpleDateFormat dateformat2 = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            String date2 = dateformat2.format(c.getTime());
            SharedPreferences prefs3 = getSharedPreferences("lastUpdateTimstamp", MODE_PRIVATE);
            SharedPreferences.Editor editor3 = prefs3.edit();
            editor3.putString("time", date2);
            editor3.commit();


            SharedPreferences prefsTutorial = getSharedPreferences("tutorialPref", MODE_PRIVATE);
            String readTutorial = prefsTutorial.getString("tutorial", "");

            // Tutorial off: the scanner opens after 500 ms. Otherwise a first launch opens the
            // tutorial, whose return opens the scanner, and a repeat launch opens the scanner
            // directly.
            if (readTutorial.equals("off")) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    public void run() {
                        openScanner();
                    }
                }, 500);

            } else {
                SharedPreferences prefs = getSharedPreferences("alreadyLaunch", MODE_PRIVATE);
                String first_Time = prefs.getString("already_Launch", "");
                // ============First time open application======================
                if ((first_Time).equals("") || first_Time.equals(null) || first_Time.equals("no")) {

                    openTutorial();
                } else {
                    openScanner();
                }
            }

        } else {
            // Failure: no keys or cards change, so openScanner's keySize check decides whether the
            // stored keys are enough to scan.
            SharedPreferences prefsTutorial = getSharedPreferences("tutorialPref", MODE_PRIVATE);
            String readTutorial = prefsTutorial.getString("tutorial", "");

            if (readTutorial.equals("off")) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    public void run() {
                        openScanner();
                    }
                }, 500);

            } else {

                // The scanner opens first, and on a first launch the tutorial is started on top of
                // it, as in onCreate's offline path.
                openScanner();
                // ============First time open application=======================
                SharedPreferences prefs = getSharedPreferences("alreadyLaunch", MODE_PRIVATE);
                String first_Time = prefs.getString("already_Launch", "");

                if ((first_Time).equals("") || first_Time.equals(null) || first_Time.equals("no")) {

                    openTutorial();
                }

            }
            Toast.makeText(this, "Update failed", Toast.LENGTH_SHORT).show();
        }


    }
    /**
     * True only when an active network exists and reports connected; no active network counts as
     * offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
