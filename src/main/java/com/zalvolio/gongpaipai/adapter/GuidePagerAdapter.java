/*
 * Supplies the guide's pages, creating a new fragment for each position the pager asks for.
 */
package com.zalvolio.gongpaipai.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalvolio.gongpaipai.activity.GuideActivity;
import com.zalvolio.gongpaipai.fragment.GuideFragment1;
import com.zalvolio.gongpaipai.fragment.GuideFragment2;
import com.zalvolio.gongpaipai.fragment.GuideFragment3;

/**
 * The guide's pages: GuideFragment1, 2 and 3, one per indicator dot.
 */
public class GuidePagerAdapter extends FragmentPagerAdapter {

    public GuidePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return GuideActivity.PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions past 1 all get GuideFragment3, so a PAGE_COUNT above 3 repeats the last page.
        if (position == 0) {
            return new GuideFragment1();
        } else if (position == 1) {
            return new GuideFragment2();
        }
        return new GuideFragment3();
    }
}
