/*
 * Supplies a ViewPager with exactly two fragment pages: position 0 gets the English how-to-use
 * fragment and every other position gets the Malay one, so getCount and getItem must be changed
 * together.
 */
package org.telmerel.verify.id;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The tutorial's two pages: English first, then Malay.
 */
public class MyPagerAdapter extends FragmentPagerAdapter {

    public MyPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return HowToUse_English_Fragment.newInstance("English");
        }
        return HowToUse_Malay_Fragment.newInstance("Malay");
    }
}
