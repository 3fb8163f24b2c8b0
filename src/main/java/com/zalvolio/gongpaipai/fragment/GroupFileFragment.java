/*
 * Shows the photos of a fold or project group in a two-column staggered grid, with pull-to-refresh
 * and load-more paging of 20 items. onActivityCreated reads the filters, wires the refresh layout
 * and calls autoRefresh, which clears the list, resets pageIndex and calls getFoldGroupPic.
 * Responses are prepended to projectGroupPicList, the same list the adapter displays. initListView
 * switches between the empty text and the grid and attaches handlers: a tap opens a pager of all
 * file URLs, and a long press offers deletion. Refresh, load-more and failure handling all share
 * and adjust pageIndex.
 */
package com.zalvolio.gongpaipai.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseFragment;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.activity.ImagePagerNetActivity;
import com.zalvolio.gongpaipai.adapter.GroupFoldPicAdapter;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.fold.Fold;
import com.zalvolio.gongpaipai.model.gallery.GalleryData;
import com.zalvolio.gongpaipai.model.gallery.GalleryItem;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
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
 * 照片分组
 */
public class GroupFileFragment extends BaseFragment {

    private View contentView;
    private RecyclerView recyclerView;

    /**
     * Created before autoRefresh and handed to the adapter as is, so in-place changes only need a
     * notify call.
     */
    private List<GalleryItem> projectGroupPicList;
    private GroupFoldPicAdapter projectGroupPicAdapter;

    /**
     * Both are sent as request filters; each is an empty string when absent.
     */
    private String userFoldId;
    private String teamId;

    private Fold fold;
    private ProjectGroup projectGroup;

