/*
 * Supplies the tab pager with one fragment per position. getItem picks the fragment class by
 * comparing the position with the callcontrolTabBar tab index constants in a fixed order. A
 * position that matches none of them gets a PlaceholderFragment labelled with the position number.
 * The page count is the tab count passed to the constructor.
 */
package com.dalrivio.callcontrol;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class PagerAdapter extends FragmentStatePagerAdapter {

    int mNumOfTabs;

    public PagerAdapter(FragmentManager fm, int NumofTabs) {
        super(fm);
        this.mNumOfTabs = NumofTabs;
    }

    /**
     * Each call builds a new fragment instance. If two tab constants share a value, the first
     * matching check wins.
     */
    @Override
    public Fragment getItem(int position) {
        if (position == callcontrolTabBar.tab_vamo)
            return new VAMOPage();
        if (position == callcontrolTabBar.tab_keypad)
            return new Dialer();
        if (position == callcontrolTabBar.tab_contacts)
            return new Contacts();
        if (position == callcontrolTabBar.tab_enterprise)
            return new EnterpriseDirectory();
        if (position == callcontrolTabBar.tab_personal)
            return new PersonalDirectory();
        if (position == callcontrolTabBar.tab_calllog)
            return new CallLog();
        if (position == callcontrolTabBar.tab_settings)
            return new Settings();
        return new PlaceholderFragment(Integer.toString(position));
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
