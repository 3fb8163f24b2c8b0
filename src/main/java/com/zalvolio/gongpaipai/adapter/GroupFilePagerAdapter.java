/*
 * Supplies one GroupFileFragment page per ProjectGroup through a FragmentStatePagerAdapter, with
 * the group passed in the fragment arguments. A null list gives zero pages.
 */
package com.zalvolio.gongpaipai.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalvolio.gongpaipai.fragment.GroupFileFragment;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;

import java.util.List;

public class GroupFilePagerAdapter extends FragmentStatePagerAdapter {

    List<ProjectGroup> items;

    public GroupFilePagerAdapter(FragmentManager fm, List<ProjectGroup> _items) {
        super(fm);
        items = _items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Each page receives only the group, under the key group, so ProjectGroup must be
     * Serializable; unlike the fold pager, no userFoldId argument is set.
     */
    @Override
    public Fragment getItem(int position) {
        ProjectGroup group = items.get(position);
        GroupFileFragment groupFileFragment = new GroupFileFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("group",group);
        groupFileFragment.setArguments(bundle);
        return groupFileFragment;
    }
}
