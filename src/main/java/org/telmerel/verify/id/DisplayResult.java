/*
 * Checks a scanned QR code and shows the fields it carries. onCreate reads the format and the text
 * from the launch intent. It wires the action bar menu through declareListener, then sends
 * well-formed codes to decryptWithTDES and everything else to one of the error dialogs.
 * decryptWithTDES looks up that code's stored key and public key, decrypts the payload and checks
 * its RSA signature. It then loads the profile image, either through JsonWebService (whose reply
 * reaches getRefugee) or from the payload itself, and calls setData. setData rewrites the fields
 * into forAdapterData and attaches ItemAdapter, which pairs each field with a caption loaded from
 * MySQLiteHelper. The fields splitData, RSASignKey, forAdapterData and alertDialog carry state
 * between these steps, so their order matters.
 */
package org.telmerel.verify.id;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.telmerel.verify.id.classes.CaptionClass;
import org.telmerel.verify.id.classes.CardClass;
import org.telmerel.verify.id.helper.MySQLiteHelper;
import org.telmerel.verify.id.webservice.JsonWebService;

public class DisplayResult extends Activity{
	
	/**
	 * Built from a string resource in declareListener; it decrypts the per-code key and public key
	 * read from the database, and the image text returned online.
	 */
	private TripleDES fixDes;
	
	static final int update_offline_log = 11;
	
	/**
	 * The last dialog kept by reference; alertInvalidQR checks it so a second error dialog is not
	 * stacked over one already showing.
	 */
	private AlertDialog alertDialog;
	
	//Action_Bar
	private ImageButton btn_option;
	private RelativeLayout relative_menu;
		private Button btn_howtouse;
		private Button btn_about;
		private Button btn_settings;
	
	//variable
	private String scanned_format;
	private String scanned_data;

	private MySQLiteHelper db;
	/**
	 * Second pipe-separated field of the scan, the Base64 signature that checkSignature tests
	 * against the decrypted payload.
	 */
	private String RSASignKey;
	private String code;
	
	/**
	 * Revoked entries of the form "id|message", loaded from the database in declareListener and
	 * matched against field 1 of the payload in setData.
	 */
	private ArrayList<String> allInvalidQRID =  new ArrayList<String>();
	
	/**
	 * Decrypted payload fields, kept after decryptWithTDES so that getRefugee can fall back to the
	 * image in index 10.
	 */
	private String[] splitData;
	
	/**
	 * Written by getView on each call; getCount splits into its own local of the same name
	 * instead.
	 */
	private String[] forAdapterSplitData;
	
	/**
	 * Both are set to fixed strings in onCreate and only passed on to JsonWebService.
	 */
	private String imei;
	private String phone;
	
	private ItemAdapter iAdapter = new ItemAdapter();

	/**
	 * Pipe-joined display fields built by setData; ItemAdapter splits this on every getCount and
	 * getView call, so it must be set before the adapter is attached.
	 */
	private String forAdapterData;

	//ListView
	private ListView lv_display_result;
	
	//ImageView
	private ImageView img_profile;

