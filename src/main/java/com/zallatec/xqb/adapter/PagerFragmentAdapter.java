/*
 * Backs a ViewPager with a fixed list of BaseHtmlFragment pages, returning the fragment at each
 * position and the list size as the page count; FragmentStatePagerAdapter may destroy off-screen
 * fragments while keeping their saved state.
 */
package com.zallatec.xqb.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zallatec.xqb.activity.BaseHtmlFragment;

import java.util.List;

public class PagerFragmentAdapter extends  FragmentStatePagerAdapter {

    private List<BaseHtmlFragment> fragments;

    public PagerFragmentAdapter(FragmentManager fm,List<BaseHtmlFragment> fragments) {
        super(fm);
        this.fragments=fragments;
    }

    // fragment shown on the given page
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
