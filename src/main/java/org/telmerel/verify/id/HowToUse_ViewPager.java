/*
 * Hosts the how-to pages in a ViewPager fed by MyPagerAdapter, opens with a short slide back to
 * the first page, and closes when the close button is tapped.
 */
package org.telmerel.verify.id;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

public class HowToUse_ViewPager extends FragmentActivity {
	FragmentPagerAdapter adapterViewPager;
	Button btn_howtouse_close;
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.howtouse_viewpager);
		final ViewPager vpPager = findViewById(R.id.how_to_use_viewpager_container);
        btn_howtouse_close = findViewById(R.id.btn_howtouse_close);
        adapterViewPager = new MyPagerAdapter(getSupportFragmentManager());
        vpPager.setAdapter(adapterViewPager);
        // Starting on index 1 and moving to 0 after 500 ms makes the pager slide back to the first
        // page; the slide only shows if the adapter has at least two pages.
        vpPager.setCurrentItem(1);
        // vpPager is final so this Runnable can capture it; postDelayed runs it on the pager's UI
        // thread.
        vpPager.postDelayed(new Runnable() {
        	@Override 
            public void run() {
        		vpPager.setCurrentItem(0);
        	}
        }, 500);      
        
        btn_howtouse_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Finishing returns to the previous activity on the back stack.
            	finish();
            }
        });
	}
}
