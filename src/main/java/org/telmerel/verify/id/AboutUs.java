/*
 * Shows the about screen: the action bar's contents are replaced by an inflated custom layout,
 * then a label is filled with the text stored under "time" in the "lastUpdate" preferences.
 */
package org.telmerel.verify.id;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutUs extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Inflating with a null parent means layout params declared on the custom layout's root
		// are not applied by inflation; setCustomView attaches it afterwards.
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_actionbar_about_us, null);
		ActionBar actionBar = getActionBar();
		// Home icon and title are hidden so the custom view is the only content of the bar.
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);
				
		setContentView(R.layout.layout_about);
		TextView tv_last_update = findViewById(R.id.tv_last_update);
		// If nothing has ever stored "time", the default "" leaves the
		// label ending in an empty value after the colon.
		SharedPreferences get_last_update = this.getSharedPreferences("lastUpdate", MODE_PRIVATE);
		String last_update = get_last_update.getString("time", "");
		tv_last_update.setText("Database Last Updated: " + last_update);
	}
}
