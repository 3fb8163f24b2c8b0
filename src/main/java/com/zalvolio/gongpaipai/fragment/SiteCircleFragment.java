package com.zalvolio.gongpaipai.fragment;

import android.app.Activity;

import com.zalvolio.gongpaipai.R;

/**
 * Lazy-loading fragment that inflates R.layout.fragment_site_circle and loads nothing; its other
 * overrides only call the superclass.
 */
public class SiteCircleFragment extends LazyLoadFragment {

	@Override
	protected int setContentView() {
		return R.layout.fragment_site_circle;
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
