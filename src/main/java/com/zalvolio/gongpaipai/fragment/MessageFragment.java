/*
 * Lists incoming apply messages from the server 20 per page, with pull-to-refresh and load-more on
 * scroll, and lets the user agree to or refuse each one. lazyLoad binds the views and, if nothing
 * is loaded yet, starts onRefresh, which empties the list and resets to page 0 before
 * getMessageData posts the request. Each successful page is appended, isHasMore is recomputed, and
 * initListView creates the adapter and scroll listener once, then only refreshes and swaps
 * footers. isLoading stops a second page request while one is in flight. onAgree and onRefuse
 * store the tapped position, post the decision, and on success set that message's state locally.
 */
package com.zalvolio.gongpaipai.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.MessageAdapter;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.listener.MessageListener;
import com.zalvolio.gongpaipai.model.user.Message;
import com.zalvolio.gongpaipai.model.user.MessageData;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.widget.ListViewSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageFragment extends LazyLoadFragment implements SwipeRefreshLayout.OnRefreshListener, MessageListener {

    private ListViewSwipeRefreshLayout swipeRefreshLayout;

    private ListView listView;
    private TextView emptyTextView;
    private View loadMoreView;
    private View noMoreView;
    private List<Message> messageList;
    private MessageAdapter messageAdapter;

    /**
     * isHasMore is true while pageIndex is below the last page index; isLoading is set for the
     * whole time a page request is outstanding.
     */
    private boolean isHasMore;
    private boolean isLoading;
    /**
     * Zero-based page number sent with each request.
     */
    private int pageIndex = 0;
    /**
     * Read both when building the agree or refuse request and again in its success callback.
     */
    private int operatePosition;

    @Override
    protected int setContentView() {
        return R.layout.fragment_message;
    }

    @Override
    protected void lazyLoad() {
        swipeRefreshLayout = (ListViewSwipeRefreshLayout) findViewById(R.id.message_swipeRefreshLayout);
        emptyTextView = (TextView) findViewById(R.id.message_empty_txt);
        listView = (ListView) findViewById(R.id.message_listView);

        // Footers are inflated once and reused so removeFooterView can find the same instances on
        // later loads.
        loadMoreView = getLayoutInflater().inflate(R.layout.listview_load_more_layout, null);
        noMoreView = getLayoutInflater().inflate(R.layout.listview_no_more_layout, null);

        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setViewGroup(listView);

        // Auto-loads only when nothing is loaded yet, so showing the fragment again keeps the
        // current list.
        if (messageList == null || messageList.size() == 0) {
            swipeRefreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    @Override
    protected void stopLoad() {
        super.stopLoad();
        // Leaving the fragment stops the spinner, but any request in flight still completes.
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        // The same list object is reused rather than replaced, and it is cleared before page 0 is
        // fetched, so a refresh shows only fresh results.
        if (messageList == null) {
            messageList = new ArrayList<>();
        } else {
            messageList.clear();
        }
        pageIndex = 0;
        getMessageData();
    }

    @Override
    public void onRefuse(int operatePosition) {
        this.operatePosition = operatePosition;
        refuse();
    }

    @Override
    public void onAgree(int operatePosition) {
        this.operatePosition = operatePosition;
        agree();
    }

    public void dismissRefreshLayout() {
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * 获取申请消息数据
     */
    private void getMessageData() {
        Map<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(1));
        params.put("page", String.valueOf(pageIndex));
        // Pages are 20 items each.
        params.put("size", String.valueOf(20));

        isLoading = true;
        HttpClient httpClient = HttpClient.getInstance(getActivity());
        String token = app.getUserToken();
        httpClient.post("https://api.example/client/apply/pageVoByToUidAndType", token, params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String response) {
                isLoading = false;
                dismissRefreshLayout();
                MessageData messageData = GsonUtil.parserJsonToBean(response, MessageData.class);
                if (messageData != null && messageData.getContent() != null) {
                    messageList.addAll(messageData.getContent());
                    // With totalPages 3, page 0 gives 0 < 2 (more) and page 2 gives 2 < 2 (no
                    // more); totalPages 0 gives 0 < -1, so no more.
                    isHasMore = pageIndex < messageData.getTotalPages() - 1;
                    initListView();
                } else {
                    // On unparseable or content-less responses the list and footers are left as
                    // they were.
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
        // A refresh that returns no messages shows the empty text instead of the list.
        if (messageList == null || messageList.size() == 0) {
            emptyTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyTextView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The adapter and scroll listener are attached only on the first non-empty load; later
            // loads just refresh the adapter.
            if (messageAdapter == null) {
                messageAdapter = new MessageAdapter(this, messageList);
                listView.setAdapter(messageAdapter);
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if (scrollState == SCROLL_STATE_IDLE) {
                            // Fires when scrolling stops with the final row visible; getCount
                            // includes the footer, so the footer must be on screen.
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
                messageAdapter.refresh(messageList);
            }
            // Both footers are removed first so at most one is attached. More pages shows
            // load-more; the last page shows no-more only if it isn't page 0, so a single-page
            // list has no footer.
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

    /**
     * 拒绝
     */
    private void refuse() {
        showLoadingDialog();
        Map<String, String> params = new HashMap<>();
        // The message is found by the position stored in onRefuse.
        params.put("applyId", String.valueOf(messageList.get(operatePosition).getId()));
        HttpClient httpClient = HttpClient.getInstance(getActivity());
        String token = app.getUserToken();
        httpClient.post("https://api.example/client/apply/refuse", token, params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String response) {
                dismissLoadingDialog();
                // State 1 marks a refused message and state 2 an agreed one; the change is local
                // and no list reload is requested.
                messageList.get(operatePosition).setState(1);
                messageAdapter.refresh(messageList);
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    /**
     * 同意
     */
    private void agree() {
        showLoadingDialog();
        Map<String, String> params = new HashMap<>();
        params.put("applyId", String.valueOf(messageList.get(operatePosition).getId()));
        HttpClient httpClient = HttpClient.getInstance(getActivity());
        String token = app.getUserToken();
        httpClient.post("https://api.example/client/apply/agree", token, params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String response) {
                dismissLoadingDialog();
                messageList.get(operatePosition).setState(2);
                messageAdapter.refresh(messageList);
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

}
