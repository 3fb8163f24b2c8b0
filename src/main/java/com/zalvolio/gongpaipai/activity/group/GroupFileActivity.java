/*
 * Fetches the user's project groups with one POST request for page 0 with size 20, and shows each
 * group as a pager page under a sliding tab titled with its team name. A loading dialog covers the
 * request and is dismissed in both callbacks. If the list comes back empty the user is told to
 * create or join a group and the screen closes; a missing or unparsable body shows a no-data toast
 * instead.
 */
package com.zalvolio.gongpaipai.activity.group;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.flyco.tablayout.SlidingTabLayout;
import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.GroupFilePagerAdapter;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.model.group.ProjectGroupData;
import com.zalvolio.gongpaipai.util.GsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupFileActivity extends BaseActivity implements View.OnClickListener {

    private GroupFilePagerAdapter adapter;

    private SlidingTabLayout tabLayout;

    private ViewPager viewPager;

    private TextView titleTextView;

    /**
     * Tab titles, one per entry in projectGroupList and in the same order, so tab i names page i.
     */
    private List<String> groups = new ArrayList<>();

    /**
     * Groups from the response; each becomes a pager page through GroupFilePagerAdapter.
     */
    private List<ProjectGroup> projectGroupList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_file_group);
        findViewById(R.id.project_group_back_imgBtn).setOnClickListener(this);
        titleTextView = (TextView) findViewById(R.id.project_group_title_txt);
        titleTextView.setText("项目组");
        tabLayout = (SlidingTabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.file_viewpager);
        getProjectGroupData();
    }

    private void getProjectGroupData() {
        showLoadingDialog();
        Map<String, String> params = new HashMap<>();
        params.put("page",String.valueOf(0));
        params.put("size",String.valueOf(20));
        HttpClient.getInstance(this).post("https://server.example/client/team/pageVoByUid", app.getUserToken(), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String rspJson) {
                dismissLoadingDialog();
                ProjectGroupData result = GsonUtil.parserJsonToBean(rspJson,ProjectGroupData.class);
                if(result!=null&&result.getContent()!=null){
                    // Appended rather than replaced; the request runs once, from onCreate.
                    projectGroupList.addAll(result.getContent());
                    // Checked before any adapter is set, so an empty reply never builds an empty
                    // pager; the return after finish skips the setup below.
                    if (projectGroupList.size() == 0) {
                        showToast("请先创建项目组或加入项目组");
                        finish();
                        return;
                    }
                    adapter = new GroupFilePagerAdapter(getSupportFragmentManager(),projectGroupList);
                    viewPager.setAdapter(adapter);
                    for (ProjectGroup group : projectGroupList) {
                        groups.add(group.getTeamName());
                    }
                    // With fewer than four titles the tabs share the width equally; four or more
                    // keep their own widths.
                    if(groups.size()<4){
                        tabLayout.setTabSpaceEqual(true);
                    }
                    // Titles are passed as an array after the adapter is on the pager, so the tab
                    // count equals the page count.
                    tabLayout.setViewPager(viewPager,groups.toArray(new String[groups.size()]));
                }else{
                    showToast(R.string.no_data);
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.project_group_back_imgBtn:
                finish();
                break;
        }
    }
}
