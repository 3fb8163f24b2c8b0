/*
 * Shows a project group's pictures in a two-column staggered grid, loaded one page at a time from
 * the server through pull-to-refresh and load-more gestures. Both gestures call
 * getProjectGroupPic, which shares the pageIndex counter and projectGroupPicList with the
 * listeners. On success it either builds the grid through initListView or appends a page to the
 * adapter. Tapping a picture turns the list into an array of URLs and opens ImagePagerNetActivity
 * at that position. onActivityCreated must finish setting up the views and the list before the
 * automatic first refresh runs.
 */
package com.zalvolio.gongpaipai.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseFragment;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.activity.ImagePagerNetActivity;
import com.zalvolio.gongpaipai.adapter.ProjectGroupPicAdapter;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.model.group.ProjectGroupPic;
import com.zalvolio.gongpaipai.model.group.ProjectGroupPicData;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.widget.StaggeredDividerItemDecoration;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分组中的图片信息
 */
public class GroupPicFragment extends BaseFragment {

    /**
     * Root view kept from onCreateView so onActivityCreated can look up its children.
     */
    private View contentView;
    private TextView emptyTextView;
    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ProjectGroupPicAdapter projectGroupPicAdapter;

    /**
     * Holds the first page's pictures and is read by initListView and getImageUrlArray; onRefresh
     * clears it, so it must exist before any refresh runs.
     */
    private List<ProjectGroupPic> projectGroupPicList;

