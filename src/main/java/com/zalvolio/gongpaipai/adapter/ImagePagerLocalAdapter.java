/*
 * Supplies a ViewPager with one ImageDetailLocalFragment per FileItem, building each page on
 * demand. Each fragment gets its FileItem as a serializable argument under "file_item", and a null
 * list gives zero pages.
 */
package com.zalvolio.gongpaipai.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalvolio.gongpaipai.fragment.ImageDetailLocalFragment;
import com.zalvolio.gongpaipai.model.FileItem;

import java.util.List;

public class ImagePagerLocalAdapter extends FragmentStatePagerAdapter {
    private List<FileItem> fileItems;

    public ImagePagerLocalAdapter(FragmentManager fm, List<FileItem> fileItems) {
        super(fm);
        this.fileItems = fileItems;
    }

    @Override
    public int getCount() {
        return fileItems == null ? 0 : fileItems.size();
    }

    @Override
    public Fragment getItem(int position) {
        FileItem fileItem = fileItems.get(position);
        // A fresh fragment is built per request; FragmentStatePagerAdapter may destroy off-screen
        // pages and call this again for the same position.
        ImageDetailLocalFragment fragment = new ImageDetailLocalFragment();
        Bundle args = new Bundle();
        args.putSerializable("file_item", fileItem);
        fragment.setArguments(args);

        return fragment;
    }
}
