/*
 * Shows the message and notice lists as two pages of a ViewPager under a TabLayout whose custom
 * tab views each hold a title and an unread dot. The dots start visible when the signed-in user's
 * message or notice count is above zero. A dot is hidden when its page is selected, and the
 * message dot is also hidden when onMessageLoadFinish is called. initFragment must run before
 * initTabLayout, and both must run before the dots are touched, because the tab and dot fields
 * only exist once initTabLayout has run.
 */
package com.zalvolio.gongpaipai.activity.user;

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
import com.zalvolio.gongpaipai.fragment.MessageFragment;
import com.zalvolio.gongpaipai.fragment.NoticeFragment;
import com.zalvolio.gongpaipai.listener.MessageNoticeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息中心
 * */
public class MessageNoticeActivity extends BaseActivity implements View.OnClickListener, MessageNoticeListener {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TextView messageTabTextView,noticeTabTextView;
    /**
     * Unread indicators inside the custom tab views; they stay null until initTabLayout runs.
     */
    private View messageTabDotView,noticeTabDotView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);

        setContentView(R.layout.activity_message_notice);

        findViewById(R.id.message_notice_back_imgBtn).setOnClickListener(this);
        tabLayout = findViewById(R.id.message_notice_tabLayout);
        viewPager = findViewById(R.id.message_notice_viewPager);

        initFragment();
        initTabLayout();

        // With no user, both dots keep the visibility set in the tab layout file.
        if(app.getUser_2()!=null){
            messageTabDotView.setVisibility(app.getUser_2().getMessageNum()>0 ? View.VISIBLE : View.GONE);
            noticeTabDotView.setVisibility(app.getUser_2().getNoticeMessageNum()>0 ? View.VISIBLE : View.GONE);
        }

        // Page 0 is applied by hand because ViewPager does not call onPageSelected for the initial
        // page.
        selectFragment(0);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.message_notice_back_imgBtn){
            finish();
        }
    }

    @Override
    public void onMessageLoadFinish() {
        // Called through MessageNoticeListener once messages finish loading, and hides the dot
        // even if the notice page is showing.
        messageTabDotView.setVisibility(View.GONE);
    }

    private void initFragment(){
        // List order fixes page positions: 0 is messages and 1 is notices, matching selectFragment
        // and the tab order.
        List<Fragment> list = new ArrayList<>();
        list.add(new MessageFragment());
        list.add(new NoticeFragment());

        FmPagerAdapter adapter = new FmPagerAdapter(getSupportFragmentManager(), list);
        viewPager.setAdapter(adapter);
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
        // setupWithViewPager builds tabs from the adapter; they are removed and replaced with two
        // custom tabs so that each can hold a dot view.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.removeAllTabs();

        TabLayout.Tab tab1 = tabLayout.newTab();
        tab1.setCustomView(R.layout.tab_title_layout);
        messageTabTextView = tab1.getCustomView().findViewById(R.id.tab_title_txt);
        messageTabDotView = tab1.getCustomView().findViewById(R.id.tab_title_dot_view);
        messageTabTextView.setText(R.string.message);
        tabLayout.addTab(tab1);

        TabLayout.Tab tab2 = tabLayout.newTab();
        tab2.setCustomView(R.layout.tab_title_layout);
        noticeTabTextView = tab2.getCustomView().findViewById(R.id.tab_title_txt);
        noticeTabDotView = tab2.getCustomView().findViewById(R.id.tab_title_dot_view);
        noticeTabTextView.setText(R.string.notice);
        tabLayout.addTab(tab2);
    }

    private void selectFragment(int position){
        // Selecting a page hides its dot and swaps the two title colors; positions other than 0
        // and 1 change nothing.
        if(position==0){
            messageTabDotView.setVisibility(View.GONE);

            messageTabTextView.setTextColor(ActivityCompat.getColor(this, R.color.title_text));
            noticeTabTextView.setTextColor(ActivityCompat.getColor(this, R.color.subtext));
        }else if(position==1){
            noticeTabDotView.setVisibility(View.GONE);

            messageTabTextView.setTextColor(ActivityCompat.getColor(this, R.color.subtext));
            noticeTabTextView.setTextColor(ActivityCompat.getColor(this, R.color.title_text));
        }
    }
}
