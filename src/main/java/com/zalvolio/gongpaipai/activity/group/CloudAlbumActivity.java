/*
 * Shows either the user's project groups or folders in a swipeable pager, chosen by the "type"
 * intent extra, where "group" means groups and any other value means folders. When the user's
 * default team or fold exists and its available flag is 1, a gallery page for it comes first,
 * followed by the full list page; otherwise only the list page is shown. initFragment builds the
 * pages, initTabLayout builds matching custom tabs, and selectFragment recolors those tabs and
 * toggles the more button. That button opens a popup menu that forwards actions to the list
 * fragment or opens the history screen, and initData repeats the whole build after user data
 * changes.
 */
package com.zalvolio.gongpaipai.activity.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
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
import com.zalvolio.gongpaipai.adapter.FoldsPagerAdapter;
import com.zalvolio.gongpaipai.fragment.FoldListFragment;
import com.zalvolio.gongpaipai.fragment.GroupListFragment;
import com.zalvolio.gongpaipai.fragment.MapNetGalleryFragment;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.widget.BasePopupWindow;
import com.zalvolio.gongpaipai.widget.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public class CloudAlbumActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Cached user snapshot; its default team or fold is the "item" argument handed to the gallery
     * page.
     */
    private User user;

    /**
     * Page fragments from the latest build; only those for the current type are assigned, and the
     * popup menu calls into the list ones.
     */
    GroupListFragment groupListFragment;
    MapNetGalleryFragment imageDetailFragment;
    FoldListFragment foldListFragment;

    FoldsPagerAdapter adapter;
    /**
     * Pages in pager order, cleared and refilled on every build, so its size of 1 or 2 decides how
     * the tabs are styled.
     */
    private List<Fragment> fragmentList = new ArrayList<>();

    private TabLayout tabLayout;
    TabLayout.Tab defaultTab;
    private ImageButton moreImageView;
    private TextView defaultTabTextView;
    private TextView allTabTextView;

    public CustomViewPager viewPager;

    private String type;

    /**
     * Current page index, updated on page selection and in initData, and used to restyle the tabs.
     */
    private int fragmentIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        user = app.getUser_2();
        setContentView(R.layout.activity_fold_group);
        // A missing extra or any value other than "group" falls through to the folder branches
        // everywhere below.
        type = getIntent().getStringExtra("type");
        findViewById(R.id.go_back_imgBtn).setOnClickListener(this);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        // Has to be looked up before initFragment, which may make it visible.
        moreImageView = (ImageButton) findViewById(R.id.more_img);
        moreImageView.setOnClickListener(this);
        // Created once, after type has been read, because the popup picks its group or fold menu
        // block from type.
        menuPopupWindow = new MenuPopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        initFragment();
        initTabLayout();
        // Pages are built first, then tabs that mirror them, then styling that reads the tab text
        // views the tab step assigns.
        selectFragment(fragmentIndex);
    }

    /**
     * Rebuilds pages and tabs from fresh user data, then restyles around the pager's current item.
     * Reloading user first keeps the gallery page's argument in step with the app.getUser_2()
     * checks that decide whether that page exists at all.
     */
    public void initData(){
        user = app.getUser_2();
        initFragment();
        initTabLayout();
        fragmentIndex = viewPager.getCurrentItem();
        selectFragment(fragmentIndex);
    }

    /**
     * Renames the default tab; defaultTabTextView is only set by initTabLayout when the default
     * page exists.
     */
    public void updateDefaultTabName(String name){
        defaultTabTextView.setText(name);
    }

    private void initFragment(){
        fragmentList.clear();
        // The gallery page is added only when the default team is non-null and its available flag
        // equals 1; initTabLayout repeats exactly this test so that tab i matches page i, and the
        // two tests have to change together.
        if("group".equals(type)){
            if(app.getUser_2().getDefaultTeamName()!=null&&app.getUser_2().getDefaultTeamName().getAvailable()==1){
                imageDetailFragment = new MapNetGalleryFragment();
                Bundle bundle = new Bundle();
                bundle.putString("type","team");
                bundle.putSerializable("item",user.getDefaultTeamName());
                imageDetailFragment.setArguments(bundle);
                fragmentList.add(imageDetailFragment);
            }
            groupListFragment = new GroupListFragment();
            fragmentList.add(groupListFragment);
        }else{
            if(app.getUser_2().getDefaultFold()!=null&&app.getUser_2().getDefaultFold().getAvailable()==1){
                imageDetailFragment = new MapNetGalleryFragment();
                Bundle bundle = new Bundle();
                bundle.putString("type","fold");
                bundle.putSerializable("item",user.getDefaultFold());
                imageDetailFragment.setArguments(bundle);
                fragmentList.add(imageDetailFragment);
            }
            foldListFragment = new FoldListFragment();
            fragmentList.add(foldListFragment);
        }
        // With a single page the list is the only content, so the more button is shown straight
        // away.
        if(fragmentList.size()==1){
            moreImageView.setVisibility(View.VISIBLE);
        }
        // Each build puts a new adapter on the pager in place of the old one.
        adapter = new FoldsPagerAdapter(getSupportFragmentManager(),fragmentList);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            // Stores the index, restyles the tabs and asks the selected page to refresh through
            // BaseFragment.Refresh, so a page reloads each time it is switched to; every page
            // therefore has to be a BaseFragment.
            @Override
            public void onPageSelected(int position) {
                fragmentIndex = position;
                selectFragment(position);
                ((BaseFragment) fragmentList.get(position)).Refresh();
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initTabLayout(){
        // Linking to the pager first ties tab taps to pages; the generated tabs are then removed
        // and replaced with custom-layout tabs added in the same order as the pages.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.removeAllTabs();
        if("group".equals(type)){
            if(app.getUser_2().getDefaultTeamName()!=null&&app.getUser_2().getDefaultTeamName().getAvailable()==1){

                defaultTab = tabLayout.newTab();
                defaultTab.setCustomView(R.layout.tab_gallery_title_layout);
                defaultTabTextView=(TextView)defaultTab.getCustomView().findViewById(R.id.tab_title_txt);
                // The default tab is titled with the team's own name, while the list tab below
                // carries a fixed label.
                defaultTabTextView.setText(app.getUser_2().getDefaultTeamName().getTeamName());
                tabLayout.addTab(defaultTab);
            }
            TabLayout.Tab tab2=tabLayout.newTab();
            tab2.setCustomView(R.layout.tab_gallery_title_layout);
            allTabTextView=(TextView)tab2.getCustomView().findViewById(R.id.tab_title_txt);
            allTabTextView.setText("项目组");
            tabLayout.addTab(tab2);
        }else{
            if(app.getUser_2().getDefaultFold()!=null&&app.getUser_2().getDefaultFold().getAvailable()==1){
                defaultTab = tabLayout.newTab();
                defaultTab.setCustomView(R.layout.tab_gallery_title_layout);
                defaultTabTextView=(TextView)defaultTab.getCustomView().findViewById(R.id.tab_title_txt);
                defaultTabTextView.setText(app.getUser_2().getDefaultFold().getFoldName());
                tabLayout.addTab(defaultTab);
            }

            TabLayout.Tab tab2=tabLayout.newTab();
            tab2.setCustomView(R.layout.tab_gallery_title_layout);
            allTabTextView=(TextView)tab2.getCustomView().findViewById(R.id.tab_title_txt);
            allTabTextView.setText("文件夹");
            tabLayout.addTab(tab2);
        }

    }

    /**
     * Example: with two pages, index 0 highlights the default tab, dims the list tab and hides the
     * more button, whose menu acts on the list page; index 1 does the reverse and shows it. With
     * one page only the list tab exists, so it is highlighted whatever the index.
     */
    private void selectFragment(int index){
        if(fragmentList.size()==1){
            allTabTextView.setTextColor(ActivityCompat.getColor(this,R.color.title_text));
            moreImageView.setVisibility(View.VISIBLE);
        }else{
            if(index==0){
                defaultTabTextView.setTextColor(ActivityCompat.getColor(this,R.color.title_text));
                allTabTextView.setTextColor(ActivityCompat.getColor(this,R.color.subtext));
                moreImageView.setVisibility(View.GONE);
            }else if(index==1){
                defaultTabTextView.setTextColor(ActivityCompat.getColor(this,R.color.subtext));
                allTabTextView.setTextColor(ActivityCompat.getColor(this,R.color.title_text));
                moreImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    MenuPopupWindow menuPopupWindow;

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.go_back_imgBtn:
                finish();
                break;
            case R.id.more_img:
                // Drops the menu down below the more button.
                menuPopupWindow.showAsDropDown(v);
                break;

        }
    }

    /**
     * Popup menu inflated from cloud_list_menu_layout, offering the create action for the current
     * type along with sort and history.
     */
    private class MenuPopupWindow extends BasePopupWindow implements View.OnClickListener{
        private TextView createGroupTextView;
        private TextView createFoldTextView;
        private TextView sortTextView;
        private TextView historyTextView;

        private LinearLayout groupLayout;
        private LinearLayout foldLayout;
        public MenuPopupWindow(Context context, int width, int height) {
            super(LayoutInflater.from(context).inflate(R.layout.cloud_list_menu_layout,null), width, height);
        }

        @Override
        public void initViews() {
            createGroupTextView=(TextView)findViewById(R.id.cloud_list_menu_create_txt);
            createFoldTextView=(TextView)findViewById(R.id.cloud_list_menu_create_txt2);
            sortTextView=(TextView)findViewById(R.id.cloud_list_menu_sort_txt);
            historyTextView=(TextView)findViewById(R.id.cloud_list_menu_history_txt);
            groupLayout=(LinearLayout) findViewById(R.id.group_more_layout);
            foldLayout=(LinearLayout) findViewById(R.id.fold_more_layout);
            // Group mode shows the group block and any other type shows the fold block, so only
            // one create entry is visible.
            if("group".equals(type)){
                groupLayout.setVisibility(View.VISIBLE);
                foldLayout.setVisibility(View.GONE);
            }else{
                groupLayout.setVisibility(View.GONE);
                foldLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void initEvents() {
            createFoldTextView.setOnClickListener(this);
            createGroupTextView.setOnClickListener(this);
            sortTextView.setOnClickListener(this);
            historyTextView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The popup is dismissed before each action runs, so it closes whichever item was
            // tapped.
            menuPopupWindow.dismiss();
            switch (v.getId()){
                case R.id.cloud_list_menu_create_txt:
                    groupListFragment.showCreateProjectGroup();
                    break;
                case R.id.cloud_list_menu_create_txt2:
                    foldListFragment.showCreateFold();
                    break;
                case R.id.cloud_list_menu_sort_txt:
                    // Sort goes to the list fragment that matches the current type.
                    if("group".equals(type)){
                        groupListFragment.showSort();
                    }else{
                        foldListFragment.showSort();
                    }
                    break;
                case R.id.cloud_list_menu_history_txt:
                    Intent intent = new Intent(CloudAlbumActivity.this,HistoryGroupActivity.class);
                    // Sends type 0 as an int extra, which HistoryGroupActivity forwards to its
                    // list fragment.
                    intent.putExtra("type",0);
                    startActivity(intent);
                    break;
            }
        }
    }

}
