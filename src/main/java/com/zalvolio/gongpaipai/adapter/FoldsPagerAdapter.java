package com.zalvolio.gongpaipai.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages over the cloud album's fragments. CloudAlbumActivity builds new fragments and a new
 * adapter on the same pager when its data changes; a state adapter removes the old fragments
 * instead of re-attaching them, so the new ones are shown.
 */
public class FoldsPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;

    public FoldsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
