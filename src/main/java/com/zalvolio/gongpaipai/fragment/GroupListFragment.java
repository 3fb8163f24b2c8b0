/*
 * Shows the logged-in user's project groups in a paged, pull-to-refresh list and runs the actions
 * offered on each row and in the menus. onActivityCreated wires up the swipe layout and starts the
 * first load. onRefresh resets the shared projectGroupList and pageIndex, getProjectGroupData
 * posts one page and appends its content, and initListView builds the adapter on the first
 * non-empty result and refreshes it after that, then sets the list footer. Scrolling to the bottom
 * while pages remain raises pageIndex and fetches again, and isLoading keeps this to one request
 * at a time. Row actions, sorting, creating and joining each call the server and update the user's
 * cached team list on app.getUser_2(); most of them then run a full refresh.
 */
package com.zalvolio.gongpaipai.fragment;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseFragment;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.activity.group.CloudAlbumActivity;
import com.zalvolio.gongpaipai.activity.group.CloudAlbumGalleryActivity;
import com.zalvolio.gongpaipai.adapter.ProjectGroupNoMessageAdapter;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.fold.Fold;
import com.zalvolio.gongpaipai.model.group.CreateProjectGroup;
import com.zalvolio.gongpaipai.model.group.InviteMember;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.model.group.ProjectGroupData;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.widget.BasePopupWindow;
import com.zalvolio.gongpaipai.widget.ListViewSwipeRefreshLayout;
import com.zalvolio.gongpaipai.widget.draggridview.DragSortFoldDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 项目组列表
 *
 */