    private TextView emptyTextView;
    private SmartRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_group_pic, null);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fold id comes from its own argument, not from the fold object read below.
        userFoldId = getArguments().getString("userFoldId", "");
        projectGroup = (ProjectGroup) getArguments().getSerializable("group");
        fold = (Fold) getArguments().getSerializable("fold");
        if (projectGroup != null) {
            teamId = String.valueOf(projectGroup.getId());
        } else {
            teamId = "";
        }

        emptyTextView = (TextView) contentView.findViewById(R.id.group_pic_empty_txt);

        refreshLayout = (SmartRefreshLayout) contentView.findViewById(R.id.group_pic_refreshLayout);
        refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Clears the shared list and notifies the adapter before resetting to page 0, so
                // the grid never shows rows that were removed.
                projectGroupPicList.clear();
                if (projectGroupPicAdapter != null) {
                    projectGroupPicAdapter.notifyDataSetChanged();
                }
                pageIndex = 0;
                // get data
                getFoldGroupPic(true);
            }

            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Incremented before the request; a failed load-more decrements it again.
                pageIndex++;
                getFoldGroupPic(false);
            }
        });

        recyclerView = (RecyclerView) contentView.findViewById(R.id.group_pic_recyclerView);
        recyclerView.setHasFixedSize(true);
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // With gap handling off, the layout does not rebalance columns by itself. The scroll
        // listener below forces that when scrolling stops near the top.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new StaggeredDividerItemDecoration(getActivity(), 12, 2));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Two slots, one per span, receive each column's first fully visible position.
                int[] firstVisibleItemPositions = new int[2];
                layoutManager.findFirstCompletelyVisibleItemPositions(firstVisibleItemPositions);
                // 滚动停止且某列首个完全可见项为位置1时，重新分配列
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (firstVisibleItemPositions[0] == 1 || firstVisibleItemPositions[1] == 1)
                        layoutManager.invalidateSpanAssignments();
                }
            }
        });
        // Must exist before autoRefresh, because onRefresh clears it.
        projectGroupPicList = new ArrayList<>();

        // Starts the first load through onRefresh, with pageIndex 0 and isRefresh true.
        refreshLayout.autoRefresh();
    }
    private int pageIndex = 0;

    private void getFoldGroupPic(boolean isRefresh) {
        Map<String, String> params = new HashMap<>();
        params.put("teamId", teamId);
        params.put("userFoldId", userFoldId);
        params.put("page", String.valueOf(pageIndex));
        // 20 items per page; pageIndex is zero-based.
        params.put("size", String.valueOf(20));

        HttpClient.getInstance(getActivity()).get("https://server.example/client/userFile/pageFile", app.getUserToken(), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String result) {

                // Ends whichever indicator started this request; otherwise the refresh or
                // load-more spinner stays visible.
                if (isRefresh){
                    refreshLayout.finishRefresh(true);
                }else{
                    refreshLayout.finishLoadMore(true);
                }

                GalleryData folderFileData = GsonUtil.parserJsonToBean(result, GalleryData.class);
                if (folderFileData != null && folderFileData.getContent() != null) {
                    // A page at or past the total is clamped to it. Example: with totalPages 3, a
                    // load-more at pageIndex 3 stays at 3 and shows no_more. With totalPages 0 on
                    // the first refresh, initListView shows the empty text.
                    if (pageIndex >= folderFileData.getTotalPages()) {
                        pageIndex = folderFileData.getTotalPages();
                        if(projectGroupPicList.size() == 0) {
                            initListView();
                        } else {
                            showToast(R.string.no_more);
                        }
                    } else {
                        //倒序加数据
                        projectGroupPicList.addAll(0, folderFileData.getContent());

                        // Page 0 builds or refreshes the whole adapter; later pages are already in
                        // the list the adapter shows.
                        if (pageIndex == 0) {
                            initListView();
                        } else {
                            // Later pages only notify, because the adapter already wraps
                            // projectGroupPicList.
                            projectGroupPicAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // A null response or content leaves the list unchanged.
                    showToast(R.string.no_data);
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {
                if (isRefresh){
                    refreshLayout.finishRefresh(false);
                }else{
                    refreshLayout.finishLoadMore(false);
                    // Undoes the increment from onLoadMore so the next load-more asks for the same
                    // page; a refresh failure leaves pageIndex at 0.
                    pageIndex--;
                }
                showHttpFailureView(error);
            }
        });
    }

    private void initListView() {
        // When empty, the whole refresh layout is hidden and only the empty text shows.
        if (projectGroupPicList == null || projectGroupPicList.size() == 0) {
            emptyTextView.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        } else {
            emptyTextView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            // The first call creates the adapter over the shared list; later calls pass the list
            // to refresh instead.
            if  (projectGroupPicAdapter == null) {
                projectGroupPicAdapter = new GroupFoldPicAdapter(getActivity(), projectGroupPicList);
                recyclerView.setAdapter(projectGroupPicAdapter);
            } else {
                projectGroupPicAdapter.refresh(projectGroupPicList);
            }
            projectGroupPicAdapter.setOnItemClickListener(new GroupFoldPicAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(final int position) {
                    // URLs follow list order, so the tapped position indexes the same photo in the
                    // pager.
                    String[] urls = getImageUrlArray();
                    if(urls == null){
                        showToast(R.string.no_data);
                    }else{
                        Intent intent = new Intent(getActivity(), ImagePagerNetActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("projectGroup", projectGroup);
                        bundle.putSerializable("fold", fold);
                        // A fixed title is used when no project group was passed in.
                        bundle.putString("project_group_name", projectGroup == null ? "项目组" : (projectGroup.getTeamName()));
                        bundle.putStringArray("net_image_url_list", urls);
                        bundle.putInt("net_image_position", position);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });

            projectGroupPicAdapter.setOnLongClickListener(new GroupFoldPicAdapter.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showSelfDialog(view);
                    return false;
                }
            });

            recyclerView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
        }
    }

    private void showSelfDialog(View view) {
        // The long-pressed view's tag must hold its Integer list position.
        final int position = (int) view.getTag();

        // Inside a project group, only its creator may delete; folds have no such check.
        if (projectGroup != null && app.getUser_2().getId() != projectGroup.getCreatorId()) {
            showToast("你没有权利删除该文件");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(R.array.chat_message_operate_image_self, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The first dialog entry sends a delete request for the file at the captured
                // position.
                if (which == 0) {
                    Map params = new HashMap<>();
                    params.put("userFileIds", projectGroupPicList.get(position).getId() + "");
                    HttpClient.getInstance(getActivity()).post("https://server.example/client/userflod/deleteFile", app.getUserToken(), params, new HttpCallBack() {
                        @Override
                        public void onHttpSuccess(String result) {
                            dismissLoadingDialog();
                            showToast("删除成功");
                            // Removes by the position captured when the dialog opened, once the
                            // server confirms.
                            projectGroupPicList.remove(position);
                            projectGroupPicAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onHttpFailure(HttpError error) {
                            dismissLoadingDialog();
                            showHttpFailureView(error);
                        }
                    });
                }
            }
        });
        builder.create().show();
    }

    private String[] getImageUrlArray(){
        // Returns null for an empty or missing list, so the click handler shows no_data instead of
        // opening the pager.
        if (projectGroupPicList == null || projectGroupPicList.size() <= 0){
            return null;
        }
        String[] urls = new String[projectGroupPicList.size()];
        for (int i=0; i<projectGroupPicList.size(); i++){
            urls[i] = projectGroupPicList.get(i).getFileUrl();
        }
        return urls;
    }
}
