/*
 * Runs a camera screen that accepts one QR code at a time and hands its text to DisplayResult.
 * Each scan is armed with decodeSingle, which delivers one result to the shared callback. The scan
 * is armed again when the result screen returns, when an error dialog is closed, and in onResume.
 * A non-QR code or an empty QR text shows a bilingual error dialog instead. A help button toggles
 * a menu whose buttons close it and open the how-to, about and settings screens, and a flash
 * button toggles the torch.
 */
package org.telmerel.verify.id;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

public class CaptureActivity extends Activity {
	
	private DecoratedBarcodeView barcodeView;
	/**
	 * Holds the last dialog built by either alert method; alertInvalidQR checks it to avoid
	 * stacking a second dialog.
	 */
	private AlertDialog alertDialog;	
	private ImageView imageView_scannedQR;	
	private ImageButton img_button_help;
	private ImageButton image_btn_flash;
	private RelativeLayout relative_menu;
	/**
	 * Mirrors whether this screen last switched the torch on; it is set false in xmlDeclaration
	 * and only changed by the flash button.
	 */
	private Boolean torchStatus;
	private Button btn_howtouse, btn_about, btn_settings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.capture);
		getActionBar().hide();
		
		// Views must be looked up before decodeSingle and the listeners below use them; this also
		// sets torchStatus to false so it can be unboxed safely on the first tap.
		xmlDeclaration();		
		barcodeView.decodeSingle(callback);
		// Hiding the viewfinder overlay leaves only the camera preview.
		barcodeView.getViewFinder().setVisibility(View.GONE);
		
		image_btn_flash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On devices without a flash the tap does nothing and torchStatus keeps its value.
				if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
					if (torchStatus) {
						barcodeView.setTorchOff();
						torchStatus = false;
					} else {
						barcodeView.setTorchOn();
						torchStatus = true;
					}
				}				
			}
		});	
			
		img_button_help.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// This toggles the menu open or closed.
				if (relative_menu.getVisibility() == View.VISIBLE){
					relative_menu.setVisibility(View.GONE);
				}else{
					relative_menu.setVisibility(View.VISIBLE);
				}				
			}
		});
		
		btn_howtouse.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The menu is closed first so it is not still open when the user comes back to
				// this screen.
				if(relative_menu.getVisibility() == View.VISIBLE){
					relative_menu.setVisibility(View.GONE);
				}
				Intent intentHowToUse = new Intent(CaptureActivity.this, HowToUse_ViewPager.class);
				startActivity(intentHowToUse);				
			}
		});
		
		btn_about.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(relative_menu.getVisibility() == View.VISIBLE){
					relative_menu.setVisibility(View.GONE);
				}
				Intent intentAboutUs = new Intent(CaptureActivity.this, AboutUs.class);
				startActivity(intentAboutUs);
			}
		});
		
		btn_settings.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (relative_menu.getVisibility() == View.VISIBLE){
					relative_menu.setVisibility(View.GONE);
				}
				Intent intentSettings = new Intent(CaptureActivity.this, Settings.class);
				startActivity(intentSettings);
			}
		});
	}	
	
	/**
	 * Receives each single-shot decode: a QR code with text is frozen on screen and then sent on,
	 * while every other outcome clears the image and shows an error dialog.
	 */
	private BarcodeCallback callback = new BarcodeCallback() {
		
		@Override
		public void barcodeResult(final BarcodeResult result) {
			// Formats are compared by name, ignoring case; any format other than QR_CODE goes to
			// alertNotQR.
			if (result.getBarcodeFormat().toString().equalsIgnoreCase(BarcodeFormat.QR_CODE.toString())) {
				// The captured frame, with the detected points drawn in yellow, stays on screen as
				// a freeze frame.
				imageView_scannedQR.setImageBitmap(result
						.getBitmapWithResultPoints(Color.YELLOW));
				if (result.getText().length() > 0) {
					// The result screen opens 1500 ms later, so the frozen frame stays visible for
					// 1.5 seconds; new Handler() binds to the looper of the thread running this
					// callback.
					new Handler().postDelayed(new Runnable() {
						public void run(){
							Intent intentResult = new Intent(CaptureActivity.this, DisplayResult.class);
							intentResult.putExtra("barcode_format", result.getBarcodeFormat().toString());
							intentResult.putExtra("scanned_data", result.getText());
							// Request code 111 is the value onActivityResult matches to clear the
							// frame and scan again.
							startActivityForResult(intentResult, 111);	
						}}, 1500);
				} else {	
					imageView_scannedQR.setImageBitmap(null);
					alertInvalidQR();
				}				
			} else {
					imageView_scannedQR.setImageBitmap(null);	
					alertNotQR();
			}
		}
		
		@Override
		public void possibleResultPoints(List<ResultPoint> resultPoints) {			
		}
	};	
	
	/**
	 * Binds every view field and resets the torch state; onCreate calls it before anything touches
	 * these fields.
	 */
	public void xmlDeclaration(){
		torchStatus = false;
		btn_howtouse = findViewById(R.id.btn_howtouse);
		btn_about = findViewById(R.id.btn_about);
		btn_settings = findViewById(R.id.btn_settings);	
		img_button_help = findViewById(R.id.img_button_help);
		image_btn_flash = findViewById(R.id.image_btn_flash);
		relative_menu = findViewById(R.id.relative_menu);
		barcodeView = findViewById(R.id.barcode_scanner);
		imageView_scannedQR = findViewById(R.id.imageView_scannedQR);		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		// resultCode and data are not checked, so any way of leaving DisplayResult clears the
		// frame and restarts scanning.
		if (requestCode == 111) {				
			imageView_scannedQR.setImageBitmap(null);
			barcodeView.decodeSingle(callback);
		}
	}
	
	/**
	 * Unlike alertInvalidQR, this shows a new dialog even while another is showing, and it
	 * overwrites alertDialog.
	 */
	public void alertNotQR() {
		TextView tv=new TextView(this);
		tv.setText("The QR code is not in the correct format.\nKode QR tidak dalam format yang benar");
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setPadding(20, 20, 20, 20);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Error");	
		alertDialogBuilder.setView(tv).setCancelable(true)
		.setNegativeButton("OK",new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,int id) {							
			barcodeView.decodeSingle(callback);				
			dialog.cancel();
		}});
		
		alertDialogBuilder.setOnKeyListener(new OnKeyListener() {	
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only a completed, non-cancelled back press closes the dialog and re-arms
				// scanning here; other keys return false and get default dialog handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {						
						dialog.cancel();
						barcodeView.decodeSingle(callback);
						return true;						
					}
				}				
				return false; // pass on to be processed as normal
			}
		});
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The camera is released in onPause, and the scan is armed on every resume, including the
		// first one after onCreate.
		barcodeView.resume();
		barcodeView.decodeSingle(callback);
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		barcodeView.pause();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys the scanner view handles are consumed there; any others fall through to the
		// activity.
		return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}
	
	public void alertInvalidQR() {
		// While a dialog from either alert method is still showing, nothing new is shown and
		// scanning is not re-armed here; closing that dialog re-arms it.
		if (alertDialog != null && alertDialog.isShowing()){			
			Log.i("Already display dialog","not Showing");
		} else {		
			TextView tv=new TextView(this);
			tv.setText("Unable to read QR code. Please try again. If the problem persists, please contact TELMEREL.\nTidak dapat membaca kode QR. Mohon coba lagi. Apabila masalah tetap muncul, mohon menghubungi TELMEREL");
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setPadding(20, 20, 20, 20);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle("Error");
			alertDialogBuilder.setView(tv).setCancelable(true)
			.setNegativeButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {										
				dialog.cancel();
				dialog.dismiss();		
				barcodeView.decodeSingle(callback);
			}});	
			
			alertDialogBuilder.setOnKeyListener(new OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
						dialog.cancel();
						dialog.dismiss();	
						barcodeView.decodeSingle(callback);
						return true;	    
					}
					// Any other key event also closes the dialog and re-arms scanning but returns
					// false so the event is processed normally; this includes the back key's down
					// event, because the check above needs ACTION_UP.
					dialog.cancel();
					dialog.dismiss();
					barcodeView.decodeSingle(callback);
					return false; // pass on to be processed as normal
				}
			});
			alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}
}
