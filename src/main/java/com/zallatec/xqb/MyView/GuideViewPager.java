/*
 * Adds no behaviour of its own and only passes the XML constructor through to ViewPager.
 */
package com.zallatec.xqb.MyView;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager of the first-run guide pages.
 */
public class GuideViewPager extends ViewPager {

	public GuideViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
