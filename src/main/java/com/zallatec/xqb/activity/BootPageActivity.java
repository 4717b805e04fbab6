/*
 * Runs a three-page swipe guide in a GuideViewPager, with a row of three dot images below it
 * marking the current page. onCreate builds the dots, creates the three fragment pages in a fixed
 * order and hands them to the pager through the adapter. On each page change, the listener updates
 * the dots, calls loadContent on the page being left and renderPage on the page being entered,
 * then records the new index.
 */
package com.zallatec.xqb.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zallatec.xqb.MyView.GuideViewPager;
import com.zallatec.xqb.R;
import com.zallatec.xqb.adapter.PagerFragmentAdapter;

import java.util.ArrayList;
import java.util.List;

public class BootPageActivity extends android.support.v7.app.AppCompatActivity {
    private PagerFragmentAdapter pagerAdapter;
    private GuideViewPager viewPager;
    private List<BaseHtmlFragment> pages = new ArrayList<>();
    /**
     * One dot per page; its length must match the size of pages, because the page index is used
     * directly as the dot index.
     */
    private ImageView[] dotViews;

    /**
     * Index of the page shown before the latest change. It starts at 0, which matches
     * setCurrentItem(0) in onCreate.
     */
    private int currentIndex;

    /**
     * Gives the selected dot gunlun2 and every other dot gunlun1. For example, updateDots(1) marks
     * the middle dot only.
     */
    private void updateDots(int whichPage) {
        for (int i = 0; i < dotViews.length; ++i) {
            if (i == whichPage) {
                dotViews[i].setBackgroundResource(R.drawable.gunlun2);
            } else {
                dotViews[i].setBackgroundResource(R.drawable.gunlun1);
            }
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            updateDots(position);
            BaseHtmlFragment currentPage = pages.get(position);
            // currentIndex still holds the page being left here. It must be read before it is
            // overwritten below, or loadContent would go to the new page.
            BaseHtmlFragment prePage = pages.get(currentIndex);
            prePage.loadContent();
            currentPage.renderPage();
            // Swiping from page 0 to 2 calls loadContent on page 0 and renderPage on page 2, then
            // stores 2.
            currentIndex = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boot_page);

        // Fixed at 3 to match the three fragments added below; changing one count without the
        // other breaks the index lookups in onPageSelected and updateDots.
        int dotsCount = 3;
        ViewGroup group = (ViewGroup) findViewById(R.id.viewGroup);

        dotViews = new ImageView[dotsCount];
        for (int i = 0; i < dotsCount; ++i) {
            ImageView view = new ImageView(BootPageActivity.this);
            android.support.v7.app.ActionBar.LayoutParams params = new android.support.v7.app.ActionBar.LayoutParams(10, 10);
            view.setLayoutParams(params);
            // The first dot starts selected, matching the pager's starting page 0, before any
            // page-change event has fired.
            if (i == 0) {
                view.setBackgroundResource(R.drawable.gunlun2);
            } else {
                view.setBackgroundResource(R.drawable.gunlun1);
            }
            dotViews[i] = view;
            LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Adds 10 pixels on each side, so neighbouring dots sit 20 pixels apart.
            mParams.leftMargin = 10;
            mParams.rightMargin = 10;
            group.addView(view, mParams);
        }

        viewPager = (GuideViewPager) findViewById(R.id.viewpager_launcher);

        BootPageOneFragment p1 = new BootPageOneFragment();
        BootPageTwoFragment p2 = new BootPageTwoFragment();
        BootPageThreeFragment p3 = new BootPageThreeFragment();

        pages.add(p1);
        pages.add(p2);
        pages.add(p3);

        pagerAdapter = new PagerFragmentAdapter(getSupportFragmentManager(), pages);

        viewPager.setAdapter(pagerAdapter);
        // With three pages, a limit of 2 keeps every page alive from any position, so each
        // fragment keeps its state while the user swipes.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(pageChangeListener);
    }
}
