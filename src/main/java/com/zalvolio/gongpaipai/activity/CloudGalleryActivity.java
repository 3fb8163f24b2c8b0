/*
 * Shows one cloud gallery, either a personal folder or a project team, in a single-page pager
 * hosting a NetGalleryFragment. onCreate opens the screen only if the user has a default folder or
 * a default team. It then reads the launching intent's "type" and serialized "item", sets the
 * title from the item and copies both into the bundle that init hands to the fragment as its
 * arguments.
 */
package com.zalvolio.gongpaipai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.FmPagerAdapter;
import com.zalvolio.gongpaipai.fragment.NetGalleryFragment;
import com.zalvolio.gongpaipai.model.fold.Fold;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.widget.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public class CloudGalleryActivity extends BaseActivity implements View.OnClickListener{

    private TextView titleView;
    private ImageButton moreBtn;

    private ProjectGroup projectGroup;
    private Fold fold;

    private User user;
    private NetGalleryFragment netGalleryFragment;  //云端相册
    public CustomViewPager viewPager;
    private String galleryType="team";
    private List<Fragment> fragmentList = new ArrayList<>();
    private int fragmentIndex=0;
    private String defaultNetGalleryname="";
    /**
     * Fragment arguments; they must be filled in onCreate before init runs, because init passes
     * this bundle to setArguments.
     */
    private Bundle bundle=new Bundle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = app.getUser_2();
        // Without a user, or with neither default set, a toast is shown and the screen closes
        // before any layout is set.
        if (user != null && (user.getDefaultFold() != null || user.getDefaultTeamName() != null)) {
            setStatusBarTranslucent();
            setAndroidNativeLightStatusBar(true);
            setContentView(R.layout.activity_gallery_clould);
            titleView = (TextView) findViewById(R.id.activity_title);
            viewPager = (CustomViewPager) findViewById(R.id.gallery_viewPager);

            findViewById(R.id.go_back_imgBtn).setOnClickListener(this);

            // The intent must carry "type" as "fold" or "team" and an "item" of the matching
            // class; any other type value leaves the title and the bundle empty.
            galleryType = getIntent().getStringExtra("type");
            if (galleryType.equals("fold")) {
                fold = (Fold) getIntent().getSerializableExtra("item");
                projectGroup = null;
                titleView.setText(fold.getFoldName());
                bundle.putString("type","fold");
                bundle.putSerializable("item",fold);

            }
            if (galleryType.equals("team")) {
                projectGroup = (ProjectGroup) getIntent().getSerializableExtra("item");
                fold = null;
                titleView.setText(projectGroup.getTeamName());

                bundle.putString("type","team");
                bundle.putSerializable("item", projectGroup);
            }

            init();
        } else {
            showToast("请选择个人文件夹或项目");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }

    /**
     * Rebuilds the one-fragment list and attaches a fresh adapter; fragmentIndex only records the
     * selected page, which stays 0 with a single page.
     */
    private void init() {

        fragmentList.clear();

        netGalleryFragment=new NetGalleryFragment();
        netGalleryFragment.setArguments(bundle);
        fragmentList.add(netGalleryFragment);

        viewPager.setAdapter(new FmPagerAdapter(getSupportFragmentManager(), fragmentList));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                fragmentIndex = position;
            }

            public void onPageScrollStateChanged(int state) {}
        });

    }

    /**
     * In this class only the back button is registered with this listener, so every other id falls
     * through.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_back_imgBtn:
                finish();
                break;
            default:
                break;
        }
    }

}
