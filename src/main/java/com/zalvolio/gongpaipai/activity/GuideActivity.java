/*
 * Hosts the first-run guide: a pager of guide fragments plus a row of dot indicators built in
 * code, one per page. The dot for the selected page uses the focus drawable. Opening the screen
 * records the current app version name in preferences under "guide_flog". The selected page
 * survives recreation through STATE_POSITION.
 */
package com.zalvolio.gongpaipai.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.GuidePagerAdapter;
import com.zalvolio.gongpaipai.util.ManifestUtil;
import com.zalvolio.gongpaipai.widget.ImageViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 引导页
 */
public class GuideActivity extends BaseActivity {

    /**
     * One dot is created per count here, and onPageSelected indexes the dots list by page
     * position, so every reachable page index must be below this value.
     */
    public static final int PAGE_COUNT = 3;

    private static final String STATE_POSITION = "STATE_POSITION";

    private ImageViewPager viewPager;

    private List<ImageView> dots;

    /**
     * Page whose dot is currently focused; onPageSelected reads it to clear the old dot before
     * overwriting it with the new position.
     */
    private int pagerPosition;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isShowStatusBar()) {
            hideStatusBar();
        }
        hideActionBar();
        setContentView(R.layout.activity_guide);

        app.getPreferenceHandler().putValue("guide_flog", ManifestUtil.getAppVersionName(this));

        viewPager = findViewById(R.id.guide_viewpager);
        LinearLayout linearLayout = findViewById(R.id.guide_indicator_lv);
        // A fresh launch starts on page 0; after recreation the page saved in onSaveInstanceState
        // is used.
        pagerPosition = (savedInstanceState == null) ? 0 : savedInstanceState.getInt(STATE_POSITION);
        viewPager.setAdapter(new GuidePagerAdapter(getSupportFragmentManager()));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Example: swiping from page 0 to page 1 turns dot 0 back to unfocus, focuses dot
                // 1 and stores 1.
                dots.get(pagerPosition).setImageResource(R.drawable.guide_dot_unfocus);
                dots.get(position).setImageResource(R.drawable.guide_dot_focus);
                pagerPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // 动态设置指示器布局
        dots = new ArrayList<>();
        for (int i = 0; i < PAGE_COUNT; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.guide_dot_unfocus);

            // getDimension returns pixels as a float and intValue truncates them, so 12.75 becomes
            // 12.
            int dotSize = Float.valueOf(getResources().getDimension(R.dimen.dot_size)).intValue();
            int dotMargin = Float.valueOf(getResources().getDimension(R.dimen.dot_margin)).intValue();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dotSize, dotSize);
            // Only the dots after the first get a left margin, so three dots leave two gaps and
            // the row has no leading space.
            if (i > 0) {
                layoutParams.leftMargin = dotMargin;
            }
            imageView.setLayoutParams(layoutParams);
            linearLayout.addView(imageView);
            dots.add(imageView);
        }
        // Set once the dots exist, since a restored page fires onPageSelected at once.
        viewPager.setCurrentItem(pagerPosition);
        // The starting dot is focused directly, so the indicator is right even when no page-change
        // callback fires for the initial page.
        dots.get(pagerPosition).setImageResource(R.drawable.guide_dot_focus);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, viewPager.getCurrentItem());
    }

    private void refresh () {

    }
}