    private ProjectGroup projectGroup;
    /**
     * Zero-based page number sent to the server: raised by load-more, reset by refresh, and wound
     * back when a load-more fails so the same page is asked for again.
     */
    private int pageIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_group_pic, null);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The group is required: its chat id keys every request, and the whole object is handed on
        // to the image pager.
        projectGroup = (ProjectGroup) getArguments().getSerializable("project_group_item");
        emptyTextView = (TextView) contentView.findViewById(R.id.group_pic_empty_txt);

        refreshLayout = (SmartRefreshLayout) contentView.findViewById(R.id.group_pic_refreshLayout);
        refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // A refresh starts over from page 0, so old items are dropped and the adapter is
                // told before the new page arrives.
                projectGroupPicList.clear();
                if (projectGroupPicAdapter != null) {
                    projectGroupPicAdapter.notifyDataSetChanged();
                }
                pageIndex = 0;
                getProjectGroupPic(true);
            }

            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Asks for the next page; the response handler lowers the counter again if the
                // request fails or returns nothing, or clamps it at the total page count.
                pageIndex++;
                getProjectGroupPic(false);
            }
        });
        recyclerView = (RecyclerView) contentView.findViewById(R.id.group_pic_recyclerView);
        recyclerView.setHasFixedSize(true); //让RecyclerView避免重新计算大小

        //设置瀑布流效果，要注意设置了这个才可以进行设置spanCount的相关了。
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);//设置layoutManager
        // GAP_HANDLING_NONE stops the layout manager from moving items between columns on its own;
        // the scroll listener below handles gaps instead.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new StaggeredDividerItemDecoration(getActivity(), 12, 2));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // One slot per span, matching the two columns given to the layout manager.
                int[] firstItems = new int[2];
                layoutManager.findFirstCompletelyVisibleItemPositions(firstItems);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    //当前状态为停止滑动
                    //停止滑动后执行刷新
                    if (firstItems[0] == 1 || firstItems[1] == 1) {
                        layoutManager.invalidateSpanAssignments(); //防止第一行到顶部有空白区域
                    }
                }
            }
        });

        // Must be created before autoRefresh, which triggers onRefresh and its clear call.
        projectGroupPicList = new ArrayList<>();
        refreshLayout.autoRefresh();
    }

    /**
     * 获取分组图片信息
     */
    private void getProjectGroupPic(final boolean isRefresh) {
        // Request body: the group's chat id, the current page and a fixed page size of 20.
        Map<String, String> map = new HashMap<>();
        map.put("chatId", projectGroup.getTeamFunction().getChatId());
        map.put("page", String.valueOf(pageIndex));
        map.put("size", String.valueOf(20));
        HttpClient.getInstance(getActivity()).post("https://api.example/client/atlas/pageVoByChatId", app.getUserToken(), map, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String result) {
                // The spinner that is finished matches the gesture that started this request.
                if (isRefresh) {
                    refreshLayout.finishRefresh(true);
                } else {
                    refreshLayout.finishLoadMore(true);
                }

                ProjectGroupPicData projectGroupPicData = GsonUtil.parserJsonToBean(result, ProjectGroupPicData.class);
                if (projectGroupPicData != null && projectGroupPicData.getContent() != null) {
                    // Handles running past the last page: with totalPages 3, pages 0 to 2 hold
                    // data, so a load-more asking for page 3 gives 3 >= 3, the counter is clamped
                    // to 3 and a no-more toast appears. With totalPages 0, the first refresh also
                    // lands here and, because the list is empty, initListView shows the empty
                    // text.
                    if (pageIndex >= projectGroupPicData.getTotalPages()) {
                        pageIndex = projectGroupPicData.getTotalPages();
                        if (projectGroupPicList.size() == 0) {
                            initListView();
                        } else {
                            GroupPicFragment.this.showToast(R.string.no_more);
                        }
                    } else {
                        // Page 0 comes from a refresh, so the list is filled and the grid is built
                        // or refreshed; later pages are appended after the adapter's current last
                        // item.
                        if (pageIndex == 0) {
                            projectGroupPicList.addAll(0, projectGroupPicData.getContent());
                            initListView();
                        } else {
                            projectGroupPicAdapter.addData(projectGroupPicAdapter.getItemCount(), projectGroupPicData.getContent());
                        }
                    }
                } else {
                    // An unreadable body or a missing content list undoes a load-more's increment
                    // so the same page is requested next time; a refresh already sits at page 0.
                    if (!isRefresh) {
                        pageIndex--;
                    }
                    GroupPicFragment.this.showToast(R.string.no_data);
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {
                if (isRefresh) {
                    refreshLayout.finishRefresh(false);
                } else {
                    refreshLayout.finishLoadMore(false);
                    // Undoes the increment from onLoadMore so a retry asks for the same page.
                    pageIndex--;
                }
                GroupPicFragment.this.showHttpFailureView(error);
            }
        });
    }

    /**
     * 刷新列表信息
     */
    private void initListView() {
        // An empty list hides the refresh layout and shows the empty text instead; otherwise the
        // adapter is created on the first call and refreshed on later ones.
        if (projectGroupPicList != null && projectGroupPicList.size() != 0) {
            emptyTextView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);

            if (projectGroupPicAdapter == null) {
                projectGroupPicAdapter = new ProjectGroupPicAdapter(getActivity(), projectGroupPicList);
                recyclerView.setAdapter(projectGroupPicAdapter);
            } else {
                projectGroupPicAdapter.refresh(projectGroupPicList);
            }
            // The click listener is set on every call, whether the adapter is new or reused.
            projectGroupPicAdapter.setOnItemClickListener(new ProjectGroupPicAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // The array is rebuilt from projectGroupPicList on each tap, and position
                    // indexes into it to pick the pager's starting picture.
                    String[] imageUrlArray = getImageUrlArray();
                    if (imageUrlArray == null) {
                        GroupPicFragment.this.showToast(R.string.no_data);
                    } else {
                        Intent intent = new Intent(getActivity(), ImagePagerNetActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("projectGroup", projectGroup);
                        bundle.putString("project_group_name", projectGroup.getTeamName());
                        bundle.putStringArray("net_image_url_list", imageUrlArray);
                        bundle.putInt("net_image_position", position);
                        intent.putExtras(bundle);
                        GroupPicFragment.this.startActivity(intent);
                    }
                }
            });
        } else {
            emptyTextView.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 获取图片集合地址
     */
    private String[] getImageUrlArray() {
        String[] imageUrlArray = null;
        // Returns null rather than an empty array when there are no pictures, which the click
        // handler turns into a no-data toast; otherwise it holds one URL per item, in list order.
        if (projectGroupPicList != null && projectGroupPicList.size() > 0) {
            imageUrlArray = new String[projectGroupPicList.size()];
            for (int i = 0; i < projectGroupPicList.size(); i++) {
                imageUrlArray[i] = projectGroupPicList.get(i).getImageUrl();
            }
        }
        return imageUrlArray;
    }
}
