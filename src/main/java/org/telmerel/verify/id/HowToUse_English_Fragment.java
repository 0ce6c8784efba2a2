/*
 * A page for the how-to pager that inflates the English layout; newInstance ignores its text
 * argument and stores the fixed value "BI" under "msg", which onCreateView never reads.
 */
package org.telmerel.verify.id;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class HowToUse_English_Fragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {       
    	// attachToRoot is false because the fragment manager adds the returned view to container
    	// itself.
    	return inflater.inflate(R.layout.howtouse_english, container, false);
    }
     
    public static HowToUse_English_Fragment newInstance(String text) {    	
    	HowToUse_English_Fragment f = new HowToUse_English_Fragment();
        Bundle b = new Bundle();
        b.putString("msg", "BI");
        f.setArguments(b);
        return f;
    }
}
