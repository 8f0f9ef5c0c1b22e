/*
 * Serves a fixed list of fragments to a view pager, one page per list entry, in list order. The
 * first three pages get fixed titles, the next two get blank ones, and any later page gets null. A
 * static position value with a getter and setter is shared by every instance and every caller.
 */
package org.belrarix.empresi.mobile.android.services;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;
import java.util.Locale;

public class MyFragmentAdapter extends FragmentPagerAdapter {
private List<Fragment> myFragments;
/**
 * Static, so it holds a single value shared by all adapters; nothing here updates it except
 * setPos.
 */
public static int pos;
public MyFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {

        super(fm);
        this.myFragments = fragments;

        }


@Override
public Fragment getItem(int position) {
        return this.myFragments.get(position);
        }

@Override
public int getCount() {
        return this.myFragments.size();
        }

@Override
public CharSequence getPageTitle(int position) {

        Locale l = Locale.getDefault();
        switch (position) {
        case 0:
            return "GENERAL";
        case 1:
            return "SPECIES";
        case 2:
            return "DIAGNOSIS";
        // Positions 3 and 4 show a blank tab label; positions 5 and above fall through to the null
        // below.
        case 3:
            return "";
        case 4:
            return "";
        }


        return null;
        }

        public static int getPos() {
        return pos;
    }

    public static void setPos(int pos) {
        MyFragmentAdapter.pos = pos;
        }
        }
