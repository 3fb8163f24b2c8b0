/*
 * Pages through notices from the server 20 per page, with pull-to-refresh and load-more on scroll,
 * and opens a tapped notice in NoticeInfoActivity. lazyLoad binds views and starts onRefresh if
 * nothing is loaded. onRefresh clears the list and resets to page 0 before getMessageData posts
 * the request. Each parsed page is appended and shown by initListView, which attaches the adapter
 * and listeners once. The host activity must implement MessageNoticeListener, and it is told after
 * each successfully parsed page. isLoading stops a second page request while one is pending.
 */
package com.zalvolio.gongpaipai.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.activity.user.NoticeInfoActivity;
import com.zalvolio.gongpaipai.adapter.NoticeAdapter;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.listener.MessageNoticeListener;
import com.zalvolio.gongpaipai.model.user.Notice;
import com.zalvolio.gongpaipai.model.user.NoticeData;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.widget.ListViewSwipeRefreshLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeFragment extends LazyLoadFragment implements SwipeRefreshLayout.OnRefreshListener {

    private ListViewSwipeRefreshLayout swipeRefreshLayout;

    private ListView listView;
    private TextView emptyTextView;
    private View loadMoreView;
    private View noMoreView;
    private List<Notice> noticeList;
    private NoticeAdapter noticeAdapter;
    /**
     * Set from the host activity in onAttach; a host that does not implement the interface makes
     * that cast throw ClassCastException.
     */
    private MessageNoticeListener listener;

    private boolean isHasMore;
    private boolean isLoading;
    /**
     * Zero-based page number sent with each request.
     */
    private int pageIndex = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (MessageNoticeListener) activity;
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_notice;
    }

    @Override
    protected void lazyLoad() {
        swipeRefreshLayout = (ListViewSwipeRefreshLayout) findViewById(R.id.notice_swipeRefreshLayout);
        emptyTextView = (TextView) findViewById(R.id.notice_empty_txt);
        listView = (ListView) findViewById(R.id.notice_listView);

        // Inflated once and reused, so removeFooterView finds the same instances later.
        loadMoreView = getLayoutInflater().inflate(R.layout.listview_load_more_layout, null);
        noMoreView = getLayoutInflater().inflate(R.layout.listview_no_more_layout, null);

        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setViewGroup(listView);

        // Only the first showing with an empty list triggers a load.
        if (noticeList == null || noticeList.size() == 0) {
            swipeRefreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    @Override
    protected void stopLoad() {
        super.stopLoad();
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        // Clears the same list object in place so page 0 replaces, not extends, the old results.
        if (noticeList == null) {
            noticeList = new ArrayList<>();
        } else {
            noticeList.clear();
        }
        pageIndex = 0;
        getMessageData();
    }

    public void dismissRefreshLayout() {
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * 获取公告数据
     */
    private void getMessageData() {
        // Set before posting so the scroll listener can't start an overlapping request.
        isLoading = true;
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(pageIndex));
        params.put("size", String.valueOf(20));

        HttpClient httpClient = HttpClient.getInstance(getActivity());
        String token = app.getUserToken();
        httpClient.post("https://api.example/client/notice/pageVo", token, params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String response) {
                isLoading = false;
                dismissRefreshLayout();
                NoticeData noticeData = GsonUtil.parserJsonToBean(response, NoticeData.class);
                if (noticeData != null && noticeData.getContent() != null) {
                    // The listener fires only for a parsed page with content, never on failure or
                    // empty parse, and before the list is updated.
                    listener.onMessageLoadFinish();
                    noticeList.addAll(noticeData.getContent());
                    // With totalPages 2, page 0 gives 0 < 1 (more) and page 1 gives 1 < 1 (none).
                    isHasMore = pageIndex < noticeData.getTotalPages() - 1;
                    initListView();
                } else {
                    showToast(R.string.no_data);
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {
                isLoading = false;
                dismissRefreshLayout();
                showHttpFailureView(error);
            }
        });
    }

    private void initListView() {
        if (noticeList == null || noticeList.size() == 0) {
            emptyTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyTextView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The adapter and both listeners are set up only on the first non-empty load; later
            // loads call refresh.
            if (noticeAdapter == null) {
                noticeAdapter = new NoticeAdapter(getActivity(), noticeList);
                listView.setAdapter(noticeAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // footer views are not notices
                        if (position >= noticeList.size()) {
                            return;
                        }
                        // Hides the tapped row's dot and sets the notice's read flag locally; no
                        // request is sent for it.
                        view.findViewById(R.id.notice_item_dot_view).setVisibility(View.GONE);
                        noticeList.get(position).setRead(true);
                        Intent intent = new Intent(getActivity(), NoticeInfoActivity.class);
                        // The notice is passed through the intent by serialization, so Notice must
                        // implement Serializable or this cast throws.
                        intent.putExtra("notice_item", (Serializable) noticeList.get(position));
                        startActivity(intent);
                    }
                });
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if (scrollState == SCROLL_STATE_IDLE) {
                            // Loads the next page when scrolling stops with the last row, footer
                            // included, visible and more pages remain.
                            if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                                if (isHasMore && !isLoading) {
                                    pageIndex++;
                                    getMessageData();
                                }
                            }
                            int firstVisibleItem = listView.getFirstVisiblePosition();
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }
                });

            } else {
                noticeAdapter.refresh(noticeList);
            }
            // Both footers are removed first; then load-more shows while pages remain, and no-more
            // shows only past page 0.
            listView.removeFooterView(loadMoreView);
            listView.removeFooterView(noMoreView);
            if (isHasMore) {
                listView.addFooterView(loadMoreView);
            } else {
                if (pageIndex > 0) {
                    listView.addFooterView(noMoreView);
                }
            }
        }
    }

}