public class GroupListFragment extends BaseFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request code shared by both gallery launches in this fragment, the group one and the folder
     * one.
     */
    private static final int REQUEST_CODE_PROJECT_GROUP = 1000;

    /**
     * Root view set in onCreateView; onActivityCreated finds every child view through it, so it
     * must already be inflated when that callback runs.
     */
    private View contentView;
    private ListViewSwipeRefreshLayout swipeRefreshLayout;

    private TextView emptyTextView;
    private ListView listView;
    /**
     * Footer views are inflated once and reused; initListView removes both before adding at most
     * one of them.
     */
    private View loadMoreView;
    private View noMoreView;

    private ProjectGroupNoMessageAdapter projectGroupAdapter;
    /**
     * Backing list handed to the adapter; onRefresh clears this same instance instead of replacing
     * it, so the adapter and the click callbacks keep reading the current contents.
     */
    private List<ProjectGroup> projectGroupList;
    /**
     * True while the last loaded page is not the final one on the server; it decides both the
     * scroll-triggered load and which footer is shown.
     */
    private boolean isHasMore;
    /**
     * Zero-based page number sent as "page"; the scroll listener raises it before a load and the
     * failure callback lowers it again.
     */
    private int pageIndex = 0;
    /**
     * Set before each list request and cleared in both callbacks, so the scroll listener cannot
     * start a second request while one is pending.
     */
    private boolean isLoading;

    /**
     * Holds the most recent set-size dialog so the click handler inside that dialog can dismiss
     * it.
     */
    Dialog dialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the fragment itself attaches the returned view and the
        // root's layout params are not resolved against a container.
        contentView = inflater.inflate(R.layout.fragment_group_list, null);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        swipeRefreshLayout = (ListViewSwipeRefreshLayout) contentView.findViewById(R.id.project_group_list_swipeRefreshLayout);
        emptyTextView = (TextView) contentView.findViewById(R.id.project_group_list_empty_txt);
        listView = (ListView) contentView.findViewById(R.id.project_group_list_listView);
        // Footers are built here, before any data arrives, so initListView can add and remove them
        // on every load.
        loadMoreView = getLayoutInflater().inflate(R.layout.listview_load_more_layout, null);
        noMoreView = getLayoutInflater().inflate(R.layout.listview_no_more_layout, null);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setViewGroup(listView);
        // Shows the spinner by hand because onRefresh does not show it itself; the success
        // handlers further down do the same before calling onRefresh.
        swipeRefreshLayout.setRefreshing(true);
        onRefresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Creates the list on the first refresh; later refreshes clear it in place so the existing
        // adapter keeps the same reference.
        if (projectGroupList == null) {
            projectGroupList = new ArrayList<>();
        } else {
            projectGroupList.clear();
        }
        // Going back to page 0 together with the cleared list makes the next response replace the
        // old rows instead of adding to them.
        pageIndex = 0;
        getProjectGroupData();
    }

    /**
     * Guarded by a null check and by isRefreshing, so a callback that finishes before the layout
     * exists, or a second call, does nothing.
     */
    public void dismissRefreshLayout() {
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void getProjectGroupData() {
        // Request body is the current page, a fixed page size of 20 and queryHistory "NO".
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", String.valueOf(pageIndex));
        params.put("size", String.valueOf(20));
        params.put("queryHistory", "NO");
        isLoading = true;
        HttpClient.getInstance(getActivity()).post("https://api.example/client/team/pageVoByUid1", app.getUserToken(), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String json) {
                isLoading = false;
                dismissRefreshLayout();
                // The page's content is added to the end of the list; after a refresh the list is
                // empty, so page 0 becomes the whole list.
                ProjectGroupData data = GsonUtil.parserJsonToBean(json, ProjectGroupData.class);
                if (data != null && data.getContent() != null) {
                    projectGroupList.addAll(data.getContent());
                    // Example: with totalPages 3, page 0 gives 0 < 2, so more pages remain; page 2
                    // gives 2 < 2, so none remain. With totalPages 0 the test is 0 < -1, so it is
                    // false.
                    isHasMore = pageIndex < (data.getTotalPages() - 1);
                    initListView();
                } else {
                    // If parsing fails or the content is null, initListView is not called and the
                    // list keeps its previous display state.
                    showToast(R.string.no_data);
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {
                isLoading = false;
                // Undoes the raise made by the scroll listener, so the next scroll to the bottom
                // asks for the same page again; page 0 never goes below zero.
                if (pageIndex > 0) {
                    pageIndex--;
                }
                dismissRefreshLayout();
                showHttpFailureView(error);
            }
        });
    }

    /**
     * Shows the empty text when no groups are loaded; otherwise shows the list and sets the footer
     * that matches isHasMore and pageIndex.
     */
    private void initListView() {
        if (projectGroupList == null || projectGroupList.size() == 0) {
            emptyTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyTextView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The adapter, its row listener and the scroll listener are all attached only on the
            // first non-empty load; every callback looks rows up in projectGroupList by position
            // when it fires.
            if (projectGroupAdapter == null) {
                projectGroupAdapter = new ProjectGroupNoMessageAdapter(getActivity(), projectGroupList);
                listView.setAdapter(projectGroupAdapter);
                projectGroupAdapter.setOnItemClickListener(new ProjectGroupNoMessageAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        ProjectGroup projectGroup = projectGroupList.get(position);
                        // Only a group whose getAvailable() is 1 opens its gallery; any other
                        // value shows a toast instead.
                        if (projectGroup.getAvailable() == 1) {
                            gotoProjectGroupActivity(projectGroup);
                        } else {
                            showToast("vip到期，该项目组不可用");
                        }
                    }

                    @Override
                    public void onItemDeleteClick(final int position) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.delete_project_group);
                        builder.setMessage(R.string.delete_project_group_hint);
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //删除项目组
                                deleteProjectGroup(projectGroupList.get(position));
                            }
                        });
                        builder.create().show();
                    }

                    @Override
                    public void onItemEditClick(int position) {
                        showEditProjectGroup(projectGroupList.get(position));
                    }

                    @Override
                    public void onItemExitClick(final int position) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.exit_project_group);
                        builder.setMessage(R.string.exit_project_group_hint);
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //退出项目组
                                exitProjectGroup(projectGroupList.get(position));
                            }
                        });
                        builder.create().show();
                    }

                    @Override
                    public void onItemChangeClick(int position) {
                        changeProjectGroupHistory(projectGroupList.get(position));
                    }

                    @Override
                    public void onItemSetSizeClick(int position) {
                        // Only the group's creator may change its size: the logged-in user's id is
                        // compared with getCreatorId(), and any other user gets a toast.
                        if (app.getUser_2().getId() == projectGroupList.get(position).getCreatorId()) {
                            showSetSizeProjectGroup(projectGroupList.get(position));
                        } else {
                            showToast("您没有权利操作");
                        }
                    }
                });
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            // getCount() includes the footer, so with 20 groups and the load-more
                            // footer the count is 21 and the test is met when the footer row at
                            // index 20 is visible after scrolling stops.
                            if (listView.getLastVisiblePosition() == listView.getCount() - 1 && isHasMore && !isLoading) {
                                pageIndex++;
                                getProjectGroupData();
                            }

                            if (listView.getFirstVisiblePosition() == 0) {

                            }
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }
                });
            } else {
                // On later loads the existing adapter gets the same list back instead of being
                // rebuilt, so the listeners above are not attached twice.
                projectGroupAdapter.refresh(projectGroupList);
            }
            // Both footers are removed first so repeated loads never stack footers.
            listView.removeFooterView(loadMoreView);
            listView.removeFooterView(noMoreView);
            // Load-more shows while pages remain; no-more shows only once the user has paged past
            // page 0, so a single short page shows no footer.
            if (isHasMore) {
                listView.addFooterView(loadMoreView);
            } else if (pageIndex > 0) {
                listView.addFooterView(noMoreView);
            }
        }
    }

    /**
     * 弹出设置项目组人数对话框
     *
     * @param projectGroup
     */
    private void showSetSizeProjectGroup(final ProjectGroup projectGroup) {
        // Builds a dialog whose seek bar position is a percentage of getCanSetSize(), with a label
        // showing the matching member count.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("设置项目组最大容量");
        View view = getLayoutInflater().inflate(R.layout.dialog_project_group_size_layout, null);
        builder.setView(view);

        final AppCompatSeekBar seekBar = (AppCompatSeekBar) view.findViewById(R.id.project_group_size_dialog_seekbar);
        final TextView textView = (TextView) view.findViewById(R.id.progress_txt);

        // This text view posts setTeamSize with only teamId, no size, then refreshes on success;
        // it closes the dialog through the dialog field first.
        TextView textView1 = (TextView) view.findViewById(R.id.set_size_txt);
        textView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog field is assigned at the end of this method, before the dialog is
                // shown, so by the time this view can be clicked it holds this dialog.
                dialog.dismiss();

                showLoadingDialog();
                Map<String, String> params = new HashMap<String, String>();
                params.put("teamId", String.valueOf(projectGroup.getId()));
                HttpClient.getInstance(getActivity()).post("https://api.example/client/teamMember/setTeamSize", app.getUserToken(), params, new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String json) {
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

        int progress = 0;
        if (projectGroup.getSetSize() != 0) {
            // Double division avoids integer truncation before scaling. Example: setSize 15 and
            // canSetSize 50 give 15.0 / 50 = 0.3, times 100 = 30. A setSize of 0 leaves progress
            // at 0 and skips the division.
            progress = (int) ((Double.valueOf(projectGroup.getSetSize()) / projectGroup.getCanSetSize()) * 100);
        }
        seekBar.setProgress(progress);
        // The label starts from the stored size, not from the progress value, which was truncated
        // and could map back to a slightly different number.
        int num = projectGroup.getSetSize();
        textView.setText(num + "");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser) {
                // Integer math truncates. Example: progress 30 with canSetSize 50 gives 1500 / 100
                // = 15; progress 33 with canSetSize 10 gives 330 / 100 = 3.
                int currentNum = progress * projectGroup.getCanSetSize() / 100;
                textView.setText(currentNum + "");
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
                // The final position is turned back into a size with the same formula as the
                // label, so the value sent matches what the user last saw.
                int num1 = seekBar.getProgress() * projectGroup.getCanSetSize() / 100;
                showLoadingDialog();
                Map<String, String> params = new HashMap<String, String>();
                params.put("size", String.valueOf(num1));
                params.put("teamId", String.valueOf(projectGroup.getId()));
                HttpClient.getInstance(getActivity()).post("https://api.example/client/teamMember/setTeamSize", app.getUserToken(), params, new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String json) {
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
        // Kept in the field so the set_size_txt click handler above can dismiss it.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * 修改项目组历史状态
     *
     * @param projectGroup
     */
    private void changeProjectGroupHistory(final ProjectGroup projectGroup) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示");
        builder.setMessage("确认将该项目组设为历史项目组?");
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showLoadingDialog();
                Map<String, String> params = new HashMap<String, String>();
                // Sent as a GET with userId, teamId and isHistory "1".
                params.put("userId", String.valueOf(app.getUser_2().getId()));
                params.put("teamId", String.valueOf(projectGroup.getId()));
                params.put("isHistory", "1");
                HttpClient.getInstance(getActivity()).get("https://api.example/client/teamMember/updateIsHistory", app.getUserToken(), params, new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String json) {

                        // Toggles the local flag instead of setting it: "0" becomes "1" and any
                        // other value becomes "0".
                        projectGroup.getTeamMemberToTeamInfo().setIsHistory(projectGroup.getTeamMemberToTeamInfo().getIsHistory().equals("0") ? "1" : "0");
                        // Removing and then adding moves this group to the end of the user's
                        // cached team list.
                        app.getUser_2().getTeamVOList().remove(projectGroup);
                        app.getUser_2().getTeamVOList().add(projectGroup);

                        // If this group was the user's default team, the default is cleared; exit
                        // and delete do the same below.
                        if (app.getUser_2().getDefaultTeamName() != null && app.getUser_2().getDefaultTeamName().getId() == projectGroup.getId()) {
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
        builder.create().show();
    }

    /**
     * 退出项目组
     *
     * @param projectGroup
     */
    private void exitProjectGroup(final ProjectGroup projectGroup) {
        showLoadingDialog();
        Map<String, String> params = new HashMap<String, String>();
        params.put("teamId", String.valueOf(projectGroup.getId()));
        // teamMemberId comes from getSelfTeamInfo(), the logged-in user's own membership in the
        // group.
        params.put("teamMemberId", String.valueOf(projectGroup.getSelfTeamInfo().getTeamMemberId()));
        HttpClient.getInstance(getActivity()).post("https://api.example/client/teamMember/delete", app.getUserToken(), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String json) {
                dismissLoadingDialog();
                showToast(R.string.exit_successful);

                // The cached team list and the default team are updated before the refresh reloads
                // the visible list from the server.
                app.getUser_2().getTeamVOList().remove(projectGroup);
                if (app.getUser_2().getDefaultTeamName() != null && app.getUser_2().getDefaultTeamName().getId() == projectGroup.getId()) {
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

    /**
     * 删除项目组
     *
     * @param projectGroup
     */
    private void deleteProjectGroup(final ProjectGroup projectGroup) {
        showLoadingDialog();
        Map<String, String> params = new HashMap<String, String>();
        // Delete identifies the group by "id", whereas the member endpoints use "teamId".
        params.put("id", String.valueOf(projectGroup.getId()));
        HttpClient.getInstance(getActivity()).post("https://api.example/client/team/delete", app.getUserToken(), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String json) {
                dismissLoadingDialog();

                app.getUser_2().getTeamVOList().remove(projectGroup);
                if (app.getUser_2().getDefaultTeamName() != null && app.getUser_2().getDefaultTeamName().getId() == projectGroup.getId()) {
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

    public void showSort() {
        showToast("长按拖动进行排序");

        // The dialog is seeded with the current list; all the sorting work happens in its dismiss
        // listener, so closing the dialog in any way runs that listener.
        final DragSortFoldDialog dialog = new DragSortFoldDialog<ProjectGroup>(getActivity(), 2);
        dialog.setTopItemViews(projectGroupList);
        dialog.getTvTitle().setText("项目组排序");

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                DragSortFoldDialog dialog = (DragSortFoldDialog) dialogInterface;
                List<ProjectGroup> defaultList = dialog.getTopDefaultItemViews();
                List<ProjectGroup> dragList = dialog.getTopItemViews();

                if (dragList != null && dragList.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    StringBuffer b1 = new StringBuffer();
                    StringBuffer b2 = new StringBuffer();
                    // For each dragged item this builds "id_rank," with a 1-based rank, plus two
                    // underscore-joined id strings, one in the current order and one in the
                    // dragged order. Example: ids 7,9 dragged to 9,7 give "9_1,7_2,", with "7_9_"
                    // and "9_7_".
                    for (int i = 0; i < dragList.size(); i++) {
                        ProjectGroup obj = dragList.get(i);
                        sb.append(obj.getId() + "_" + (i + 1) + ",");

                        b1.append(projectGroupList.get(i).getId() + "_");
                        b2.append(obj.getId() + "_");
                    }

                    // If the orders match, nothing is sent.
                    if (b1.toString().equals(b2.toString())) {
                        return;
                    }

                    // Drops the trailing comma, so the example becomes "9_1,7_2".
                    String teamIdAndSort = sb.substring(0, sb.length() - 1);
                    showLoadingDialog();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("teamIdAndSort", teamIdAndSort);
                    HttpClient.getInstance(getActivity()).post("https://api.example/client/teamMember/sortUserTeams", app.getUserToken(), params, new HttpCallBack() {
                        @Override
                        public void onHttpSuccess(String json) {
                            dismissLoadingDialog();
                            showToast("排序成功");

                            swipeRefreshLayout.setRefreshing(true);
                            onRefresh();

                            // Also sets the app's refresh-user-info flag after the list refresh
                            // has started.
                            app.setRefreshUserInfo(true);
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
     * 弹出编辑项目组弹框
     *
     * @param projectGroup
     */
    private void showEditProjectGroup(final ProjectGroup projectGroup) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.edit_project_group_name);
        View view = getLayoutInflater().inflate(R.layout.dialog_project_group_name_layout, null);
        builder.setView(view);
        final EditText nameEditText = (EditText) view.findViewById(R.id.project_group_name_dialog_edt);
        String teamName = projectGroup.getTeamName();
        // Prefills the current name and puts the cursor at its end; an empty name leaves the field
        // blank.
        if (!TextUtils.isEmpty(teamName)) {
            nameEditText.setText(teamName);
            nameEditText.setSelection(teamName.length());
        }
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = nameEditText.getText().toString();
                // An empty name only shows the hint; the positive button still closes the dialog,
                // so the user has to open it again.
                if (TextUtils.isEmpty(name)) {
                    showToast(R.string.project_group_name_hint);
                } else {
                    editProjectGroupName(projectGroup, name);
                }
            }
        });
        builder.create().show();
    }

    /**
     * 编辑项目组名称
     */
    private void editProjectGroupName(final ProjectGroup projectGroup, final String name) {
        showLoadingDialog();
        Map<String, String> params = new HashMap<String, String>();
        params.put("teamId", String.valueOf(projectGroup.getId()));
        params.put("teamName", name);
        HttpClient.getInstance(getActivity()).post("https://api.example/client/team/updateTeamName", app.getUserToken(), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String json) {
                dismissLoadingDialog();
                // Changes the model in place and redraws the adapter instead of running a full
                // refresh.
                projectGroup.setTeamName(name);
                projectGroupAdapter.notifyDataSetChanged();

                // Removing and then adding moves the renamed group to the end of the cached team
                // list.
                app.getUser_2().getTeamVOList().remove(projectGroup);
                app.getUser_2().getTeamVOList().add(projectGroup);

                // When the renamed group is the default team, the default is set to this object
                // and the host activity's tab title is updated; the cast requires the host to be a
                // CloudAlbumActivity.
                if (app.getUser_2().getDefaultTeamName() != null && app.getUser_2().getDefaultTeamName().getId() == projectGroup.getId()) {
                    app.getUser_2().setDefaultTeamName(projectGroup);
                    ((CloudAlbumActivity) getActivity()).updateDefaultTabName(name);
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
     * 弹出菜单
     */
    private class MenuPopupWindow extends BasePopupWindow implements View.OnClickListener {
        /**
         * Popup menu with create and join entries; its click handler opens the join dialog for the
         * join entry.
         */
        private TextView createTextView;
        private TextView addTextView;

        public MenuPopupWindow(Context context, int width, int height) {
            // Inflates the menu layout and passes the given width and height to BasePopupWindow.
            super(LayoutInflater.from(context).inflate(R.layout.project_group_list_menu_layout, null), width, height);
        }

        @Override
        public void initViews() {
            createTextView = (TextView) findViewById(R.id.project_group_list_menu_create_txt);
            addTextView = (TextView) findViewById(R.id.project_group_list_menu_add_txt);
        }

        @Override
        public void initEvents() {
            createTextView.setOnClickListener(this);
            addTextView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.project_group_list_menu_add_txt:
                    showAddProjectGroup();
                    break;
            }
        }
    }

    /**
     * 弹出新建项目组弹框
     */
    public void showCreateProjectGroup() {
        // Reuses the name dialog layout with an empty field; an empty name shows a hint and sends
        // nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.create_project_group);
        View view = getLayoutInflater().inflate(R.layout.dialog_project_group_name_layout, null);
        builder.setView(view);
        final EditText nameEditText = (EditText) view.findViewById(R.id.project_group_name_dialog_edt);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = nameEditText.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    showToast(R.string.project_group_name_hint);
                } else {
                    createProjectGroup(name);
                }
            }
        });
        builder.create().show();
    }

    /**
     * 创建项目组
     */
    private void createProjectGroup(String name) {
        showLoadingDialog();
        // The body here is a CreateProjectGroup object rather than a parameter map.
        HttpClient.getInstance(getActivity()).post("https://api.example/client/team/insert", app.getUserToken(), new CreateProjectGroup(name), new HttpCallBack() {
            @Override
            public void onHttpSuccess(String json) {
                dismissLoadingDialog();
                // The response is parsed as the new group and added to the cached team list, which
                // is created if it is null. If parsing fails, only the loading dialog is closed
                // and no refresh runs.
                ProjectGroup team = GsonUtil.parserJsonToBean(json, ProjectGroup.class);
                if (team != null) {
                    if (app.getUser_2().getTeamVOList() == null) {
                        List<ProjectGroup> teamList = new ArrayList<>();
                        teamList.add(team);
                        app.getUser_2().setTeamVOList(teamList);
                    } else {
                        app.getUser_2().getTeamVOList().add(team);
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
     * 跳转到项目组
     *
     * @param projectGroup
     */
    private void gotoProjectGroupActivity(ProjectGroup projectGroup) {
        Intent intent = new Intent(getActivity(), CloudAlbumGalleryActivity.class);
        // The group travels as the "group" extra, which putExtra accepts only as a Serializable or
        // Parcelable.
        intent.putExtra("group", projectGroup);
        startActivityForResult(intent, REQUEST_CODE_PROJECT_GROUP);
    }

    /**
     * 弹出加入项目组弹框
     */
    private void showAddProjectGroup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_project_group);
        View view = getLayoutInflater().inflate(R.layout.dialog_project_group_id_layout, null);
        builder.setView(view);
        final EditText idEditText = (EditText) view.findViewById(R.id.project_group_id_dialog_edt);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String id = idEditText.getText().toString();
                if (TextUtils.isEmpty(id)) {
                    showToast(R.string.project_group_id_hint);
                } else {
                    addProjectGroup(id);
                }
            }
        });
        builder.create().show();
    }

    /**
     * 加入项目组
     */
    private void addProjectGroup(String id) {
        showLoadingDialog();
        // The join request carries the current user's id, the constant 3 and the entered id as a
        // string.
        InviteMember inviteMember = new InviteMember(app.getUser_2().getId(), 3, String.valueOf(id));
        HttpClient.getInstance(getActivity()).post("https://api.example/client/apply/insert", app.getUserToken(), inviteMember, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String json) {
                dismissLoadingDialog();
                // Success only shows a toast; the list is not refreshed.
                showToast(R.string.apply_send);
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    /**
     * 跳转到文件夹
     */
    private void gotoFoldGalleryActivity(Fold fold) {
        Intent intent = new Intent(getActivity(), CloudAlbumGalleryActivity.class);
        // Opens the same gallery activity with the same request code, passing a folder under the
        // "fold" extra instead of a group.
        intent.putExtra("fold", fold);
        startActivityForResult(intent, REQUEST_CODE_PROJECT_GROUP);
    }
}
