/*
 * Shows the user's avatar, four invite statistics and a paged list of the user's invite records.
 * onCreate starts two separate requests: one fills the statistics text views and changes nothing
 * on failure, and getRecordData loads records 20 at a time. Each record page is appended to
 * inviteRecordItemList and passed to initListView, which creates the adapter and a scroll listener
 * once. The listener requests the next page when the list is scrolled to the end, guarded by
 * isLoading and isHasMore. The footer then shows either a load-more row or a no-more row.
 */
package com.zalvolio.gongpaipai.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.InviteRecordAdapter;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.user.InviteRecordData;
import com.zalvolio.gongpaipai.model.user.InviteRecordItem;
import com.zalvolio.gongpaipai.model.user.Statistical;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.widget.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InviteRecordActivity extends BaseActivity implements View.OnClickListener {

    private CircleImageView userIconImageView;
    private TextView statistical1TextView;
    private TextView statistical2TextView;
    private TextView statistical3TextView;
    private TextView statistical4TextView;
    private TextView emptyTextView;
    private ListView listView;

    private List<InviteRecordItem> inviteRecordItemList;
    private InviteRecordAdapter inviteRecordAdapter;
    private View loadMoreView;
    private View noMoreView;
    private boolean isHasMore; //是否还有更多
    private int pageIndex = 0;
    private boolean isLoading; //是否正在加载

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_invite_record);

        findViewById(R.id.invite_record_back_imgBtn).setOnClickListener(this);
        userIconImageView = (CircleImageView) findViewById(R.id.invite_record_user_icon_img);
        statistical1TextView = (TextView) findViewById(R.id.invite_record_statistical_1_txt);
        statistical2TextView = (TextView) findViewById(R.id.invite_record_statistical_2_txt);
        statistical3TextView = (TextView) findViewById(R.id.invite_record_statistical_3_txt);
        statistical4TextView = (TextView) findViewById(R.id.invite_record_statistical_4_txt);
        emptyTextView = (TextView) findViewById(R.id.invite_record_empty_txt);
        listView = (ListView) findViewById(R.id.invite_record_listView);
        loadMoreView = getLayoutInflater().inflate(R.layout.listview_load_more_layout, null);
        noMoreView = getLayoutInflater().inflate(R.layout.listview_no_more_layout, null);

        // The avatar is loaded only when a user object exists; otherwise the icon keeps its layout
        // image.
        if (app.getUser_2() != null)
            app.userIconLoader(app.getUser_2().getHeadImg(), userIconImageView);

        // The statistics request shows no loading dialog and runs alongside the record request, so
        // either may finish first.
        HttpClient.getInstance(this).post("https://api.example/client/inviteRecord/inviteCal", app.getUserToken(), "", new HttpCallBack() {
            @Override
            public void onHttpSuccess(String json) {
                Statistical statistical = GsonUtil.parserJsonToBean(json, Statistical.class);
                if (statistical != null) {
                    statistical1TextView.setText(String.valueOf(statistical.getCurrentMonthInvite()));
                    // A total of zero or less leaves the second statistic at its layout text
                    // instead of writing "0".
                    if (statistical.getInviteTol() > 0)
                        statistical2TextView.setText(String.valueOf(statistical.getInviteTol()));
                    statistical3TextView.setText(String.valueOf(statistical.getRanking()));
                    statistical4TextView.setText(String.valueOf(statistical.getTotalRanking()));
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {

            }
        });

        // Must exist before getRecordData, which reads its size to decide whether to show the
        // loading dialog.
        inviteRecordItemList = new ArrayList<>();
        getRecordData();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.invite_record_back_imgBtn:
                finish();
                break;

        }
    }

    private void getRecordData() {
        // Only the first load blocks with the loading dialog. Later pages show progress through
        // the footer.
        if (inviteRecordItemList.size() == 0) showLoadingDialog();
        isLoading = true;
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(pageIndex));
        params.put("size", String.valueOf(20));
        HttpClient.getInstance(this).post("https://api.example/client/inviteRecord/myInviteRecord", app.getUserToken(), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String json) {
                dismissLoadingDialog();
                isLoading = false;
                InviteRecordData inviteRecordData = GsonUtil.parserJsonToBean(json, InviteRecordData.class);
                if (inviteRecordData == null || inviteRecordData.getContent() == null) {
                    // A missing body or content on a later page steps the index back, so the next
                    // scroll retries that page.
                    if (pageIndex > 0) pageIndex -= 1;
                    showToast(R.string.no_data);
                    return;
                }
                inviteRecordItemList.addAll(inviteRecordData.getContent());
                // With totalPages 4 this is true for pages 0 to 2 and false on page 3. With
                // totalPages 0 or 1 it is false on page 0.
                isHasMore = pageIndex < inviteRecordData.getTotalPages() - 1;
                initListView();
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                isLoading = false;
                // The same rollback applies on network failure, and page 0 stays at 0.
                if (pageIndex > 0) pageIndex -= 1;
                showHttpFailureView(error);
            }
        });
    }

    private void initListView() {
        // Also reached when the first page returns an empty content list.
        if (inviteRecordItemList == null || inviteRecordItemList.size() == 0) {
            emptyTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            return;
        }
        emptyTextView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        if (inviteRecordAdapter == null) {
            inviteRecordAdapter = new InviteRecordAdapter(this, inviteRecordItemList);
            listView.setAdapter(inviteRecordAdapter);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    // getCount counts footer rows too, so the check passes once scrolling stops
                    // with the last row, footer included, in view.
                    if (scrollState == SCROLL_STATE_IDLE && listView.getLastVisiblePosition() == (listView.getCount() - 1)) { //判断ListView的拉动状态
                        if (isHasMore && !isLoading) {
                            // The index is raised before the request so that the request sends the
                            // new page number. The callbacks step it back on failure.
                            pageIndex += 1;
                            getRecordData();
                        }
                    }
                    int firstVisibleItem = listView.getFirstVisiblePosition();
                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                }
            });
        } else {
            inviteRecordAdapter.refresh(inviteRecordItemList);
        }

        // Both footers are removed before one is added, so repeated loads never stack footers. The
        // no-more row needs pageIndex above 0, so a list that fits in one page shows no footer.
        listView.removeFooterView(loadMoreView);
        listView.removeFooterView(noMoreView);
        if (isHasMore) {
            listView.addFooterView(loadMoreView);
        } else if (pageIndex > 0) {
            listView.addFooterView(noMoreView);
        }
    }
}
