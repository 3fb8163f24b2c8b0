/*
 * Hosts the cloud gallery as a two-tab pager: tab 0 shows the user's default folder or team in a
 * NetGalleryFragment, and tab 1 shows a CloudFoldersFragment. onCreate opens the screen only when
 * the user has a default folder or team. It then has to call initFragment, initTabLayout and
 * selectFragment in that order. The first fills the page list and the default gallery name, the
 * second builds the tab text views from them, and the third colors those views. Each page change
 * recolors the tabs and asks the newly shown fragment to refresh.
 */
package com.zalvolio.gongpaipai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.BaseFragment;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.FmPagerAdapter;
import com.zalvolio.gongpaipai.fragment.CloudFoldersFragment;
import com.zalvolio.gongpaipai.fragment.LocalGalleryFragment;
import com.zalvolio.gongpaipai.fragment.NetGalleryFragment;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.widget.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public class GalleryFrgmentActivity extends BaseActivity implements View.OnClickListener{


    private TabLayout tabLayout;
    private TextView tabTextView0;
    private TextView tabTextView1;
    private TextView tabTextView2;

    private ImageButton moreBtn;
    private View messageTabDotView;
    private View noticeTabDotView;

    private User user;
    private LocalGalleryFragment localGalleryFragment; //本地相册
    private CloudFoldersFragment cloudFoldersFragment;
    private NetGalleryFragment netGalleryFragment;  //云端相册
    public CustomViewPager viewPager;
    /**
     * Pages in tab order; every entry must extend BaseFragment, because the page listener casts to
     * it.
     */
    private List<Fragment> fragmentList = new ArrayList<>();
    private int fragmentIndex=0;

    /**
     * Title of tab 0, taken from the default folder's or team's name.
     */
    private String defaultNetGalleryname="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = app.getUser_2();
        // Same guard as the other cloud screens: without a user or any default, a toast is shown
        // and the activity finishes before any layout is set.
        if (user != null && (user.getDefaultFold()!=null||user.getDefaultTeamName()!=null)){
            setStatusBarTranslucent();
            setAndroidNativeLightStatusBar(true);
            setContentView(R.layout.activity_fragment_gallery);

            findViewById(R.id.go_back_imgBtn).setOnClickListener(this);

            tabLayout = (TabLayout) findViewById(R.id.gallery_tabLayout);
            viewPager = (CustomViewPager) findViewById(R.id.gallery_viewPager);

            moreBtn = (ImageButton) findViewById(R.id.gallery_more_imgBtn);
            moreBtn.setOnClickListener(this);

            initFragment();
            initTabLayout();
            selectFragment(fragmentIndex);
        }else{
            showToast("请选择个人文件夹或项目");
            finish();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_back_imgBtn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    private void initFragment() {
        fragmentList.clear();

        localGalleryFragment=new LocalGalleryFragment();
        cloudFoldersFragment=new CloudFoldersFragment();
        netGalleryFragment=new NetGalleryFragment();

        Bundle bundle=new Bundle();
        // Pages are added only when a user exists; otherwise the pager gets an empty list.
        if(app.getUser_2()!=null){
            if(app.getUser_2().getDefaultFold()!=null){
                bundle.putString("type","fold");
                bundle.putSerializable("item",app.getUser_2().getDefaultFold());
                defaultNetGalleryname=app.getUser_2().getDefaultFold().getFoldName();
            }
            // This check comes after the folder check, so when both defaults are set the team
            // overwrites the bundle and the label: a user with folder A and team B sees team B on
            // tab 0.
            if(app.getUser_2().getDefaultTeamName()!=null){
                bundle.putString("type","team");
                bundle.putSerializable("item",app.getUser_2().getDefaultTeamName());
                defaultNetGalleryname=app.getUser_2().getDefaultTeamName().getTeamName();
            }

            netGalleryFragment.setArguments(bundle);
            // Lets the gallery fragment turn pager swiping on or off through setNoScroll; the
            // gallery-name callback is ignored.
            netGalleryFragment.setNoScroollListener(new NetGalleryFragment.NetGalleryFragmentListener() {
                @Override
                public void setNoScroll(boolean noScroll) {
                    viewPager.setNoScroll(noScroll);
                }

                @Override
                public void setGalleryName(String name) {

                }
            });
            fragmentList.add(netGalleryFragment);   //0
            fragmentList.add(cloudFoldersFragment);  //1
        }

        viewPager.setAdapter(new FmPagerAdapter(getSupportFragmentManager(), fragmentList));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Recolors the tabs and refreshes the page now shown, so a page reloads each time it
            // becomes selected.
            public void onPageSelected(int position) {
                fragmentIndex = position;
                selectFragment(fragmentIndex);
                ((BaseFragment)fragmentList.get(position)).Refresh();
            }

            public void onPageScrollStateChanged(int state) {}
        });

    }

    private void initTabLayout(){
        // setupWithViewPager fills tabs from the adapter, so those tabs are removed and replaced
        // with custom views that carry their own text views.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.removeAllTabs();

        // Tabs are built only when there are two or more pages; selectFragment uses both text
        // views set here.
        if (fragmentList.size() > 1) {
            TabLayout.Tab itemTab = tabLayout.newTab();
            itemTab.setCustomView(R.layout.tab_gallery_title_layout);
            tabTextView0 = (TextView) itemTab.getCustomView().findViewById(R.id.tab_title_txt);
            tabTextView0.setText(defaultNetGalleryname);
            tabLayout.addTab(itemTab);

            TabLayout.Tab shareTab = tabLayout.newTab();
            shareTab.setCustomView(R.layout.tab_gallery_title_layout);
            tabTextView1 = (TextView) shareTab.getCustomView().findViewById(R.id.tab_title_txt);
            tabTextView1.setText(R.string.web_gallery);
            tabLayout.addTab(shareTab);
        }

    }

    /**
     * Greys both tab titles, then highlights the selected index; an index other than 0 or 1 leaves
     * both grey.
     */
    private void selectFragment(int selectItem){
        tabTextView0.setTextColor(ActivityCompat.getColor(this,R.color.subtext));
        tabTextView1.setTextColor(ActivityCompat.getColor(this,R.color.subtext));

        switch (selectItem) {
            case 0:
                tabTextView0.setTextColor(ActivityCompat.getColor(this,R.color.title_text));
                break;
            case 1:
                tabTextView1.setTextColor(ActivityCompat.getColor(this,R.color.title_text));
                break;
            default:
                break;
        }
    }

}
