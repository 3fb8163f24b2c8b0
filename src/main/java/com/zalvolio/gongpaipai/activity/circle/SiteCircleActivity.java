/*
 * Shows a three-page pager (site circle, follow, my) under a tab row built from a custom tab
 * layout, with a back button and an add button that opens AddTopicActivity. initFragment puts the
 * pages on the pager, initTabLayout links the tabs to it and replaces them with custom tabs in the
 * same order, and selectFragment restyles the tabs for the current page. Page changes, from either
 * swipes or tab taps, come back through the pager listener into selectFragment, so tab styling
 * always follows the visible page.
 */
package com.zalvolio.gongpaipai.activity.circle;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.FmPagerAdapter;
import com.zalvolio.gongpaipai.fragment.FollowFragment;
import com.zalvolio.gongpaipai.fragment.MyFragment;
import com.zalvolio.gongpaipai.fragment.SiteCircleFragment;

import java.util.ArrayList;
import java.util.List;

public class SiteCircleActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code sent when AddTopicActivity is launched, so its result can be told apart from
     * other requests when it comes back into onActivityResult.
     */
    private static final int REQUEST_CODE_ADD_TOPIC = 1000;

    private TabLayout tabLayout;

    private ViewPager viewPager;

    /**
     * Dot views taken from each tab's custom layout; a tab's dot is hidden once that tab is
     * selected, and nothing here shows it again.
     */
    private View siteCircleTabDotView;
    private View followTabDotView;
    private View myTabDotView;

    /**
     * Title views of the three custom tabs, recolored by selectFragment to mark which one is
     * selected.
     */
    private TextView siteCircleTabTextView;
    private TextView followTabTextView;
    private TextView myTabTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_site_circle);
        findViewById(R.id.site_circle_back_imgBtn).setOnClickListener(this);
        findViewById(R.id.site_circle_add_imgBtn).setOnClickListener(this);
        tabLayout=(TabLayout)findViewById(R.id.site_circle_tabLayout);
        viewPager=(ViewPager)findViewById(R.id.site_circle_viewPager);
        // Order matters: the adapter must be on the pager before initTabLayout links the tabs to
        // it, and the tab views must exist before selectFragment(0) reads and recolors them.
        initFragment();
        initTabLayout();
        selectFragment(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.site_circle_back_imgBtn:
                finish();
                break;
            case R.id.site_circle_add_imgBtn:
                startActivityForResult(new Intent(this,AddTopicActivity.class),REQUEST_CODE_ADD_TOPIC);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initFragment(){
        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(new SiteCircleFragment());
        fragmentList.add(new FollowFragment());
        fragmentList.add(new MyFragment());
        viewPager.setAdapter(new FmPagerAdapter(getSupportFragmentManager(),fragmentList));
        // Only page selection is handled; any swipe or tab tap that settles on a page restyles the
        // tab row through selectFragment.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                selectFragment(position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }



    private void initTabLayout(){
        // Linking to the pager first makes tab taps and swipes switch pages; the tabs it generates
        // from the adapter are then removed so three custom-layout tabs can be added in the same
        // order as the fragments, with 0 site circle, 1 follow and 2 my.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.removeAllTabs();
        TabLayout.Tab tab0=tabLayout.newTab();
        tab0.setCustomView(R.layout.tab_title_layout);
        siteCircleTabTextView=tab0.getCustomView().findViewById(R.id.tab_title_txt);
        siteCircleTabDotView=tab0.getCustomView().findViewById(R.id.tab_title_dot_view);
        siteCircleTabTextView.setText(R.string.site_circle);
        tabLayout.addTab(tab0);

        TabLayout.Tab tab1=tabLayout.newTab();
        tab1.setCustomView(R.layout.tab_title_layout);
        followTabTextView =tab1.getCustomView().findViewById(R.id.tab_title_txt);
        followTabDotView=tab1.getCustomView().findViewById(R.id.tab_title_dot_view);
        followTabTextView.setText(R.string.follow);
        tabLayout.addTab(tab1);

        TabLayout.Tab tab3=tabLayout.newTab();
        tab3.setCustomView(R.layout.tab_title_layout);
        myTabTextView =tab3.getCustomView().findViewById(R.id.tab_title_txt);
        myTabDotView=tab3.getCustomView().findViewById(R.id.tab_title_dot_view);
        myTabTextView.setText(R.string.my);
        tabLayout.addTab(tab3);
    }

    /**
     * The index follows the page order from initFragment; for example index 1 hides the follow
     * dot, colors the follow title with title_text and the other two with subtext. An index
     * outside 0 to 2 changes nothing.
     */
    private void selectFragment(int index){
        if(index==0){
            siteCircleTabDotView.setVisibility(View.GONE);
            siteCircleTabTextView.setTextColor(ActivityCompat.getColor(this,R.color.title_text));
            followTabTextView.setTextColor(ActivityCompat.getColor(this,R.color.subtext));
            myTabTextView.setTextColor(ActivityCompat.getColor(this,R.color.subtext));
        }else if(index==1){
            followTabDotView.setVisibility(View.GONE);
            siteCircleTabTextView.setTextColor(ActivityCompat.getColor(this,R.color.subtext));
            followTabTextView.setTextColor(ActivityCompat.getColor(this,R.color.title_text));
            myTabTextView.setTextColor(ActivityCompat.getColor(this,R.color.subtext));

        }else if(index==2){
            myTabDotView.setVisibility(View.GONE);
            siteCircleTabTextView.setTextColor(ActivityCompat.getColor(this,R.color.subtext));
            followTabTextView.setTextColor(ActivityCompat.getColor(this,R.color.subtext));
            myTabTextView.setTextColor(ActivityCompat.getColor(this,R.color.title_text));
        }
    }

}
