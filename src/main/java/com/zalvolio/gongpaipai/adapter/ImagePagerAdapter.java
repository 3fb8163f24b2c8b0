/*
 * Pager adapter that turns each FileItem into an ImageDetailFragment page. As a
 * FragmentStatePagerAdapter, it may destroy off-screen fragments and rebuild them later through
 * getItem.
 */
package com.zalvolio.gongpaipai.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalvolio.gongpaipai.fragment.ImageDetailFragment;
import com.zalvolio.gongpaipai.model.FileItem;

import java.util.List;

public class ImagePagerAdapter extends FragmentStatePagerAdapter {

    public List<FileItem> fileItems;

    public ImagePagerAdapter (FragmentManager fm, List<FileItem> fileItems) {
        super(fm);
        this.fileItems = fileItems;
    }

    @Override
    public int getCount() {
        // A null list yields zero pages instead of failing.
        return (fileItems == null) ? 0 : fileItems.size();
    }

    @Override
    public Fragment getItem(int position) {
        FileItem fileItem = fileItems.get(position);
        ImageDetailFragment fragment = new ImageDetailFragment();
        Bundle args = new Bundle();
        // ImageDetailFragment.onCreate reads the item back from this "file_item" key.
        args.putSerializable("file_item", fileItem);
        fragment.setArguments(args);
        return fragment;
    }
}
