/*
 * Shows one checkbox tied to the tutorialPref "tutorial" value that MainActivity reads: any stored
 * value other than "off", including none, shows it checked.
 */
package org.telmerel.verify.id;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class Settings extends Activity {
	CheckBox checkBox_tutorial;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
        getActionBar().setTitle("Settings");
				checkBox_tutorial = findViewById(R.id.checkBox1);
		
		    SharedPreferences prefsTutorial = getSharedPreferences("tutorialPref", MODE_PRIVATE);
			String readTutorial = prefsTutorial.getString("tutorial", "");
			
			// ============Read Tutorial================
		
			if (!readTutorial.equals("off"))
			{
				checkBox_tutorial.setChecked(true);
				
			} else {
				
				checkBox_tutorial.setChecked(false);
			}
			
			// Each toggle writes "on" or "off" at once with commit, so the choice is saved even if
			// the screen is left without Back.
			checkBox_tutorial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
											 boolean isChecked) {

					if (!isChecked) {
						SharedPreferences prefs = getSharedPreferences(
								"tutorialPref", MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("tutorial", "off");
						editor.commit();
						Log.i("tutorial", "off");
						
					} else {
						SharedPreferences prefs = getSharedPreferences(
								"tutorialPref", MODE_PRIVATE);
								
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("tutorial", "on");
						editor.commit();
						
						Log.i("tutorial", "on");
						
					}
				}

			});
			
	
	}


	@Override
	public void onBackPressed() {

		
		super.onBackPressed();

		// Saves the checkbox state again on Back, which repeats what the listener has already
		// stored.
		if(checkBox_tutorial.isChecked())
		{
			SharedPreferences prefs = getSharedPreferences(
					"tutorialPref", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("tutorial", "on");
			editor.commit();
			
			Log.i("tutorial", "on");
		}
		
		else {
			SharedPreferences prefs = getSharedPreferences(
					"tutorialPref", MODE_PRIVATE);
					
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("tutorial", "off");
			editor.commit();
			
			Log.i("tutorial", "off");		}
		

	}


}
