/*
 * Hosts the local gallery fragment in a paging view and offers a drop-down menu whose sort choices
 * are passed to that fragment. onCreate binds the back and more buttons, builds the page list and
 * adapter in initFragment, creates the popup menu, then calls selectFragment for the starting
 * page. fragmentIndex is shared state: the page-change listener updates it, and the popup reads it
 * to choose which fragment gets each menu action. The popup reaches viewPager and fragmentList
 * directly, so both must be set before it is shown.
 */
package com.zalvolio.gongpaipai.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.BaseFragment;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.FmPagerAdapter;
import com.zalvolio.gongpaipai.fragment.LocalGalleryFragment;
import com.zalvolio.gongpaipai.widget.BasePopupWindow;
import com.zalvolio.gongpaipai.widget.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：本地相册Fragment Activity
 * </p>
 */

public class LocalGalleryFrgmentActivity extends BaseActivity implements View.OnClickListener {
    private CustomViewPager viewPager;
    private ImageButton moreBtn;

    private MenuPopupWindow menuPopupWindow;

    /**
     * Pages shown by the pager, in order; fragmentIndex indexes this list.
     */
    private List<Fragment> fragmentList = new ArrayList<>();


    /**
     * Position of the selected page; starts at 0, which is the only page initFragment adds.
     */
    private int fragmentIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_fragment_gallery_local);
        findViewById(R.id.go_back_imgBtn).setOnClickListener(this);

        viewPager = (CustomViewPager) findViewById(R.id.gallery_viewPager);

        moreBtn = (ImageButton) findViewById(R.id.gallery_more_imgBtn);
        moreBtn.setOnClickListener(this);

        // Must run after viewPager is found, because it sets the pager's adapter and listener.
        initFragment();

        menuPopupWindow = new MenuPopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        selectFragment(fragmentIndex);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_back_imgBtn:
                finish();
                break;
            case R.id.gallery_more_imgBtn:


                menuPopupWindow.setMenuIndex(fragmentIndex);
                // The x offset is the button width minus getMeasuredWidth(): with a 48 px button
                // and a value of 200, the offset is -152, moving the popup left so its right edge
                // lines up with the button's right edge when that value is the popup width.
                menuPopupWindow.showAsDropDown(moreBtn, moreBtn.getWidth() - menuPopupWindow.getMeasuredWidth(), 0);
                break;
        }
    }


    private void initFragment() {
        // Clearing first keeps a repeated call from adding a duplicate page.
        fragmentList.clear();
        fragmentList.add(new LocalGalleryFragment());

        viewPager.setAdapter(new FmPagerAdapter(getSupportFragmentManager(), fragmentList));

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // The index is stored before Refresh so that menu clicks made afterwards reach the
                // newly shown page; the cast needs every page in fragmentList to be a
                // BaseFragment.
                fragmentIndex = position;
                selectFragment(position);
                ((BaseFragment) fragmentList.get(position)).Refresh();

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });




    }

    private void selectFragment(int position) {
    }


    /**
     * Declared as an inner class so it can use the activity's viewPager, fragmentList and
     * fragmentIndex.
     */
    private class MenuPopupWindow extends BasePopupWindow implements View.OnClickListener {

        private TextView galleryViewImg;
        private TextView galleryViewMap;
        private TextView galleryByTime;
        private TextView galleryByName;
        private LinearLayout gallery_web_menu_layout;
        private LinearLayout gallery_local_menu_layout;
        private int menuIndex = 0;



        public MenuPopupWindow(Context context, int width, int height) {
            super(LayoutInflater.from(context).inflate(R.layout.gallery_menu_layout, null), width, height);
        }

        /**
         * Called before each showing: it stores the index, turns pager swiping back on and hides
         * the web menu section, so only the local options appear.
         */
        public void setMenuIndex(int menuIndex) {
            this.menuIndex = menuIndex;
            viewPager.setNoScroll(false);
            gallery_web_menu_layout.setVisibility(View.GONE);


        }

        @Override
        public void initViews() {

            galleryViewImg = (TextView) findViewById(R.id.gallery_img);
            galleryViewMap = (TextView) findViewById(R.id.gallery_map);
            galleryByTime = (TextView) findViewById(R.id.gallery_by_time);
            galleryByName = (TextView) findViewById(R.id.gallery_by_name);
            gallery_web_menu_layout = (LinearLayout) findViewById(R.id.gallery_web_menu_layout);
            gallery_local_menu_layout = (LinearLayout) findViewById(R.id.gallery_local_menu_layout);
        }

        @Override
        public void initEvents() {
            galleryViewImg.setOnClickListener(this);
            galleryViewMap.setOnClickListener(this);
            galleryByTime.setOnClickListener(this);
            galleryByName.setOnClickListener(this);
        }

        /**
         * The popup is dismissed first; "by time" sends 0 and "by name" sends 1 to the current
         * fragment, and any other item only closes the menu.
         */
        @Override
        public void onClick(View v) {
            menuPopupWindow.dismiss();
            switch (v.getId()) {


                // The cast holds because initFragment fills the list only with
                // LocalGalleryFragment instances.
                case R.id.gallery_by_time:
                    ((LocalGalleryFragment) fragmentList.get(fragmentIndex)).optMenuClick(0);
                    break;
                case R.id.gallery_by_name:
                    ((LocalGalleryFragment) fragmentList.get(fragmentIndex)).optMenuClick(1);
                    break;
            }
        }
    }
}
