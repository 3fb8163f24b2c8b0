/*
 * Lazy-loading fragment that inflates R.layout.fragment_follow and loads nothing itself: lazyLoad
 * is empty and its other overrides only call the superclass.
 */
package com.zalvolio.gongpaipai.fragment;

import android.app.Activity;

import com.zalvolio.gongpaipai.R;

public class MyFragment extends LazyLoadFragment {

    @Override
    protected int setContentView() {
        return R.layout.fragment_follow;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    protected void lazyLoad() {
    }

    @Override
    protected void stopLoad() {
        super.stopLoad();
    }

}
