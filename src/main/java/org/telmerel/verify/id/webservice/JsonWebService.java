/*
 * Runs one remote call off the UI thread and hands the JSON reply to the screen that started it.
 * The module number chosen at construction picks both the CallWebService method run in
 * doInBackground and the callback run in onPostExecute. The reply text passes between the two in
 * jsonStr. A progress dialog shown before the call is dismissed after the callback. Network and
 * parsing failures fall back to the same callback with fixed empty or failure values, so a known
 * module's callback runs whether or not the call succeeded, given a context of the right type.
 */
package org.telmerel.verify.id.webservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.telmerel.verify.id.CustomProgressDialog;
import org.telmerel.verify.id.DisplayResult;
import org.telmerel.verify.id.MainActivity;

public class JsonWebService extends AsyncTask<Void, Void, Void> {
    //constants for modules
    static final int update_key_card = 2,
            get_refugee = 3,
            get_caption = 4,
            update_offline_log = 11;

    /**
     * Created in onPreExecute. It stays null if creation fails and is cleared after dismissal.
     */
    CustomProgressDialog pDialog;
    Context context;
    int module;
    /**
     * Reply text passed from doInBackground to onPostExecute.
     */
    String jsonStr="";
    String mobile;
    String imei;
    String qrID;
    String time;
    CallWebService webService = new CallWebService();

    /**
     * Constructor untuk call get_caption
     *
     * @param context
     * @param module
     */
    public JsonWebService(Context context, int module) {
        this.context = context;
        this.module = module;
    }

    /**
     * For get_refugee, which needs qrID, mobile and imei.
     */
    public JsonWebService(Context context, int module, String mobile, String imei, String qrID) {
        this.context = context;
        this.module = module;
        this.mobile = mobile;
        this.imei = imei;
        this.qrID = qrID;
    }

    /**
     * For update_key_card and update_offline_log, which also need time.
     */
    public JsonWebService(Context context, int module, String mobile, String imei, String qrID, String time) {
        this.context = context;
        this.module = module;
        this.mobile = mobile;
        this.imei = imei;
        this.qrID = qrID;
        this.time = time;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            // A failure here is only logged: the call still runs and pDialog stays null.
            pDialog = new CustomProgressDialog(context);
            pDialog.setCancelable(false);
            pDialog.show();
        } catch (Exception e) {
            Log.e("pDialog Problem", e.toString());
            e.printStackTrace();
        }
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // Starts empty, so a call that throws leaves "" for onPostExecute to fail on.
        jsonStr ="";
        switch (module) {
            case get_caption:
                try {
                    jsonStr = webService.getCaption();
                } catch (Exception e) {
                    Log.e("getCaption", e.toString());
                }
                break;
            case update_key_card:
                try {
                    // qrID and time fill the timeKey and timeInvalid slots. For example, a task
                    // built with qrID "A" and time "B" sends timeKey=A and timeInvalid=B.
                    jsonStr = webService.updateKeyCard(mobile, imei, qrID, time);
                } catch (Exception e) {
                    Log.e("update_key_card", e.toString());
                }
                break;
            case get_refugee:
                try {
                    jsonStr = webService.getRefugee(qrID, mobile, imei);
                } catch (Exception e) {
                    Log.e("get_card_by_id", e.toString());
                }
                break;
            case update_offline_log:
                try {
                    jsonStr = webService.updateLog(mobile, imei, qrID, time);
                } catch (Exception e) {
                    Log.e("update_offline_log", e.toString());
                }
                break;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        switch (module) {
            case get_caption:
                try {
                    // Modules 2, 4 and 11 require the context to be a MainActivity; module 3
                    // requires a DisplayResult.
                    MainActivity main = (MainActivity) this.context;
                    // An empty reply, the timeout text "97", or a body missing the expected keys
                    // all throw here and reach the catch below.
                    JSONObject json = new JSONObject(jsonStr);
                    main.getCaption(json.getString("Data1"), json.getString("ResponseCode"));
                } catch (Exception e) {
                    Log.e("get_caption", e.toString());
                    MainActivity main = (MainActivity) this.context;
                    try {
                        // Fallback values: an empty caption with response code "00".
                        main.getCaption("", "00");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                break;
            case update_key_card:
                try {
                    MainActivity main = (MainActivity) this.context;
                    JSONObject json = new JSONObject(jsonStr);
                    // Passes Data1, Data2 and ResponseCode, in that order.
                    main.updateKeyCard(json.getString("Data1"), json.getString("Data2"), json.getString("ResponseCode"));
                } catch (Exception e) {
                    Log.e("update_key_card", e.toString());
                    MainActivity main = (MainActivity) this.context;
                    try {
                        // On failure, all three values are empty strings.
                        main.updateKeyCard("", "", "");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    Log.e("update_key_card", e.toString());
                    Log.e("Connection Failed", "Connection to Server Failed, Check your internet status.");
                }
                break;
            case get_refugee:
                try {
                    DisplayResult displayResult = (DisplayResult) this.context;
                    JSONObject json = new JSONObject(jsonStr);
                    // This reply is read from the key "Data", not "Data1".
                    displayResult.getRefugee(json.getString("Data"), json.getString("ResponseCode"));
                } catch (Exception e) {
                    Log.e("get_refugee", e.toString());
                    Log.e("Connection Failed", "Cannot get image online");
                    DisplayResult displayResult = (DisplayResult) this.context;
                    try {
                        displayResult.getRefugee("", "");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                break;
            case update_offline_log:
                try {
                    MainActivity main = (MainActivity) this.context;
                    JSONObject json = new JSONObject(jsonStr);
                    main.updateOfflineLog(json.getString("Data"), json.getString("ResponseCode"));
                } catch (Exception e) {
                    MainActivity main = (MainActivity) this.context;
                    try {
                        // An offline-log failure is reported with response code "fail" rather than
                        // an empty string.
                        main.updateOfflineLog("", "fail");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    catch (IOException e2){
                        e2.printStackTrace();
                    }
                }
                break;
        }

        // Runs after the callback for every module, including unknown ones.
        if (pDialog != null) {
            try {
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            } catch (final IllegalArgumentException e) {
                Log.d("Error", e.toString());
            } catch (final Exception e) {
                Log.d("Error Exception - >", e.toString());
            } finally {
                // Cleared even if dismissal throws, so any later check finds no dialog.
                pDialog = null;
            }
        }
    }

    /**
     * Builds a cancelable dialog whose only button, OK, cancels it. Like any dialog, it must be
     * shown from the UI thread with a context that can display windows.
     */
    public void showAlertDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                context);
        builder.setTitle(title);
        builder.setMessage(message).setCancelable(true).setNegativeButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }
}
