/*
 * Shows the user's project groups, fetched from the server 20 at a time with queryHistory set to
 * "YES", using one of two adapters chosen by the type argument. onRefresh resets the shared list
 * and page, getProjectGroupData appends each returned page, and initListView binds or refreshes
 * the adapter and its footers. Scrolling to rest at the bottom asks for the next page while
 * isHasMore is true. Row actions open dialogs that post set-size, rename, delete, exit,
 * move-to-active, sort, create and join requests. Several successes also patch the user's cached
 * team list, and most then reload from page zero through onRefresh.
 */
package com.zalvolio.gongpaipai.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseFragment;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.activity.group.CloudAlbumActivity;
import com.zalvolio.gongpaipai.activity.group.CloudAlbumGalleryActivity;
import com.zalvolio.gongpaipai.activity.group.ProjectGroupActivity;
import com.zalvolio.gongpaipai.adapter.ProjectGroupAdapter;
import com.zalvolio.gongpaipai.adapter.ProjectGroupNoMessageAdapter;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.group.CreateProjectGroup;
import com.zalvolio.gongpaipai.model.group.InviteMember;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.model.group.ProjectGroupData;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.widget.ListViewSwipeRefreshLayout;
import com.zalvolio.gongpaipai.widget.draggridview.DragSortFoldDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the refresh listener itself, so a swipe and the action callbacks all reload through
 * the same onRefresh method.
 */
