/*
 * A page for the how-to pager that inflates the Malay layout; newInstance ignores its text
 * argument and stores the fixed value "BM" under "msg", which nothing shown here reads.
 */
package org.telmerel.verify.id;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class HowToUse_Malay_Fragment extends Fragment {
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                             Bundle savedInstanceState) {

	 		// The view is not attached here; the fragment manager adds it to container.
	 		return inflater.inflate(R.layout.howtouse_malay, container, false);
    }
     
    public static HowToUse_Malay_Fragment newInstance(String text) {
    	
    	HowToUse_Malay_Fragment f = new HowToUse_Malay_Fragment();
        Bundle b = new Bundle();
        b.putString("msg", "BM");

        f.setArguments(b);

        return f;
    }
}
