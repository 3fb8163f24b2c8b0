/*
 * Supplies one GroupFileFragment page per Fold through a FragmentStatePagerAdapter, so each page's
 * data travels in the fragment arguments. A null list gives zero pages.
 */
package com.zalvolio.gongpaipai.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalvolio.gongpaipai.fragment.GroupFileFragment;
import com.zalvolio.gongpaipai.model.fold.Fold;

import java.util.List;

public class FoldFilePagerAdapter extends FragmentStatePagerAdapter {

    List<Fold> items;

    public FoldFilePagerAdapter(FragmentManager fm, List<Fold> _items) {
        super(fm);
        items = _items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * A new fragment is built on each call. Its arguments carry the fold id as a string under
     * userFoldId and the Fold itself under fold, so Fold must be Serializable.
     */
    @Override
    public Fragment getItem(int position) {
        Fold group = items.get(position);
        GroupFileFragment groupFileFragment = new GroupFileFragment();

        Bundle bundle = new Bundle();
        bundle.putString("userFoldId",String.valueOf(group.getId()));
        bundle.putSerializable("fold",group);
        groupFileFragment.setArguments(bundle);
        return groupFileFragment;
    }
}
