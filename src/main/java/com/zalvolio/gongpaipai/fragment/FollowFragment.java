/*
 * Lazy-loaded fragment that only supplies its layout, fragment_follow; lazyLoad does nothing, and
 * the attach and stop-load overrides just call the superclass.
 */
package com.zalvolio.gongpaipai.fragment;

import android.app.Activity;

import com.zalvolio.gongpaipai.R;

public class FollowFragment extends LazyLoadFragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    protected void lazyLoad() {

    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_follow;
    }


    @Override
    protected void stopLoad() {
        super.stopLoad();
    }

}
