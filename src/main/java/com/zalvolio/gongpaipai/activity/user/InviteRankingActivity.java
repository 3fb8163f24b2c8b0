/*
 * Loads the invite ranking page by page and shows it in a list that fetches the next page when
 * scrolled to the end; a link opens WinRecordActivity. getRankingData appends each page to
 * inviteRankingItemList, sets isHasMore from the reported page count and calls initListView.
 * initListView creates the adapter and scroll listener once, then sets the footer to show whether
 * more pages remain. pageIndex, isLoading and isHasMore are shared by the request callbacks and
 * the scroll listener, and they stop a scroll from starting a second request while one is running.
 */
package com.zalvolio.gongpaipai.activity.user;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.InviteRankingAdapter;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.user.InviteRankingData;
import com.zalvolio.gongpaipai.model.user.InviteRankingItem;
import com.zalvolio.gongpaipai.util.GsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InviteRankingActivity extends BaseActivity implements View.OnClickListener {

    private TextView emptyTextView;
    private ListView listView;

    private List<InviteRankingItem> inviteRankingItemList;
    private InviteRankingAdapter inviteRankingAdapter;
    private View loadMoreView;
    private View noMoreView;
    private boolean isHasMore; //是否还有更多
    /**
     * Zero-based index of the page last requested, sent as the "page" parameter.
     */
    private int pageIndex = 0;
    private boolean isLoading; //是否正在加载

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_invite_ranking);

        findViewById(R.id.invite_ranking_back_imgBtn).setOnClickListener(this);
        TextView awardRecordTextView = (TextView) findViewById(R.id.invite_ranking_award_record_txt);
        awardRecordTextView.setOnClickListener(this);
        // Draws the award-record link with an underline.
        awardRecordTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        emptyTextView = (TextView) findViewById(R.id.invite_ranking_empty_txt);
        listView = (ListView) findViewById(R.id.invite_ranking_listView);
        loadMoreView = getLayoutInflater().inflate(R.layout.listview_load_more_layout, null);
        noMoreView = getLayoutInflater().inflate(R.layout.listview_no_more_layout, null);

        // Created empty before the first request, which reads its size to decide whether to show
        // the loading dialog.
        inviteRankingItemList = new ArrayList<>();
        getRankingData();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.invite_ranking_back_imgBtn:
                finish();
                break;
            case R.id.invite_ranking_award_record_txt:
                startActivity(new Intent(this, WinRecordActivity.class));
                break;

        }
    }

    private void getRankingData() {
        // The blocking loading dialog covers only the first load. Later pages rely on the list
        // footer instead.
        if (inviteRankingItemList.size() == 0) showLoadingDialog();
        isLoading = true;
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(pageIndex));
        // Pages hold 20 items.
        params.put("size", String.valueOf(20));
        HttpClient.getInstance(this).post("https://api.example/client/inviteRecord/inviteRanking", app.getUserToken(), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String json) {
                dismissLoadingDialog();
                isLoading = false;
                InviteRankingData inviteRankingData = GsonUtil.parserJsonToBean(json, InviteRankingData.class);
                if (inviteRankingData == null || inviteRankingData.getContent() == null) {
                    showToast(R.string.no_data);
                    return;
                }
                inviteRankingItemList.addAll(inviteRankingData.getContent());
                // True while the page just loaded is not the last one. With 3 total pages, pages 0
                // and 1 give true and page 2 gives false; with 1 total page it is false straight
                // away.
                isHasMore = pageIndex < inviteRankingData.getTotalPages() - 1;
                initListView();
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                isLoading = false;
                // Steps the index back so the next scroll to the end retries the same page. Page 0
                // has nothing to step back to.
                if (pageIndex > 0) pageIndex -= 1;
                showHttpFailureView(error);
            }
        });
    }

    private void initListView() {
        // An empty first page shows the empty-state text instead of the list.
        if (inviteRankingItemList == null || inviteRankingItemList.size() == 0) {
            emptyTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            return;
        }
        emptyTextView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        if (inviteRankingAdapter == null) {
            inviteRankingAdapter = new InviteRankingAdapter(this, inviteRankingItemList);
            listView.setAdapter(inviteRankingAdapter);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    // getCount includes footer rows, so the check passes once scrolling stops with
                    // the last row, footer included, in view.
                    if (scrollState == SCROLL_STATE_IDLE && listView.getLastVisiblePosition() == (listView.getCount() - 1)) { //判断ListView的拉动状态
                        if (isHasMore && !isLoading) {
                            pageIndex += 1;
                            getRankingData();
                        }
                    }
                    int firstVisibleItem = listView.getFirstVisiblePosition();
                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                }
            });
        } else {
            inviteRankingAdapter.refresh(inviteRankingItemList);
        }

        listView.removeFooterView(loadMoreView);
        listView.removeFooterView(noMoreView);
        // Both footers are removed first, so at most one is attached. The no-more footer appears
        // only after more than one page has loaded, so a one-page list gets no footer.
        if (isHasMore) {
            listView.addFooterView(loadMoreView);
        } else if (pageIndex > 0) {
            listView.addFooterView(noMoreView);
        }
    }
}