	private TextView tv_message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_front_dynamic);
		
		scanned_format = getIntent().getExtras().getString("barcode_format");
		scanned_data = getIntent().getExtras().getString("scanned_data");
		
		ViewGroup actionbar = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_actionbar_dynamic_front, null);
		
    	ActionBar actionBar = getActionBar();
    	actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar. setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionbar);
        actionBar.show();
        
        imei = "imei";
        phone = "phone";
        
        // Must run before the checks below, because it creates db and fixDes and loads
        // allInvalidQRID, all of which those checks use.
        declareListener(actionbar);
		
        //If scanned data contain more hard wrong qr code that may causing force close, surround it with try and catch
        if(scanned_format.equalsIgnoreCase("QR_CODE")){
            // An empty scan skips the database lookup and goes straight to the error dialog.
            if(scanned_data.length() > 0){
            	// Any runtime failure on the path below, such as too few pipe fields or malformed
            	// Base64, lands in the catch and shows the same invalid-QR dialog.
            	try{
            		// A first field that matches a known caption marks the code as not encrypted,
            		// which is treated as invalid.
            		if(!checkNonEncrypted(scanned_data)){
            			// Expected layout is "code|signature|ciphertext"; index 0 selects the
            			// stored keys and index 2 is decrypted.
            			String[] splitFullData = scanned_data.split("\\|");
            			RSASignKey = splitFullData[1];
            			
            			db.getAllKeys();
            			
            			decryptWithTDES(splitFullData[0], splitFullData[2]);
            		}else{
            			alertInvalidQR();
            		}
            	}catch(Exception e){
            		alertInvalidQR();
            	}
            }else{
            	alertInvalidQR();
            }
        }else{
        	alertNotQR();
        }
		
	}
	
	private void declareListener(ViewGroup actionbar){
		
		//Action_Bar
		btn_option = actionbar.findViewById(R.id.btn_option);
		// btn_option lives in the inflated action bar view and is found there; the menu buttons
		// and other views come from the content layout set in onCreate.
		btn_howtouse = findViewById(R.id.btn_howtouse);
		btn_about = findViewById(R.id.btn_about);
		btn_settings = findViewById(R.id.btn_settings);
		relative_menu = findViewById(R.id.relative_menu);
		
		//ListView
		lv_display_result = findViewById(R.id.lv_display_result);
				
		tv_message = findViewById(R.id.tv_message);
		
		img_profile = findViewById(R.id.img_profile);
		
		fixDes = new TripleDES(getResources().getString(R.string.tdp));
		
		db = new MySQLiteHelper(DisplayResult.this);

		allInvalidQRID = db.getAllInvalidCard();
		
		btn_option.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View arg0) {
				// The option button toggles the drop-down menu between shown and gone.
				if(relative_menu.getVisibility() == View.VISIBLE){
					relative_menu.setVisibility(View.GONE);
				}else{
					relative_menu.setVisibility(View.VISIBLE);
				}
			}
		});
		
		btn_howtouse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Each menu entry hides the menu before starting its screen, so the menu is closed
				// when the user comes back.
				if(relative_menu.getVisibility() == View.VISIBLE){
					relative_menu.setVisibility(View.GONE);
				}
				
				Intent intent_howtouse = new Intent(DisplayResult.this, HowToUse_ViewPager.class);
				startActivity(intent_howtouse);
			}
		});
		
		btn_about.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View arg0) {
				if(relative_menu.getVisibility() == View.VISIBLE){
					relative_menu.setVisibility(View.GONE);
				}
				
				Intent intent_about = new Intent(DisplayResult.this, AboutUs.class);
				startActivity(intent_about);
			}
		});
		
		btn_settings.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				if(relative_menu.getVisibility() == View.VISIBLE){
					relative_menu.setVisibility(View.GONE);
				}
				
				Intent intent_settings = new Intent(DisplayResult.this, Settings.class);
				startActivity(intent_settings);
			}
		});
		
	}
	
	/**
	 * Returns true when the text before the first "|" matches an existing caption; a scan without
	 * any "|" is looked up whole.
	 */
	private boolean checkNonEncrypted(String fullString){
		String[] splitFullData = fullString.split("\\|");
		return db.CheckForExistingCaption(splitFullData[0]);
	}
	
	/**
	 * Expects at least ten fields: 0 document type, 1 QR id, 2 document ID, 5 valid-to, 6 gender,
	 * 7 country, 8 valid-from, 9 birth date. forAdapterData is rebuilt only when the QR id is not
	 * empty.
	 */
	public void setData(String[] splitData){
		
		String document_ID = splitData[2];
		
		String qr_id = splitData[1];
		if(!qr_id.isEmpty()){
			// Only the first matching revoked entry is shown, because of the break; the fields are
			// still laid out below even when the document is revoked.
			for(int i = 0; i < allInvalidQRID.size(); i++){
				String[] split_Result = allInvalidQRID.get(i).split("\\|");
				
				if(qr_id.equals(split_Result[0])){
					tv_message.setText(split_Result[1]);
					tv_message.setVisibility(View.VISIBLE);
					
					TextView tv = new TextView(this);
			        tv.setText("The document you scanned is no longer valid. Please contact TELMEREL."
			        		+ "\n\nDokumen yang anda pindai tidak lagi sah. Mohon hubungi TELMEREL.");
			        tv.setGravity(Gravity.CENTER_HORIZONTAL);
			        tv.setPadding(20, 20, 20, 20);
					
					// set alert dialog
					AlertDialog.Builder alBuilderAlert = new AlertDialog.Builder(DisplayResult.this);
					alBuilderAlert.setTitle(split_Result[1]);
					alBuilderAlert.setView(tv)
									.setCancelable(true)
									.setNegativeButton("OK",
											  new DialogInterface.OnClickListener(){
												public void onClick(DialogInterface dialog, int id){
													dialog.cancel();
												}
											  });
					alBuilderAlert.create().show();
					break;
				}
			}
			
			String validTo = splitData[5];
			String validFrom = splitData[8];
			String birthDate = splitData[9];
	
			// Dates arrive as eight digits and get slashes after the fourth and sixth digit, so
			// "12345678" becomes "1234/56/78"; a shorter value throws
			// StringIndexOutOfBoundsException.
			String validTo_fix = validTo.substring(0, 4) + "/" + validTo.substring(4, 6) + "/" + validTo.substring(6, 8);
			String validFrom_fix = validFrom.substring(0, 4) + "/" + validFrom.substring(4, 6) + "/" + validFrom.substring(6, 8);
			String birthDate_fix = birthDate.substring(0, 4) + "/" + birthDate.substring(4, 6) + "/" + birthDate.substring(6, 8);

			String gender_result = null;
			String gender = splitData[6];

			// Any value other than exactly "M" gets the female label, including an empty field.
			if(gender.equals("M")){
				gender_result = "Lelaki - M";
			}else{
				gender_result = "Perempuan - F";
			}

			String country = splitData[7];
			try{
				// Each asset line is "code<whitespace>name"; the split limit of 2 keeps names
				// containing spaces whole. With no match the raw code is kept.
				InputStream textFileStream = getAssets().open("country.txt");
				BufferedReader br = new BufferedReader(new InputStreamReader(textFileStream));
				String line;
				
				while ((line = br.readLine()) != null) {
					String db_line[] = line.split("\\s+", 2);
					
					if (db_line[0].equals(country)) {
						country = db_line[1];
						break;
					}
				}
				br.close();
			}catch(Exception e){
				AlertDialog.Builder alBuilderAlert = new AlertDialog.Builder(DisplayResult.this);
				alBuilderAlert.setTitle("Error");
				
				alBuilderAlert.setMessage("Country not exist")
								.setCancelable(true)
								.setNegativeButton("OK", new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int id){
										dialog.cancel();
									}
								});
				
				alBuilderAlert.create().show();
			}
			
			// Ten fields with the image in index 10 left out; the three dates are replaced by
			// their slashed forms and gender and country by their display text.
			forAdapterData = splitData[0] + "|" + splitData[1] + "|" + splitData[2] + "|" + splitData[3] + "|" + splitData[4] + "|"
					+ validTo_fix + "|" + gender_result + "|" + country + "|" + validFrom_fix + "|" + birthDate_fix;
			
		}
		
		lv_display_result = findViewById(R.id.lv_display_result);
		// Attaching the adapter here, after forAdapterData is built, is what lets getCount and
		// getView split it.
		lv_display_result.setAdapter(iAdapter);
		
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
		String savedDate = sdf.format(cal.getTime());
		
		// A scan is written to the local log only while offline, with the document ID and a
		// "dd/MM/yyyy HH:mm:ss" timestamp.
		if(!isNetworkAvailable()){
			
			db.addCardScan(new CardClass(document_ID, savedDate));
			
		}
	}
	
	
	/**
	 * Either branch below ends in a dialog or in setData. Missing keys lead to the update or
	 * read-error dialog, a decryption failure to a rescan prompt, and a bad signature to an
	 * invalid-document dialog.
	 */
	public void decryptWithTDES(String code, String dataToDecrypt){
		
		String strEncryptedDES = db.getSelectedDES(code);
		String strEncryptedPublic = db.getSelectedPublic(code);
		
		String decrypted_data = "";
		
		String publicKey = "";
		
		
		// No stored key or public key for this code means the local key set lacks it. What happens
		// then depends on the stored last-update day.
		if(strEncryptedDES.equals("") || strEncryptedPublic.equals("")){
			
			SharedPreferences lastUpdatePrefs = getSharedPreferences("lastUpdate", MODE_PRIVATE);
			String last_update = lastUpdatePrefs.getString("time", "");
			
			Date dateOfUpdate = null;
			SimpleDateFormat lastUpdateFormat = new SimpleDateFormat("dd/MM/yyyy");
			try {
				// A missing preference is the empty string, which fails to parse and leaves
				// dateOfUpdate null.
				dateOfUpdate = lastUpdateFormat.parse(last_update);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat todayFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
			// Today is formatted and parsed back so that its time of day is dropped, making it
			// comparable with the day-only update date.
			String formattedToday = todayFormat.format(cal.getTime());
			Date today = null;
			SimpleDateFormat todayParser = new SimpleDateFormat("dd/MM/yyyy");
			try {
				today = todayParser.parse(formattedToday);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// Never updated, or last updated before today, means an update is needed. The same day
			// means the keys are current but the code is unknown. A stored day later than today
			// matches neither branch and no dialog is shown.
			if (dateOfUpdate == null || today.after(dateOfUpdate)) {
				SharedPreferences alreadyLaunch = getSharedPreferences("alreadyLaunch", MODE_PRIVATE);
	            SharedPreferences.Editor edit_status = alreadyLaunch.edit();
	            edit_status.putString("already_Launch", "yes");
	            edit_status.commit();
				
				TextView tv = new TextView(this);
				tv.setText("The application needs an update. Please activate your mobile data or wi-fi."
						+ "\nAplikasi perlu diperbaharui . Mohon aktifkan data seluler atau wi-fi");
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setPadding(20, 20, 20, 20);
				
				// set alert dialog
				AlertDialog.Builder alBuilderAlert = new AlertDialog.Builder(DisplayResult.this);
				alBuilderAlert.setTitle("Alert");
				alBuilderAlert.setView(tv)
				.setCancelable(false)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								
								// OK closes this screen and opens MainActivity.
								finish();
								Intent intent = new Intent(DisplayResult.this, MainActivity.class);
								startActivity(intent);
							}
				});
				
				// Listener for back key button function
				alBuilderAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// A released, uncancelled back key is handled and returns true. Any other
						// key event also closes the dialog and this screen and opens MainActivity,
						// but returns false.
						if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)
								&& !event.isCanceled()) {
							dialog.cancel();
							dialog.dismiss();
							finish();
							
							Intent intent = new Intent(DisplayResult.this, MainActivity.class);
							startActivity(intent);
							return true;
						}
						dialog.cancel();
						dialog.dismiss();
						finish();
						startActivity(new Intent(DisplayResult.this, MainActivity.class));
						return false;
					}
				});
	
				alBuilderAlert.create().show();
				
			}else if(today.equals(dateOfUpdate)){
				
				SharedPreferences alreadyLaunch = getSharedPreferences("alreadyLaunch", MODE_PRIVATE);
	            SharedPreferences.Editor edit_status = alreadyLaunch.edit();
	            edit_status.putString("already_Launch", "yes");
	            edit_status.commit();
	            
	            TextView tv = new TextView(this);
				tv.setText("Unable to read QR code. Please try again. If the problem persists, please contact TELMEREL.\n" +
						"Tidak dapat membaca kode QR. Mohon coba lagi. Apabila masalah tetap muncul, mohon menghubungi TELMEREL");
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setPadding(20, 20, 20, 20);
				
				// set alert dialog
				AlertDialog.Builder alBuilderAlert = new AlertDialog.Builder(DisplayResult.this);
				alBuilderAlert.setTitle("Error");
				alBuilderAlert.setView(tv)
				.setCancelable(true)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								dialog.dismiss();
								finish();
								Intent intent = new Intent(DisplayResult.this, MainActivity.class);
								startActivity(intent);
							}
				});
				
				
				// Listener for back key button function
				alBuilderAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)
								&& !event.isCanceled()) {
							dialog.cancel();
							dialog.dismiss();
							finish();
							
							Intent intent = new Intent(DisplayResult.this, MainActivity.class);
							startActivity(intent);
							return true;
						}
						dialog.cancel();
						dialog.dismiss();
						finish();
						startActivity(new Intent(DisplayResult.this, MainActivity.class));
						return false;
					}
				});
	
				// Stored in alertDialog so a later alertInvalidQR call does not stack a second
				// dialog on this one.
				alertDialog = alBuilderAlert.create();
				alertDialog.show();
			}
			
		}else{
			
			try {
				// Two layers: fixDes decrypts the stored Base64 key and public key, then the
				// decrypted key text builds a second TripleDES that decrypts the scanned Base64
				// payload.
				byte[] unEncryptedDES = fixDes.decrypt(Base64.decode(strEncryptedDES.getBytes(), Base64.DEFAULT));
				byte[] unEncryptedPublic = fixDes.decrypt(Base64.decode(strEncryptedPublic.getBytes(), Base64.DEFAULT));
				
				publicKey = new String(unEncryptedPublic);
				
				TripleDES tdp = new TripleDES(new String(unEncryptedDES));
				
				byte[] result = tdp.decrypt(Base64.decode(dataToDecrypt.getBytes(), Base64.DEFAULT));
				
				decrypted_data = new String(result);
			} catch (Exception e) {
	            TextView tv = new TextView(this);
				tv.setText("Unable to read QR code. Please try again. If the problem persists, please contact TELMEREL.\n" +
						"Tidak dapat membaca kode QR. Mohon coba lagi. Apabila masalah tetap muncul, mohon menghubungi TELMEREL");
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setPadding(20, 20, 20, 20);
				
				// set alert dialog
				AlertDialog.Builder alBuilderAlert = new AlertDialog.Builder(DisplayResult.this);
				alBuilderAlert.setTitle("Error");
				alBuilderAlert.setView(tv)
				.setCancelable(true)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							// OK starts a new scan from this activity with CaptureActivity instead
							// of closing the screen.
							public void onClick(DialogInterface dialog, int id) {
								IntentIntegrator integrator = new IntentIntegrator(DisplayResult.this);
								integrator.setCaptureActivity(CaptureActivity.class);
								integrator.initiateScan();
								dialog.cancel();
							}
				});
				
				// Listener for back key button function
				alBuilderAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)
								&& !event.isCanceled()) {
							dialog.cancel();
							IntentIntegrator integrator = new IntentIntegrator(DisplayResult.this);
							integrator.setCaptureActivity(CaptureActivity.class);
							integrator.initiateScan();
							return true;
						}
						return false;
					}
				});
				alBuilderAlert.create().show();
				// nothing was decrypted, so there is no data to verify
				return;
			}
			
			// The signature covers the whole decrypted text, not the split fields.
			splitData = decrypted_data.split("\\|");
			
			try {
				
				// InvalidKeyException and SignatureException fall to the catches below.
				// checkSignature turns an unknown algorithm or a malformed key into false, which
				// shows the invalid-document dialog.
				if(checkSignature(decrypted_data, RSASignKey, publicKey)){
		
					code = splitData[0];
					
					// Online, the image is requested by document ID through JsonWebService.
					// Offline, it comes from payload field 10.
					if(isNetworkAvailable()){
						String documentId = splitData[2];
						JsonWebService webService = new JsonWebService(DisplayResult.this, MainActivity.get_refugee, phone, imei, documentId);
						webService.execute();
					}else{
						setImage(splitData[10]);
					}
					// Runs in both branches, so the text fields appear whether or not the image
					// request has been answered yet.
					setData(splitData);
				}else{
					TextView tv = new TextView(this);
					tv.setText("The document you scanned does not appear to be valid. Please contact TELMEREL.\n" +
							"Dokumen yang anda pindai tidak valid. Mohon menghubungi TELMEREL");
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
					tv.setPadding(20, 20, 20, 20);
					
					// set alert dialog
					AlertDialog.Builder alBuilderAlert = new AlertDialog.Builder(DisplayResult.this);
					alBuilderAlert.setTitle("Error");
					alBuilderAlert.setView(tv)
									.setCancelable(true)
									.setNegativeButton("OK",
												new DialogInterface.OnClickListener() {
													// OK only ends this activity, unlike the update
													// dialogs, which also start MainActivity.
													public void onClick(DialogInterface dialog, int id) {
														
														finish();
													}
												});
					
					// Listener for back key button function
					alBuilderAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)
									&& !event.isCanceled()) {
								dialog.cancel();
								finish();
								return true;
							}
							return false;
						}
					});
					
					alBuilderAlert.create().show();
				}
			} catch (InvalidKeyException e) {
				e.printStackTrace();
				alertInvalidQR();
			} catch (SignatureException e) {
				e.printStackTrace();
				alertInvalidQR();
			}
		}
	}
	
	/**
	 * The public key must be Base64 X.509 SubjectPublicKeyInfo bytes, and the signature is checked
	 * as SHA-512 with RSA over the String's default-charset bytes. A malformed Base64 string
	 * throws IllegalArgumentException, which reaches the catch in onCreate.
	 */
	public boolean checkSignature(String data, String getSignature, String publicKey) throws InvalidKeyException, SignatureException {
		Signature sign = null;
		byte[] unEncoded;
		byte[] publicKey_in_bytes;
		KeyFactory fact;
		try {
			fact = KeyFactory.getInstance("RSA");
			sign = Signature.getInstance("SHA512WithRSA");
			publicKey_in_bytes = Base64.decode(publicKey, Base64.DEFAULT);
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKey_in_bytes);
			PublicKey pubKey = fact.generatePublic(pubKeySpec);

			sign.initVerify(pubKey);
			sign.update(data.getBytes());

			unEncoded = Base64.decode(getSignature, Base64.DEFAULT);
			
			return sign.verify(unEncoded);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			return false;
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // True only when an active network exists and reports itself connected.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	public void alertInvalidQR(){
		// Does nothing while a tracked dialog is still showing. This matters because getView can
		// call this once per row.
		if(alertDialog != null && alertDialog.isShowing()){
			Log.i("Already display dialog", "not Showing");
		}else{
			TextView tv = new TextView(this);
			tv.setText("Unable to read QR code. Please try again. If the problem persists, please contact TELMEREL.\n" +
					"Tidak dapat membaca kode QR. Mohon coba lagi. Apabila masalah tetap muncul, mohon menghubungi TELMEREL\n");
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setPadding(20, 20, 20, 20);
			
			// set alert dialog
			AlertDialog.Builder alBuilderAlert = new AlertDialog.Builder(DisplayResult.this);
			alBuilderAlert.setTitle("Error");
			alBuilderAlert.setView(tv)
							.setCancelable(true)
							.setNegativeButton("OK",
									new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int id){
											  dialog.cancel();
											  dialog.dismiss();
											  finish();
										}
									});
			
			// Listener for back key button function
			alBuilderAlert.setOnKeyListener(new DialogInterface.OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
					
					if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()){
						  dialog.cancel();
						  dialog.dismiss();
						  finish();
						return true;
					}
					// Any key event other than a released back key also closes the dialog and ends
					// the activity, returning false.
					dialog.cancel();
					dialog.dismiss();
					finish();
					return false;
				}
			});
			
			alertDialog = alBuilderAlert.create();
			alertDialog.show();
		}
	}
	
	public void alertNotQR(){
		TextView tv = new TextView(this);
		tv.setText("The QR code is not in the correct format.\nKode QR tidak dalam format yang benar\n");
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setPadding(20, 20, 20, 20);
		
		// set alert dialog
		AlertDialog.Builder alBuilderAlert = new AlertDialog.Builder(DisplayResult.this);
		alBuilderAlert.setTitle("Error");
		alBuilderAlert.setView(tv)
						.setCancelable(true)
						.setNegativeButton("OK",
								new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int id){
										// The activity is finished before the dialog is cancelled;
										// the back-key path below cancels first.
										finish();
										dialog.cancel();
									}
								});
		
		// Listener for back key button function
		alBuilderAlert.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
				
				if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()){
					  dialog.cancel();
					  finish();
					return true;
				}
				return false;
			}
		});
		
		// Kept in alertDialog, so an alertInvalidQR call made while this dialog is up is
		// suppressed.
		alertDialog = alBuilderAlert.create();
		alertDialog.show();
	}
	
	public void setImage(String imgSetImg){
		// Clears the old image first, so if BitmapFactory cannot decode the bytes and returns
		// null, the view stays empty.
		img_profile.setImageBitmap(null);
		
		// Every '=' is removed from the text before decoding, not only trailing padding.
		imgSetImg = imgSetImg.replace("=", "");
		byte[] byteImgString = Base64.decode(imgSetImg, Base64.DEFAULT);
		Bitmap bmp = BitmapFactory.decodeByteArray(byteImgString, 0, byteImgString.length);
		
		img_profile.setImageBitmap(bmp);
	}
	
	/**
	 * A code of "00" means the reply holds an image text encrypted with fixDes. Any other code
	 * falls back to the image in payload field 10 and shows a toast.
	 */
	public void getRefugee(String dataJSON, String code) throws JSONException {
		String imgString = null;
		if(code.equals("00")){
			try {
				// The decrypted bytes are themselves Base64 text, which setImage decodes again
				// into a bitmap.
				byte[] encryptedImg = fixDes.decrypt(Base64.decode(dataJSON.getBytes(), Base64.DEFAULT));
				imgString = new String(encryptedImg);
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			}
			
			setImage(imgString);
		}else{
			setImage(splitData[10]);
			Toast.makeText(DisplayResult.this, "Fail to get image online", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds one caption/value row per entry. The captions come from the caption whose document
	 * type equals field 0 of forAdapterData.
	 */
	class ItemAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			
			// The row count is the heading plus each pipe-separated entry of the matched caption
			// code. A code of "A|B" gives "Document Type / Jenis Dokumen|A|B", which is 3 rows; no
			// match gives 1, since split drops the trailing empty entry.
			List<CaptionClass> db_all_caption = db.getAllCaptions();

			String getDocuCode = "";
			String[] forAdapterSplitData = forAdapterData.split("\\|");
			
			Log.i("DocumentType", forAdapterSplitData[0]);

			for(int i = 0; i < db_all_caption.size(); i++){
				if(db_all_caption.get(i).getDocTypes().equals(forAdapterSplitData[0])){
					getDocuCode = db_all_caption.get(i).getCodeCaption();
					break;
				}
			}
			
			String combinedCaptions = "Document Type / Jenis Dokumen" + "|" + getDocuCode;
			
			String[] splitCaptions = combinedCaptions.split("\\|");
			
			return splitCaptions.length;
			
		}

		@Override
		public Object getItem(int position) {

			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;

			// Inflates and caches the two text views only for a new row, reusing the tag's holder
			// when a row view is recycled.
			if(convertView == null){
				
				convertView = getLayoutInflater().inflate(R.layout.custom_display_result_adapter, parent, false);
				
				holder = new ViewHolder();
				
				holder.tv_caption = convertView.findViewById(R.id.tv_caption);
	   			holder.tv_show_result = convertView.findViewById(R.id.tv_show_result);
		   		
		   		convertView.setTag(holder);
				
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The caption list is read again from the database for every row drawn.
			List<CaptionClass> db_all_caption = db.getAllCaptions();

			String getDocuCode = "";
			String getDocuDesc = "";
			forAdapterSplitData = forAdapterData.split("\\|");

			for(int i = 0; i < db_all_caption.size(); i++){
				if(db_all_caption.get(i).getDocTypes().equals(forAdapterSplitData[0])){
					// splitCaptions starts with the "Document Type" heading followed by the
					// matched caption entries; without a match it is a single empty string.
					getDocuCode = "Document Type / Jenis Dokumen" + "|" + db_all_caption.get(i).getCodeCaption();
					getDocuDesc = db_all_caption.get(i).getCodeDescription();
					break;
				}
			}
			
			String[] splitCaptions = getDocuCode.split("\\|");
			
			// Document type "01" gets its dates re-parsed with cardDateFormat and re-printed with
			// displayDateFormat; other types show the stored text as is.
			if(forAdapterSplitData[0].equals("01")){
				
				Date cardDate = null;
				SimpleDateFormat cardDateFormat = new SimpleDateFormat("yyyy/mm/dd", Locale.US);
				
				String joinedValues = null;
				for(int i = 0; i < forAdapterSplitData.length; i++){
					
					if(i == 0){
						// Field 0 is shown as the caption's description. Field 1 contributes only
						// a separator, so the QR id is not displayed for this type.
						joinedValues = getDocuDesc;
						
					}else if(i == 1){
						joinedValues += "|";

					}else if(i == 5){
						
						// A value that does not parse is replaced by a fixed fallback string. At
						// indexes 8 and 9 a failure keeps whatever cardDate held from the previous
						// date.
						try{
							cardDate = cardDateFormat.parse(forAdapterSplitData[i]);	
						}catch (Exception e) {
							e.printStackTrace();
							try {
								cardDate = cardDateFormat.parse("2016/09/08");	
							} catch (ParseException e1) {
								e1.printStackTrace();
							}
						}
		
						SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/mm/yyyy", Locale.US);
						String formattedDate = displayDateFormat.format(cardDate);
						joinedValues += formattedDate;
						joinedValues += "|";

					}else if(i == 8){
						
						try{
							cardDate = cardDateFormat.parse(forAdapterSplitData[i]);	
						}catch (Exception e) {
							e.printStackTrace();
						}
						
						SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/mm/yyyy", Locale.US);
						String formattedDate = displayDateFormat.format(cardDate);
						joinedValues += formattedDate;
						joinedValues += "|";

					}else if(i == 9){
						
						try{
							cardDate = cardDateFormat.parse(forAdapterSplitData[i]);	
						}catch (Exception e) {
							e.printStackTrace();
						}
						
						SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/mm/yyyy", Locale.US);
						String formattedDate = displayDateFormat.format(cardDate);
						joinedValues += formattedDate;
						joinedValues += "|";

					}else if(i == (forAdapterSplitData.length - 1)){
						joinedValues += forAdapterSplitData[i];

					}else{
						joinedValues += forAdapterSplitData[i];
						joinedValues += "|";
					}
				}
				
				// With ten fields this gives nine values: the description, fields 2 to 4, date 5,
				// gender, country, date 8 and date 9.
				String[] splitValues = joinedValues.split("\\|");
				
				Log.i("Caption length", String.valueOf(splitCaptions.length));
				Log.i("splitForCardData length", String.valueOf(splitValues.length));
				
				// The captions must also number nine, or no text is set and the invalid-QR dialog
				// is requested instead.
				if(splitCaptions.length == splitValues.length){
					holder.tv_caption.setText(splitCaptions[position]);
		   			holder.tv_show_result.setText(splitValues[position]);
				}else{
					alertInvalidQR();
				}
			}else{
				// Other types keep every field: the description replaces field 0, then fields 1 to
				// 9 follow, giving ten values.
				String joinedValues = null;
				for(int i = 0; i < forAdapterSplitData.length; i++){
					if(i == 0){
						joinedValues = getDocuDesc;
						joinedValues += "|";

					}else if(i == (forAdapterSplitData.length - 1)){
						joinedValues += forAdapterSplitData[i];

					}else{
						joinedValues += forAdapterSplitData[i];
						joinedValues += "|";
					}
				}
				
				String[] splitValues = joinedValues.split("\\|");
				
				String prefixedCaptions = "";
				// splitCaptions already begins with the heading, so the heading is added once more
				// and prefixedCaptions ends up one entry longer than splitCaptions.
				for(int i = 0; i < splitCaptions.length; i++){
					if(i == 0){
						prefixedCaptions = "Document Type / Jenis Dokumen";
						prefixedCaptions += "|" + splitCaptions[i] + "|";

					}else if(i == (splitCaptions.length - 1)){
						prefixedCaptions += splitCaptions[i];

					}else{
						prefixedCaptions += splitCaptions[i];
						prefixedCaptions += "|";
					}
				}
				String[] splitPrefixedCaptions = prefixedCaptions.split("\\|");
				
				Log.i("Caption length", String.valueOf(splitPrefixedCaptions.length));
				Log.i("splitForCardData length", String.valueOf(splitValues.length));
				
				// When the counts differ, the row is left blank or keeps its recycled text, and no
				// dialog is shown.
				if(splitPrefixedCaptions.length == splitValues.length){
					holder.tv_caption.setText(splitPrefixedCaptions[position]);
		   			holder.tv_show_result.setText(splitValues[position]);
				}
			}
	   		
			
			return convertView;
		}
		
		private class ViewHolder{
	   		public TextView tv_caption;
	   		public TextView tv_show_result;
	   	}
		
	}
	
}
