/*
 * Pager adapter that serves fragments from a supplied list, taking its page count and tab titles
 * from a titles array.
 */
package com.zallatec.xqb.base;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 带tab的ViewPagerAdapter
 */

public class TabPagerAdapter extends FragmentPagerAdapter {

    String[] titles = {"TA兴趣", "WO空间"};

    List<HorizontalFragment> fragments = new ArrayList<>();

    FragmentManager fragmentManager;
    private Context context;

    public TabPagerAdapter(FragmentManager fm, List<HorizontalFragment> _fragments, Context context, String[] titles) {
        super(fm);
        fragmentManager = fm;
        this.context = context;
      this.fragments = _fragments;
      this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // The count follows titles, not the fragment list: a null or empty array still gives one
        // page, so the list needs at least that many fragments or getItem throws.
        return  (titles != null && titles.length>0)?titles.length:1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions past the end of the titles array get a null title.
        return titles != null && position < titles.length ? titles[position] : null;
    }

}
