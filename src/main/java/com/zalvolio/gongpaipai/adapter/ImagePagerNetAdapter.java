/*
 * Backs a ViewPager with one ImageDetailNetFragment per image URL, passing the URL as the
 * "net_image_url" argument. A null array yields no pages.
 */
package com.zalvolio.gongpaipai.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalvolio.gongpaipai.fragment.ImageDetailNetFragment;

public class ImagePagerNetAdapter extends FragmentStatePagerAdapter {
    private String[] imgUrlArray;

    public ImagePagerNetAdapter(FragmentManager fm, String[] imgUrlArray) {
        super(fm);
        this.imgUrlArray = imgUrlArray;
    }

    @Override
    public int getCount() {
        return imgUrlArray == null ? 0 : imgUrlArray.length;
    }

    @Override
    public Fragment getItem(int position) {
        // The pager asks only for positions below getCount, so the index stays in range; it may
        // ask again after dropping an off-screen page.
        ImageDetailNetFragment fragment = new ImageDetailNetFragment();
        Bundle args = new Bundle();
        args.putString("net_image_url", imgUrlArray[position]);
        fragment.setArguments(args);

        return fragment;
    }


}