public class HistoryGroupListFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final int REQUEST_CODE_PROJECT_GROUP = 1000;

    private View contentView;

    private TextView emptyTextView;
    private ListViewSwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    /**
     * Single backing list for whichever adapter is active. Pages are appended to it and onRefresh
     * clears it. Every row callback resolves a clicked position against it, so row positions must
     * stay aligned with its order.
     */
    private List<ProjectGroup> projectGroupList;

    /**
     * Zero-based page number sent with the next request. onRefresh resets it to 0, and the scroll
     * listener advances it by one before each further load.
     */
    private int pageIndex = 0;

    /**
     * Only one of the two adapters is ever created, picked by type in initListView; the other
     * stays null, which is why editProjectGroupName also branches on type.
     */
    private ProjectGroupAdapter projectGroupAdapter;
    private ProjectGroupNoMessageAdapter noMessageAdapter;

    /**
     * These footer rows are inflated once, so initListView can remove and re-add the same
     * instances by reference on every rebuild.
     */
    private View loadMoreView;
    private View noMoreView;
    /**
     * True while pages beyond pageIndex remain. It is set from totalPages on each successful load
     * and cleared by the scroll listener as it starts a load, so a second idle scroll cannot
     * request the same page while one is in flight. After a failed load it stays false until a
     * refresh recomputes it.
     */
    private boolean isHasMore;

    private int type = 0;   //0：云相册，1：项目组

    /**
     * Holds the size dialog built in showSetSizeProjectGroup, so the inline text's click listener,
     * which gets no dialog parameter, can dismiss it. It is assigned before show, so it is set
     * whenever that click can happen.
     */
    Dialog dialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the view is kept in contentView because its children are
        // looked up later in onActivityCreated.
        contentView = inflater.inflate(R.layout.fragment_group_list, null);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // type stays 0 when no arguments are supplied, which selects the
        // ProjectGroupNoMessageAdapter path and the gallery activity on item click.
        if (getArguments() != null) {
            type = getArguments().getInt("type");
        }

        swipeRefreshLayout = (ListViewSwipeRefreshLayout) contentView.findViewById(R.id.project_group_list_swipeRefreshLayout);
        emptyTextView = (TextView) contentView.findViewById(R.id.project_group_list_empty_txt);
        listView = (ListView) contentView.findViewById(R.id.project_group_list_listView);

        loadMoreView = getLayoutInflater().inflate(R.layout.listview_load_more_layout, null);
        noMoreView = getLayoutInflater().inflate(R.layout.listview_no_more_layout, null);

        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setViewGroup(listView);
        // The spinner is turned on by hand because calling onRefresh directly, unlike a swipe,
        // does not show it. The first response, success or failure, hides it through
        // dismissRefreshLayout.
        swipeRefreshLayout.setRefreshing(true);

        onRefresh();
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onRefresh() {
        // The list is created on first load and cleared in place afterwards, so the same list
        // object keeps backing the adapter. pageIndex returns to 0 because getProjectGroupData
        // appends rather than replaces.
        if (projectGroupList == null) {
            projectGroupList = new ArrayList<>();
        } else {
            projectGroupList.clear();
        }
        pageIndex = 0;
        getProjectGroupData();
    }

    /**
     * Null-checked because it runs from network callbacks; it only stops the spinner when it is
     * actually spinning.
     */
    public void dismissRefreshLayout() {
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Posts the current pageIndex with a fixed page size of 20. The callback appends the returned
     * content, so callers wanting a fresh first page must clear the list first.
     */
    private void getProjectGroupData() {
        Map<String, String> map = new HashMap<>();
        map.put("page", String.valueOf(pageIndex));
        map.put("size", String.valueOf(20));
        map.put("queryHistory", "YES");

        HttpClient.getInstance(getActivity()).post("https://api.example/client/team/pageVoByUid1", app.getUserToken(), map, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String result) {
                dismissRefreshLayout();

                ProjectGroupData groupData = GsonUtil.parserJsonToBean(result, ProjectGroupData.class);
                if (groupData != null && groupData.getContent() != null) {
                    projectGroupList.addAll(groupData.getContent());
                    // Page numbers are zero-based: with totalPages 3, pages 0 and 1 give true and
                    // page 2 gives 2 < 2, false. With totalPages 0 the test is 0 < -1, also false.
                    isHasMore = pageIndex < groupData.getTotalPages() - 1;
                    // Rebuilds from the whole accumulated list, not just the page that arrived.
                    initListView();
                } else {
                    // A null body or null content leaves the list untouched and keeps isHasMore at
                    // its current value; only the no-data toast is shown.
                    showToast(R.string.no_data);
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissRefreshLayout();

                showHttpFailureView(error);
            }
        });
    }

    /**
     * Shows the empty text for an empty list. Otherwise it builds the type-specific adapter and
     * listeners on the first call, only hands the list to that adapter on later calls, and then
     * resets the footers.
     */
    private void initListView() {
        if (projectGroupList != null && projectGroupList.size() != 0) {
            emptyTextView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // Type 0 routes every row action through ProjectGroupNoMessageAdapter's own listener.
            // The other branch also installs a ListView item click handler.
            if (type == 0) {
                if (noMessageAdapter == null) {
                    noMessageAdapter = new ProjectGroupNoMessageAdapter(getActivity(), projectGroupList);
                    listView.setAdapter(noMessageAdapter);

                    noMessageAdapter.setOnItemClickListener(new ProjectGroupNoMessageAdapter.OnItemClickListener() {

                        @Override
                        public void onItemSetSizeClick(int position) {
                            showSetSizeProjectGroup(projectGroupList.get(position));
                        }

                        @Override
                        public void onItemDeleteClick(int position) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                            dialog.setTitle(R.string.delete_project_group);
                            dialog.setMessage(R.string.delete_project_group_hint);
                            dialog.setNegativeButton(R.string.cancel, null);
                            dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The position is captured when delete is pressed but read
                                    // only on confirm, so it resolves to whatever sits at that
                                    // index of projectGroupList at that moment.
                                    deleteProjectGroup(projectGroupList.get(position));
                                }
                            });
                            dialog.create().show();
                        }

                        @Override
                        public void onItemEditClick(int position) {
                            showEditProjectGroup(projectGroupList.get(position));
                        }

                        @Override
                        public void onItemExitClick(int position) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                            dialog.setTitle(R.string.exit_project_group);
                            dialog.setMessage(R.string.exit_project_group_hint);
                            dialog.setNegativeButton(R.string.cancel, null);
                            dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Exit follows the same confirm pattern as delete, resolving
                                    // the group by position only when confirm is tapped.
                                    exitProjectGroup(projectGroupList.get(position));
                                }
                            });
                            dialog.create().show();
                        }

                        @Override
                        public void onItemChangeClick(int position) {

                            changeProjectGroupHistory(projectGroupList.get(position));
                        }

                        //点击转到云相册
                        @Override
                        public void onItemClick(int position) {
                            ProjectGroup group = projectGroupList.get(position);
                            // A group whose available flag is not 1 shows a toast instead of
                            // opening.
                            if (group.getAvailable() == 1)
                                gotoProjectGroupActivity(group);
                            else
                                showToast("vip到期，该项目组不可用");
                        }
                    });
                    listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {

                            // Paging is checked only once scrolling comes to rest. getCount
                            // includes footer rows, so the condition holds when the footer, or the
                            // last item if there is no footer, is on screen.
                            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                                if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {

                                    if (isHasMore) {
                                        // Cleared before the request, so further idle events at
                                        // the bottom do nothing until the response recomputes it.
                                        // For example, with page 0 of 3 loaded, reaching the
                                        // bottom sets pageIndex to 1 and sends exactly one
                                        // request.
                                        isHasMore = false;
                                        pageIndex++;
                                        getProjectGroupData();
                                    }
                                }

                                int first = listView.getFirstVisiblePosition();

                            }

                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                        }
                    });
                } else {
                    // Later pages and refreshes reuse the adapter and the listeners already
                    // attached, and just pass the list again.
                    noMessageAdapter.refresh(projectGroupList);
                }
            } else {
                if (projectGroupAdapter == null) {
                    projectGroupAdapter = new ProjectGroupAdapter(getActivity(), projectGroupList);
                    listView.setAdapter(projectGroupAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Positions at or past the list size belong to footer rows appended
                            // below the data, so clicks on them are ignored.
                            if (position >= projectGroupList.size())
                                return;
                            // Hides the row's message dot on the clicked view right away, before
                            // the detail activity opens.
                            View viewDot = view.findViewById(R.id.project_group_item_message_dot_view);
                            viewDot.setVisibility(View.GONE);

                            gotoProjectGroupActivity(projectGroupList.get(position));

                        }
                    });

                    projectGroupAdapter.setOnItemClickListener(new ProjectGroupAdapter.OnItemClickListener() {

                        @Override
                        public void onItemSetSizeClick(int position) {
                            // Only the group's creator may change its size: the current user's id
                            // is compared with creatorId, and any other user gets a toast.
                            if (app.getUser_2().getId() == projectGroupList.get(position).getCreatorId()) {
                                showSetSizeProjectGroup(projectGroupList.get(position));
                            } else {
                                showToast("您没有权利操作");
                            }
                        }

                        @Override
                        public void onItemDeleteClick(int position) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                            dialog.setTitle(R.string.delete_project_group);
                            dialog.setMessage(R.string.delete_project_group_hint);
                            dialog.setNegativeButton(R.string.cancel, null);
                            dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteProjectGroup(projectGroupList.get(position));
                                }
                            });
                            dialog.create().show();
                        }

                        @Override
                        public void onItemEditClick(final int position) {

                            showEditProjectGroup(projectGroupList.get(position));
                        }

                        @Override
                        public void onItemExitClick(int position) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                            dialog.setTitle(R.string.exit_project_group);
                            dialog.setMessage(R.string.exit_project_group_hint);
                            dialog.setNegativeButton(R.string.cancel, null);
                            dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    exitProjectGroup(projectGroupList.get(position));
                                }
                            });
                            dialog.create().show();
                        }

                        @Override
                        public void onItemChangeClick(int position) {

                            changeProjectGroupHistory(projectGroupList.get(position));
                        }

                        //点击转到项目组实景
                        @Override
                        public void onItemClick(int position) {
                            gotoProjectGroupActivity(projectGroupList.get(position));
                        }
                    });
                    listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {

                            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                                // Same paging rule as the type 0 listener: when scrolling rests
                                // with the last row visible and more pages remain, one next-page
                                // request is sent.
                                if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {

                                    if (isHasMore) {
                                        isHasMore = false;
                                        pageIndex++;
                                        getProjectGroupData();
                                    }
                                }

                                int first = listView.getFirstVisiblePosition();

                            }

                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                        }
                    });
                } else {
                    projectGroupAdapter.refresh(projectGroupList);
                }
            }
            // Both footers are removed first so a rebuild never stacks them. Load-more is then
            // added while pages remain. No-more is added only after at least one extra page has
            // loaded, so a single-page result ends with no footer.
            listView.removeFooterView(loadMoreView);
            listView.removeFooterView(noMoreView);
            if (isHasMore) {
                listView.addFooterView(loadMoreView);
            } else {
                if (pageIndex > 0)
                    listView.addFooterView(noMoreView);
            }
        } else {
            // An empty list hides the ListView, footers included, and shows the empty text
            // instead.
            emptyTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a dialog whose seek bar maps a 0 to 100 percentage onto the group's canSetSize. Both
     * the confirm button and the inline text post to the set-size service and reload on success.
     */
    private void showSetSizeProjectGroup(ProjectGroup group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("设置项目组最大容量");
        View view = getLayoutInflater().inflate(R.layout.dialog_project_group_size_layout, null);
        builder.setView(view);
        AppCompatSeekBar seekBar = (AppCompatSeekBar) view.findViewById(R.id.project_group_size_dialog_seekbar);
        TextView textView = (TextView) view.findViewById(R.id.progress_txt);
        TextView setSizeText = (TextView) view.findViewById(R.id.set_size_txt);
        setSizeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the field because this listener belongs to a plain view, not to the dialog.
                dialog.dismiss();

                showLoadingDialog();

                Map<String, String> map = new HashMap<>();
                // This request carries only the team id, while the confirm button below also sends
                // the computed size.
                map.put("teamId", String.valueOf(group.getId()));

                HttpClient.getInstance(getActivity()).post("https://api.example/client/teamMember/setTeamSize", app.getUserToken(), map,
                        new HttpCallBack() {
                            @Override
                            public void onHttpSuccess(String result) {
                                dismissLoadingDialog();

                                showToast("设置成功");
                                swipeRefreshLayout.setRefreshing(true);
                                onRefresh();
                            }

                            @Override
                            public void onHttpFailure(HttpError error) {
                                dismissLoadingDialog();

                                showHttpFailureView(error);
                            }
                        });
            }
        });
        // The starting position is a percentage of canSetSize, computed in double so the ratio is
        // not truncated before the multiply. A setSize of 30 with canSetSize 120 gives
        // 30.0/120*100 = 25. A setSize of 0 goes straight to 0.
        int progress = group.getSetSize() == 0 ? 0 : (int) (Double.valueOf(group.getSetSize()).doubleValue() / group.getCanSetSize() * 100);
        seekBar.setProgress(progress);
        textView.setText(group.getSetSize() + "");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts back with integer arithmetic, which truncates: progress 25 of 120 gives
                // 3000/100 = 30, while progress 33 of 50 gives 1650/100 = 16.
                int size = progress * group.getCanSetSize() / 100;
                textView.setText(size + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Uses the same truncating conversion as the live label, so the size sent matches
                // the number shown when confirm is pressed.
                int size = group.getCanSetSize() * seekBar.getProgress() / 100;

                showLoadingDialog();

                Map<String, String> map = new HashMap<>();
                map.put("size", String.valueOf(size));
                map.put("teamId", String.valueOf(group.getId()));

                HttpClient.getInstance(getActivity()).post("https://api.example/client/teamMember/setTeamSize", app.getUserToken(), map,
                        new HttpCallBack() {
                            @Override
                            public void onHttpSuccess(String result) {
                                dismissLoadingDialog();

                                showToast("设置成功");
                                swipeRefreshLayout.setRefreshing(true);
                                onRefresh();
                            }

                            @Override
                            public void onHttpFailure(HttpError error) {
                                dismissLoadingDialog();

                                showHttpFailureView(error);
                            }
                        });
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for confirmation, then sends isHistory "0" for this user and team as a GET. On success
     * the in-memory copies are updated before the list reloads.
     */
    private void changeProjectGroupHistory(final ProjectGroup group) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("提示");
        dialog.setMessage("确认将该项目组设为活跃项目组？");
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                showLoadingDialog();

                Map<String, String> map = new HashMap<>();
                map.put("userId", String.valueOf(app.getUser_2().getId()));
                map.put("teamId", String.valueOf(group.getId()));
                map.put("isHistory", "0");

                HttpClient.getInstance(getActivity()).get("https://api.example/client/teamMember/updateIsHistory", app.getUserToken(), map,
                        new HttpCallBack() {
                            @Override
                            public void onHttpSuccess(String result) {
                                // Updates the group's member info locally so in-memory state
                                // matches without a refetch.
                                group.getTeamMemberToTeamInfo().setIsHistory("0");
                                // Removing before adding avoids a duplicate when the cached list
                                // already holds this group, and places the group at the end.
                                app.getUser_2().getTeamVOList().remove(group);
                                app.getUser_2().getTeamVOList().add(group);
                                // If this group is the user's default team, the default is
                                // cleared. The null check comes first because the user may have no
                                // default.
                                if (app.getUser_2().getDefaultTeamName() != null && app.getUser_2().getDefaultTeamName().getId() == group.getId()) {
                                    app.getUser_2().setDefaultTeamName(null);
                                }
                                dismissLoadingDialog();

                                showToast("设置成功");
                                swipeRefreshLayout.setRefreshing(true);
                                onRefresh();
                            }

                            @Override
                            public void onHttpFailure(HttpError error) {
                                dismissLoadingDialog();

                                showHttpFailureView(error);
                            }
                        });
            }
        });
        dialog.create().show();
    }

    private void exitProjectGroup(final ProjectGroup group) {

        showLoadingDialog();

        Map<String, String> map = new HashMap<>();
        map.put("teamId", String.valueOf(group.getId()));
        // Exiting needs this user's membership id from the group's self team info, not just the
        // team id.
        map.put("teamMemberId", String.valueOf(group.getSelfTeamInfo().getTeamMemberId()));

        HttpClient.getInstance(getActivity()).post("https://api.example/client/teamMember/delete", app.getUserToken(), map,
                new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String result) {
                        dismissLoadingDialog();

                        showToast(R.string.exit_successful);
                        // Drops the group from the cached team list and clears the default team if
                        // it pointed at this group, as delete does.
                        app.getUser_2().getTeamVOList().remove(group);
                        if (app.getUser_2().getDefaultTeamName() != null && app.getUser_2().getDefaultTeamName().getId() == group.getId()) {
                            app.getUser_2().setDefaultTeamName(null);
                        }
                        swipeRefreshLayout.setRefreshing(true);
                        onRefresh();
                    }

                    @Override
                    public void onHttpFailure(HttpError error) {
                        dismissLoadingDialog();

                        showHttpFailureView(error);
                    }
                });

    }

    private void deleteProjectGroup(final ProjectGroup group) {

        showLoadingDialog();

        Map<String, String> map = new HashMap<>();
        // Delete is keyed only by the group id, sent under the name id.
        map.put("id", String.valueOf(group.getId()));

        HttpClient.getInstance(getActivity()).post("https://api.example/client/team/delete", app.getUserToken(), map,
                new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String result) {
                        dismissLoadingDialog();
                        app.getUser_2().getTeamVOList().remove(group);
                        if (app.getUser_2().getDefaultTeamName() != null && app.getUser_2().getDefaultTeamName().getId() == group.getId()) {
                            app.getUser_2().setDefaultTeamName(null);
                        }
                        showToast(R.string.delete_successful);
                        swipeRefreshLayout.setRefreshing(true);
                        onRefresh();
                    }

                    @Override
                    public void onHttpFailure(HttpError error) {
                        dismissLoadingDialog();

                        showHttpFailureView(error);
                    }
                });

    }

    /**
     * Offers for reordering only the loaded groups whose member info marks isHistory "0"; groups
     * without member info are skipped.
     */
    public void showSort() {
        List<ProjectGroup> mDatas = new ArrayList<>();
        final DragSortFoldDialog<ProjectGroup> dialog = new DragSortFoldDialog<ProjectGroup>(getActivity(), 2);
        for (ProjectGroup temp : projectGroupList) {
            if (temp.getTeamMemberToTeamInfo() != null) {
                if ("0".equals(temp.getTeamMemberToTeamInfo().getIsHistory())) {
                    mDatas.add(temp);
                }
            }
        }
        dialog.setTopItemViews(mDatas);
        dialog.getTvTitle().setText("项目组排序");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // The dismissed dialog is the DragSortFoldDialog itself, so it is cast back to
                // read the order the user left.
                DragSortFoldDialog<ProjectGroup> projectGroupDialog = (DragSortFoldDialog<ProjectGroup>) dialog;
                List<ProjectGroup> DefaultObjects = projectGroupDialog.getTopDefaultItemViews();
                List<ProjectGroup> objects = projectGroupDialog.getTopItemViews();
                // A null or empty result sends nothing. The guard also keeps the substring below
                // from running on an empty builder.
                if (objects != null && objects.size() > 0) {
                    // "id_sort" pairs, sort starting at 1, joined by commas
                    StringBuilder filterTypeSortIds = new StringBuilder();
                    for (int i = 0; i < objects.size(); i++) {
                        filterTypeSortIds.append(objects.get(i).getId() + "_" + (i + 1) + ",");
                    }
                    // Drops the trailing comma: ids 7 then 3 build "7_1,3_2," and send "7_1,3_2".
                    String teamIds = filterTypeSortIds.substring(0, filterTypeSortIds.length() - 1);
                    showLoadingDialog();
                    Map<String, String> map = new HashMap<>();
                    map.put("teamIdAndSort", teamIds);
                    HttpClient.getInstance(getActivity()).post("https://api.example/client/teamMember/sortUserTeams", app.getUserToken(), map,
                            new HttpCallBack() {
                                @Override
                                public void onHttpSuccess(String result) {
                                    dismissLoadingDialog();
                                    showToast("排序成功");
                                    swipeRefreshLayout.setRefreshing(true);
                                    onRefresh();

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
        dialog.show();

    }

    /**
     * Pre-fills the current name with the cursor at its end. An empty name on confirm shows a hint
     * toast and sends nothing.
     */
    private void showEditProjectGroup(final ProjectGroup group) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.edit_project_group_name);
        View view = getLayoutInflater().inflate(R.layout.dialog_project_group_name_layout, null);
        dialog.setView(view);
        final EditText nameEditText = (EditText) view.findViewById(R.id.project_group_name_dialog_edt);
        String projectGroupName = group.getTeamName();
        if (!TextUtils.isEmpty(projectGroupName)) {
            nameEditText.setText(projectGroupName);
            nameEditText.setSelection(projectGroupName.length());
        }
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String projectGroupName = nameEditText.getText().toString();
                if (TextUtils.isEmpty(projectGroupName)) {
                    showToast(R.string.project_group_name_hint);
                    return;
                }
                editProjectGroupName(group, projectGroupName);
            }
        });
        dialog.create().show();
    }

    /**
     * Renames on the server, then patches the local object and notifies the active adapter instead
     * of reloading the list.
     */
    private void editProjectGroupName(final ProjectGroup group, final String projectGroupName) {

        showLoadingDialog();

        Map<String, String> map = new HashMap<>();
        map.put("teamId", String.valueOf(group.getId()));
        map.put("teamName", projectGroupName);

        HttpClient.getInstance(getActivity()).post("https://api.example/client/team/updateTeamName", app.getUserToken(), map,
                new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String result) {
                        dismissLoadingDialog();
                        group.setTeamName(projectGroupName);
                        // Branches on type because initListView created only that adapter.
                        if (type == 0) {
                            noMessageAdapter.notifyDataSetChanged();
                        } else {
                            projectGroupAdapter.notifyDataSetChanged();
                        }
                        app.getUser_2().getTeamVOList().remove(group);
                        app.getUser_2().getTeamVOList().add(group);
                        if (app.getUser_2().getDefaultTeamName() != null && app.getUser_2().getDefaultTeamName().getId() == group.getId()) {
                            // The default entry is replaced with the renamed object, and a
                            // CloudAlbumActivity host also has its default tab title updated.
                            app.getUser_2().setDefaultTeamName(group);
                            if (getActivity() instanceof CloudAlbumActivity)
                                ((CloudAlbumActivity) getActivity()).updateDefaultTabName(projectGroupName);
                        }

                        showToast(R.string.edit_successful);
                    }

                    @Override
                    public void onHttpFailure(HttpError error) {
                        dismissLoadingDialog();

                        showHttpFailureView(error);
                    }
                });
    }

    /**
     * Empty names are rejected with a toast before any request is made.
     */
    public void showCreateProjectGroup() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.create_project_group);
        View view = getLayoutInflater().inflate(R.layout.dialog_project_group_name_layout, null);
        dialog.setView(view);
        final EditText nameEditText = (EditText) view.findViewById(R.id.project_group_name_dialog_edt);
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = nameEditText.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    showToast(R.string.project_group_name_hint);
                    return;
                }
                createProjectGroup(name);
            }
        });
        dialog.create().show();
    }

    private void createProjectGroup(String name) {

        showLoadingDialog();

        // The request body is a CreateProjectGroup object rather than a form map.
        HttpClient.getInstance(getActivity()).post("https://api.example/client/team/insert", app.getUserToken(), new CreateProjectGroup(name),
                new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String result) {
                        dismissLoadingDialog();

                        ProjectGroup group = GsonUtil.parserJsonToBean(result, ProjectGroup.class);
                        // A response that does not parse into a ProjectGroup leaves the cache and
                        // the list untouched; the loading dialog has already been dismissed.
                        if (group != null) {

                            // The cached team list can be null for a user with no teams, so a new
                            // list is created holding just the new group.
                            if (app.getUser_2().getTeamVOList() == null) {
                                List<ProjectGroup> teams = new ArrayList<>();
                                teams.add(group);
                                app.getUser_2().setTeamVOList(teams);
                            } else {
                                app.getUser_2().getTeamVOList().add(group);
                            }
                            swipeRefreshLayout.setRefreshing(true);
                            onRefresh();
                        }
                    }

                    @Override
                    public void onHttpFailure(HttpError error) {
                        dismissLoadingDialog();

                        showHttpFailureView(error);
                    }
                });
    }

    /**
     * Type 0 opens the gallery with the extra "group". Any other type opens ProjectGroupActivity
     * with the extra "project_group_item".
     */
    private void gotoProjectGroupActivity(ProjectGroup group) {
        Intent intent;
        if (type == 0) {
            intent = new Intent(getActivity(), CloudAlbumGalleryActivity.class);
            intent.putExtra("group", group);
        } else {
            intent = new Intent(getActivity(), ProjectGroupActivity.class);
            intent.putExtra("project_group_item", group);
        }

        startActivity(intent);
    }

    /**
     * Asks for a group id to join; an empty id shows a hint and sends nothing.
     */
    private void showAddProjectGroup() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.add_project_group);
        View view = getLayoutInflater().inflate(R.layout.dialog_project_group_id_layout, null);
        dialog.setView(view);
        final EditText idEditText = (EditText) view.findViewById(R.id.project_group_id_dialog_edt);
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String id = idEditText.getText().toString();
                if (TextUtils.isEmpty(id)) {
                    showToast(R.string.project_group_id_hint);
                    return;
                }
                addProjectGroup(id);
            }
        });
        dialog.create().show();
    }

    private void addProjectGroup(String id) {
        showLoadingDialog();

        // Sends a join request built from the current user id and the entered id. Success only
        // confirms that the request was sent, so the list is not reloaded.
        HttpClient.getInstance(getActivity()).post("https://api.example/client/apply/insert", app.getUserToken(), new InviteMember(app.getUser_2().getId(), 3, String.valueOf(id)),
                new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String result) {
                        dismissLoadingDialog();

                        showToast(R.string.apply_send);
                    }

                    @Override
                    public void onHttpFailure(HttpError error) {
                        dismissLoadingDialog();

                        showHttpFailureView(error);
                    }
                });
    }
}
