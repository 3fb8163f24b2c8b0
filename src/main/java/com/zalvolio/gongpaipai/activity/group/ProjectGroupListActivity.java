/*
 * Shows the signed-in user's project groups as a paged, pull-to-refresh list, and runs every
 * per-group action from it. onCreate wires the views and starts a refresh. onRefresh empties the
 * shared projectGroupList and resets pageIndex, getProjectGroupData posts for one page and appends
 * it, and initListView builds or refreshes the adapter and the footers. Scrolling to the bottom
 * while isHasMore is true fetches the next page. Item callbacks and the drop-down menu open
 * dialogs whose confirmed actions send a request, update the app's cached user data where needed,
 * and most of them then reload the list from page 0.
 */
package com.zalvolio.gongpaipai.activity.group;

import android.app.Activity;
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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.ProjectGroupAdapter;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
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
 */
public class ProjectGroupListActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Zero-based page number sent as "page". onRefresh resets it to 0 and the scroll listener
     * increments it. initListView also reads it: a value above 0 means at least a second page was
     * loaded, which is when the no-more footer is shown.
     */
    private int pageIndex = 0;
    /**
     * Request code for opening ProjectGroupActivity. A RESULT_OK coming back with this code
     * triggers a full reload in onActivityResult.
     */
    private static final int REQUEST_CODE_PROJECT_GROUP = 1000;
    private ListViewSwipeRefreshLayout swipeRefreshLayout;
    /**
     * True while the last loaded page is not the final one. The scroll listener clears it before
     * asking for the next page, so repeated idle events at the bottom cannot request the same page
     * twice. A successful response recomputes it.
     */
    private boolean isHasMore;
    
    private ListView listView;
    private ProjectGroupAdapter projectGroupAdapter;
    /**
     * Accumulated groups across all loaded pages. The same instance is handed to the adapter and
     * read by position in every item callback and in showSort, so onRefresh clears it in place
     * instead of replacing it.
     */
    private List<ProjectGroup> projectGroupList;
    private TextView emptyTextView;
    /**
     * Footers are inflated once and reused. initListView removes both and then adds at most one of
     * them.
     */
    private View loadMoreView, noMoreView;
    /**
     * Drop-down menu with create, join, sort and history entries, created once in onCreate and
     * shown under the title bar.
     */
    private MenuPopupWindow menuPopupWindow;
    /**
     * Anchor for the menu popup. Its width is also used to right-align the popup.
     */
    private RelativeLayout titleLayout;
    /**
     * Value of the "IS_MAIN_LOAD" intent extra, false when the extra is absent.
     */
    private boolean isMainLoad = false;
    /**
     * Holds the most recently built size dialog so the text-button handler inside
     * showSetSizeProjectGroup can dismiss it.
     */
    Dialog dialog = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_project_group_list);//设置布局
		titleLayout = findViewById(R.id.project_group_list_title_rl);
        findViewById(R.id.project_group_list_back_imgBtn).setOnClickListener(this);
        findViewById(R.id.project_group_list_add_imgBtn).setOnClickListener(this);
        swipeRefreshLayout = findViewById(R.id.project_group_list_swipeRefreshLayout);
        emptyTextView = findViewById(R.id.project_group_list_empty_txt);
        listView = findViewById(R.id.project_group_list_listView);
        // Missing extra defaults to false.
        isMainLoad = getIntent().getBooleanExtra("IS_MAIN_LOAD", false);
        // Inflated with a null parent because they are only ever attached as list footers.
        loadMoreView = getLayoutInflater().inflate(R.layout.listview_load_more_layout, null);
        noMoreView = getLayoutInflater().inflate(R.layout.listview_no_more_layout, null);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);//设置刷新背影色
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh);//设置刷新小色块颜色
        swipeRefreshLayout.setOnRefreshListener(this);//设置监听
        swipeRefreshLayout.setViewGroup(listView);
        // The popup is sized to its own content. Its measured width is needed later to offset it
        // against the right edge of the title bar.
        menuPopupWindow = new MenuPopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);//初始化弹窗
        // Calling setRefreshing(true) shows the spinner but does not notify the refresh listener,
        // so onRefresh is invoked explicitly to load the first page.
        swipeRefreshLayout.setRefreshing(true);
        onRefresh();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.project_group_list_back_imgBtn:
                finish();
                break;
            case R.id.project_group_list_add_imgBtn:
                // The x offset pushes the popup so its right edge meets the title bar's right
                // edge. For example, a 1080 px title and a 300 px popup give an offset of 780.
                menuPopupWindow.showAsDropDown(titleLayout, titleLayout.getWidth() - menuPopupWindow.getMeasuredWidth(), 0);//显示弹窗，在标题布局下方向右对齐显示
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from ProjectGroupActivity reloads the list; any other result leaves the
        // current list and page untouched.
        if (requestCode == REQUEST_CODE_PROJECT_GROUP && resultCode == Activity.RESULT_OK) {//重新拉取数据
            swipeRefreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {//下拉刷新
        // Created lazily on the first refresh. Later refreshes clear the existing list so the
        // adapter keeps pointing at the same object.
        if (projectGroupList == null) {
            projectGroupList = new ArrayList<>();
        } else {
            projectGroupList.clear();
        }
        // Start again from the first page; the response is appended to the now-empty list.
        pageIndex = 0;
        getProjectGroupData();
    }

    /**
     * 隐藏swipeRefresh加载动画
     */
    public void dismissRefreshLayout() {
        // Null-checked and only switched off when it is showing, so it can be called from any
        // callback.
        if (swipeRefreshLayout != null) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * 获取项目组列表
     */
    private void getProjectGroupData() {
        Map<String, String> map = new HashMap<>();
        // Page size is fixed at 20, and the isHasMore calculation depends on the server's
        // totalPages for that size.
        map.put("page", String.valueOf(pageIndex));
        map.put("size", String.valueOf(20));
        map.put("queryHistory", "NO");
        HttpClient.getInstance(this).post("https://api.example/client/team/pageVoByUid1", app.getUserToken(), map, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String resultJson) {//获取成功
                // The spinner is stopped on both success and failure so a pull-to-refresh never
                // stays stuck.
                dismissRefreshLayout();
                ProjectGroupData data = GsonUtil.parserJsonToBean(resultJson, ProjectGroupData.class);//转为Bean
                // A null body or null content shows a toast and leaves the list, isHasMore and the
                // footers as they were.
                if (data != null && data.getContent() != null) {
                    projectGroupList.addAll(data.getContent());//添加数据
                    // Pages are zero-based, so more exist while pageIndex is below the last page
                    // index. With totalPages 3: pageIndex 0 gives 0 < 2, true; pageIndex 2 gives 2
                    // < 2, false. With totalPages 0 the test is 0 < -1, false.
                    isHasMore = pageIndex < data.getTotalPages() - 1;
                    initListView();
                } else {
                    showToast(R.string.no_data);
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {//获取失败
                dismissRefreshLayout();
                showHttpFailureView(error);
            }
        });
    }

    /**
     * 初始化ListView
     */
    private void initListView() {
        // An empty result shows the empty text and returns early, so the adapter is not built and
        // the footers are not touched.
        if (projectGroupList == null || projectGroupList.size() == 0) {
            emptyTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            return;
        } else {
            emptyTextView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        // The adapter and both listeners are set up only on the first non-empty load; later loads
        // hand the same list back through refresh.
        if (projectGroupAdapter == null) {
            projectGroupAdapter = new ProjectGroupAdapter(this, projectGroupList);//初始化适配器
            listView.setAdapter(projectGroupAdapter);
            projectGroupAdapter.setOnItemClickListener(new ProjectGroupAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Positions from the adapter index straight into projectGroupList, so they
                    // must line up with the list order.
                    ProjectGroup projectGroup = projectGroupList.get(position);//列表项数据
                    // Only an available value of 1 opens the group; any other value shows a toast
                    // saying the group is unavailable.
                    if (projectGroup.getAvailable() == 1) {
                        gotoProjectGroupActivity(projectGroup);//打开项目组
                    } else {
                        showToast("vip到期，该项目组不可用");
                    }
                }

                @Override
                public void onItemDeleteClick(int position) {
                    // Deletion is only sent after the user confirms; the negative button just
                    // closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProjectGroupListActivity.this);
                    builder.setTitle(R.string.delete_project_group);
                    builder.setMessage(R.string.delete_project_group_hint);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The position captured at click time is resolved against the list
                            // when the user confirms.
                            deleteProjectGroup(projectGroupList.get(position));//删除项目组
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                @Override
                public void onItemEditClick(int position) {
                    showEditProjectGroup(projectGroupList.get(position));//编辑项目
                }

                @Override
                public void onItemExitClick(int position) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProjectGroupListActivity.this);
                    builder.setTitle(R.string.exit_project_group);
                    builder.setMessage(R.string.exit_project_group_hint);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitProjectGroup(projectGroupList.get(position));//退出项目组
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                @Override
                public void onItemChangeClick(int position) {
                    changeProjectGroupHistory(projectGroupList.get(position));//切换状态
                }

                @Override
                public void onItemSetSizeClick(int position) {
                    // Only the group's creator may change its size, checked by comparing the
                    // cached user id with the group's creator id; everyone else gets a refusal
                    // toast.
                    if(app.getUser_2().getId() == projectGroupList.get(position).getCreatorId()) {
                        showSetSizeProjectGroup(projectGroupList.get(position));
                    }else{
                        showToast("您没有权利操作");
                    }
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {//监听滚动
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Reacts only when scrolling comes to rest, not on every frame.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // getCount includes footer views. For example, with 20 groups and the
                        // load-more footer attached the count is 21, so this fires once position
                        // 20 (the footer) is visible.
                        if (listView.getLastVisiblePosition() == listView.getCount() - 1) {//到第列表底部
                            if (isHasMore) {
                                // Cleared before the request so a second idle event cannot fetch
                                // the same page again; the response sets it again from totalPages.
                                isHasMore = false;
                                pageIndex++;
                                getProjectGroupData();
                            }
                        }
                        listView.getFirstVisiblePosition();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        } else {
            projectGroupAdapter.refresh(projectGroupList);
        }

        // Both footers are removed first so repeated loads never stack them; removing a footer
        // that is not attached has no effect.
        listView.removeFooterView(loadMoreView);
        listView.removeFooterView(noMoreView);
        // The load-more footer is shown while pages remain. The no-more footer is shown only after
        // at least two pages, so a single-page list ends with no footer.
        if (isHasMore) {
            listView.addFooterView(loadMoreView);
        } else if (pageIndex > 0) {
            listView.addFooterView(noMoreView);
        }
    }

    /**
     * Builds a dialog whose seek bar maps 0–100 percent onto 0..getCanSetSize members. Confirming
     * posts the chosen size and reloads the list. The extra text button instead dismisses the
     * dialog through the dialog field and posts only the teamId.
     */
    private void showSetSizeProjectGroup(ProjectGroup projectGroup) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("设置项目组最大容量");
        View view = getLayoutInflater().inflate(R.layout.dialog_project_group_size_layout, null);
        builder.setView(view);
        AppCompatSeekBar seekBar = view.findViewById(R.id.project_group_size_dialog_seekbar);
        TextView progressTextView = view.findViewById(R.id.progress_txt);
        TextView set_size_txt = view.findViewById(R.id.set_size_txt);
        set_size_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showLoadingDialog();
                Map<String, String> param = new HashMap<>();
                param.put("teamId", String.valueOf(projectGroup.getId()));
                HttpClient.getInstance(ProjectGroupListActivity.this).post("https://api.example/client/teamMember/setTeamSize", app.getUserToken(), param, new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String resultJson) {//获取成功
                        dismissLoadingDialog();
                        showToast("设置成功");
                        swipeRefreshLayout.setRefreshing(true);
                        onRefresh();
                    }
                    @Override
                    public void onHttpFailure(HttpError error) {//获取失败
                        dismissLoadingDialog();
                        showHttpFailureView(error);
                    }
                });

            }
        });
        // The current size is turned into a percentage in double arithmetic so integer division
        // does not round it to 0, then truncated. For example, setSize 30 with canSetSize 200
        // gives 15. A setSize of 0 goes straight to 0 without dividing.
        seekBar.setProgress(projectGroup.getSetSize() == 0 ? 0 : (int) (Double.valueOf(projectGroup.getSetSize()) / projectGroup.getCanSetSize() * 100));
        progressTextView.setText(projectGroup.getSetSize() + "");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts the percentage back to a member count with integer division. For
                // example, progress 15 with canSetSize 200 gives 30, and progress 33 with
                // canSetSize 50 gives 16.
                progressTextView.setText(progress * projectGroup.getCanSetSize() / 100 + "");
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
                // Uses the same formula as the label so the value sent matches the number the user
                // saw.
                int size = projectGroup.getCanSetSize() * seekBar.getProgress() / 100;
                showLoadingDialog();
                Map<String, String> param = new HashMap<>();
                param.put("size", String.valueOf(size));
                param.put("teamId", String.valueOf(projectGroup.getId()));
                HttpClient.getInstance(ProjectGroupListActivity.this).post("https://api.example/client/teamMember/setTeamSize", app.getUserToken(), param, new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String resultJson) {//获取成功
                        dismissLoadingDialog();
                        showToast("设置成功");
                        swipeRefreshLayout.setRefreshing(true);
                        onRefresh();
                    }
                    @Override
                    public void onHttpFailure(HttpError error) {//获取失败
                        dismissLoadingDialog();
                        showHttpFailureView(error);
                    }
                });
            }
        });
        // Kept in the field rather than a local so the set_size_txt handler above can dismiss this
        // dialog.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * 设置历史项目
     * @param projectGroup
     */
    private void changeProjectGroupHistory(ProjectGroup projectGroup) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        String msg = "";
        // An isHistory of "0" marks an active group, so the prompt offers to make it historical;
        // any other value offers the reverse.
        if (projectGroup.getTeamMemberToTeamInfo().getIsHistory().equals("0")) {
            msg = "确认将该项目组设为历史项目组?";
        } else {
            msg = "确认将该项目组设为活跃项目组？";
        }
        builder.setMessage(msg);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showLoadingDialog();
                Map<String, String> param = new HashMap<>();
                param.put("userId", String.valueOf(app.getUser_2().getId()));
                param.put("teamId", String.valueOf(projectGroup.getId()));
                // Sends the toggled value, but the local model keeps the old flag until the server
                // confirms.
                param.put("isHistory", projectGroup.getTeamMemberToTeamInfo().getIsHistory().equals("0") ? "1" : "0");
                // Unlike the other actions, this request uses GET.
                HttpClient.getInstance(ProjectGroupListActivity.this).get("https://api.example/client/teamMember/updateIsHistory", app.getUserToken(), param, new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String resultJson) {//获取成功
                        // Flips the local flag only after success, so a failed request leaves the
                        // model consistent with the server.
                        projectGroup.getTeamMemberToTeamInfo().setIsHistory(projectGroup.getTeamMemberToTeamInfo().getIsHistory().equals("0") ? "1" : "0");
                        //更新共创用户表
                        app.getUser_2().getTeamVOList().remove(projectGroup);
                        // The changed group is removed and added back in the app's cached team
                        // list, so the cache holds the updated object.
                        app.getUser_2().getTeamVOList().add(projectGroup);
                        // A group that was the user's default team no longer stays the default
                        // once its history state changes.
                        if (app.getUser_2().getDefaultTeamName() != null && app.getUser_2().getDefaultTeamName().getId() == projectGroup.getId() ) {
                            app.getUser_2().setDefaultTeamName(null);
                        }
                        dismissLoadingDialog();
                        showToast("设置成功");
                        swipeRefreshLayout.setRefreshing(true);
                        onRefresh();
                    }
                    @Override
                    public void onHttpFailure(HttpError error) {//获取失败
                        dismissLoadingDialog();
                        showHttpFailureView(error);
                    }
                });
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 退出项目组
     *
     * @param projectGroup
     */
    private void exitProjectGroup(ProjectGroup projectGroup) {
        showLoadingDialog();
        Map<String, String> param = new HashMap<>();
        param.put("teamId", String.valueOf(projectGroup.getId()));
        // Leaving needs the caller's own membership id from getSelfTeamInfo, not just the team id.
        param.put("teamMemberId", String.valueOf(projectGroup.getSelfTeamInfo().getTeamMemberId()));
        HttpClient.getInstance(this).post("https://api.example/client/teamMember/delete", app.getUserToken(), param, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String resultJson) {//获取成功
                dismissLoadingDialog();
                showToast(R.string.exit_successful);
                // Clears the user's default team if it was the group just left.
                if (app.getUser_2().getDefaultTeamName() != null && app.getUser_2().getDefaultTeamName().getId() == projectGroup.getId()) {
                    app.getUser_2().setDefaultTeamName(null);
                }
                swipeRefreshLayout.setRefreshing(true);
                onRefresh();
            }
            @Override
            public void onHttpFailure(HttpError error) {//获取失败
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
    private void deleteProjectGroup(ProjectGroup projectGroup) {
        showLoadingDialog();
        Map<String, String> param = new HashMap<>();
        param.put("id", String.valueOf(projectGroup.getId()));
        HttpClient.getInstance(this).post("https://api.example/client/team/delete", app.getUserToken(), param, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String resultJson) {//获取成功
                dismissLoadingDialog();
                //删除共创用户表
                app.getUser_2().getTeamVOList().remove(projectGroup);
                showToast(R.string.delete_successful);
                if (app.getUser_2().getDefaultTeamName() != null && app.getUser_2().getDefaultTeamName().getId() == projectGroup.getId()) {
                    app.getUser_2().setDefaultTeamName(null);
                }
                swipeRefreshLayout.setRefreshing(true);
                onRefresh();
            }
            @Override
            public void onHttpFailure(HttpError error) {//获取失败
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }


    /**
     * 编辑项目组名称
     *
     * @param projectGroup
     */
    private void showEditProjectGroup(ProjectGroup projectGroup) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.edit_project_group_name);
        View view = getLayoutInflater().inflate(R.layout.dialog_project_group_name_layout, null);
        builder.setView(view);
        EditText nameEditText = view.findViewById(R.id.project_group_name_dialog_edt);
        String oldName = projectGroup.getTeamName();
        // Prefills the current name and puts the cursor at its end; a null or empty name leaves
        // the field blank.
        if (!TextUtils.isEmpty(oldName)) {
            nameEditText.setText(oldName);
            nameEditText.setSelection(oldName.length());
        }
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String projectGroupName = nameEditText.getText().toString();
                // An empty name only shows a toast; the dialog still closes because AlertDialog
                // buttons dismiss it.
                if (TextUtils.isEmpty(projectGroupName)) {
                    showToast(R.string.project_group_name_hint);
                } else {
                    editProjectGroupName(projectGroup, projectGroupName);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 编辑项目组名称
     *
     * @param projectGroup
     * @param projectGroupName
     */
    private void editProjectGroupName(ProjectGroup projectGroup, String projectGroupName) {
        showLoadingDialog();
        Map<String, String> param = new HashMap<>();
        param.put("teamId", String.valueOf(projectGroup.getId()));
        param.put("teamName", projectGroupName);
        HttpClient.getInstance(this).post("https://api.example/client/team/updateTeamName", app.getUserToken(), param, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String resultJson) {//获取成功
                dismissLoadingDialog();
                // Updates the model in place and redraws through the adapter, without fetching the
                // list again.
                projectGroup.setTeamName(projectGroupName);
                projectGroupAdapter.notifyDataSetChanged();
                //更新共创用户表
                app.getUser_2().getTeamVOList().remove(projectGroup);
                app.getUser_2().getTeamVOList().add(projectGroup);
                if (app.getUser_2().getDefaultTeamName() != null && app.getUser_2().getDefaultTeamName().getId() == projectGroup.getId()) {
                    // The default team is replaced with the renamed object so the cached default
                    // shows the new name.
                    app.getUser_2().setDefaultTeamName(projectGroup);
                }
                showToast(R.string.edit_successful);
                // Marks the result as RESULT_OK so whatever started this activity learns the data
                // changed when it finishes.
                setResult(RESULT_OK);
            }

            @Override
            public void onHttpFailure(HttpError error) {//获取失败
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    /**
     * 显示创建项目组
     */
    private void showCreateProjectGroup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);//初始化dialog
        builder.setTitle(R.string.create_project_group);
        View view = getLayoutInflater().inflate(R.layout.dialog_project_group_name_layout, null);
        builder.setView(view);
        EditText nameEditText = view.findViewById(R.id.project_group_name_dialog_edt);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String projectGroupName = nameEditText.getText().toString();
                if (TextUtils.isEmpty(projectGroupName)) {//设置项目组名称
                    showToast(R.string.project_group_name_hint);
                } else {
                    createProjectGroup(projectGroupName);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 创建项目组
     * @param projectGroupName
     */
    private void createProjectGroup(String projectGroupName) {
        showLoadingDialog();
        // This request sends a CreateProjectGroup object as the body instead of a parameter map.
        CreateProjectGroup createProjectGroup = new CreateProjectGroup(projectGroupName);
        HttpClient.getInstance(this).post("https://api.example/client/team/insert", app.getUserToken(), createProjectGroup, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String resultJson) {//创建成功
                dismissLoadingDialog();
                // A response that does not parse leaves everything as it was, with no toast.
                ProjectGroup projectGroup = GsonUtil.parserJsonToBean(resultJson, ProjectGroup.class);
                if (projectGroup != null) {
                    //更新共创用户表
                    if (app.getUser_2().getTeamVOList() == null) {
                        List<ProjectGroup> projectGroupList = new ArrayList<>();
                        projectGroupList.add(projectGroup);
                        app.getUser_2().setTeamVOList(projectGroupList);
                    } else {
                        app.getUser_2().getTeamVOList().add(projectGroup);
                    }
                    // Reloads the list without turning on the spinner, then opens the new group
                    // straight away.
                    onRefresh();
                    gotoProjectGroupActivity(projectGroup);
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {//异常
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    /**
     * 显示添加项目组
     */
    private void showAddProjectGroup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);//初始化dialog
        builder.setTitle(R.string.add_project_group);
        View view = getLayoutInflater().inflate(R.layout.dialog_project_group_id_layout, null);
        builder.setView(view);
        EditText idEditText = view.findViewById(R.id.project_group_id_dialog_edt);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The entered text is the group's invite code, passed on unchanged.
                String projectGroupId = idEditText.getText().toString();//邀请码
                if (TextUtils.isEmpty(projectGroupId)) {
                    showToast(R.string.project_group_id_hint);
                } else {//申请添加
                    addProjectGroup(projectGroupId);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 申请添加
     * @param projectGroupId
     */
    private void addProjectGroup(String projectGroupId) {
        showLoadingDialog();
        // Joining sends an application containing the user's id, the constant 3 and the entered
        // code. On success it only confirms the request was sent; the list is not reloaded.
        InviteMember inviteMember = new InviteMember(app.getUser_2().getId(), 3, String.valueOf(projectGroupId));
        HttpClient.getInstance(this).post("https://api.example/client/apply/insert", app.getUserToken(), inviteMember, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String resultJson) {
                dismissLoadingDialog();
                showToast(R.string.apply_send);
            }

            @Override
            public void onHttpFailure(HttpError error) {//异常
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    /**
     * 排序
     */
    public void showSort() {
        showToast("长按拖动进行排序");
        // Shows the current groups in a drag-to-sort dialog. The new order is read back only when
        // the dialog is dismissed.
        DragSortFoldDialog dialog = new DragSortFoldDialog<>(this, 2);
        dialog.setTopItemViews(projectGroupList);
        // 设置标题文字
        dialog.getTvTitle().setText("项目组排序");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dia) {
                // The generic type is lost on the DialogInterface, so it is cast back to read the
                // reordered list.
                DragSortFoldDialog<ProjectGroup> dragSortFoldDialog = (DragSortFoldDialog<ProjectGroup>) dia;
                List<ProjectGroup> list = dragSortFoldDialog.getTopItemViews();
                if (list != null && list.size() > 0) {
                    StringBuffer after = new StringBuffer();
                    StringBuffer before = new StringBuffer();
                    StringBuffer after_ = new StringBuffer();
                    // Builds three strings in one pass. after pairs each id with its 1-based new
                    // position, while before and after_ hold the old and new id sequences for
                    // comparison. For example, ids 7,9 dragged to 9,7 give after "9_1,7_2,",
                    // before "7_9_" and after_ "9_7_".
                    for (int i = 0; i < list.size(); i++) {
                        ProjectGroup operation = list.get(i);
                        long id = operation.getId();
                        after.append(id + "_" + (i + 1) + ",");
                        // The old order is read from projectGroupList at the same index, so both
                        // lists are expected to be the same length.
                        before.append(projectGroupList.get(i).getId() + "_");
                        after_.append(operation.getId() + "_");
                    }
                    // Nothing is sent if the user closed the dialog without changing the order.
                    if (!before.toString().equals(after_.toString())) {
                        // Drops the trailing comma, so "9_1,7_2," becomes "9_1,7_2".
                        String s = after.substring(0, after.length() - 1);
                        showLoadingDialog();
                        Map<String, String> param = new HashMap<>();
                        param.put("teamIdAndSort", s);
                        HttpClient.getInstance(ProjectGroupListActivity.this).post("https://api.example/client/teamMember/sortUserTeams", app.getUserToken(), param, new HttpCallBack() {
                            @Override
                            public void onHttpSuccess(String resultJson) {//获取成功
                                dismissLoadingDialog();
                                showToast("排序成功");
                                swipeRefreshLayout.setRefreshing(true);
                                onRefresh();
                                // After saving, the list is reloaded and the app-level flag is set
                                // through setRefreshUserInfo(true).
                                app.setRefreshUserInfo(true);
                            }
                            @Override
                            public void onHttpFailure(HttpError error) {//获取失败
                                dismissLoadingDialog();
                                showHttpFailureView(error);
                            }
                        });

                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * 打开项目
     * @param projectGroup
     */
    private void gotoProjectGroupActivity(ProjectGroup projectGroup) {
        // The group travels as an intent extra, which requires ProjectGroup to be Serializable or
        // Parcelable. Starting for a result lets onActivityResult reload the list.
        Intent intent = new Intent(this, ProjectGroupActivity.class);
        intent.putExtra("project_group_item", projectGroup);
        startActivityForResult(intent, REQUEST_CODE_PROJECT_GROUP);
    }
    
    /***
     * 显示弹窗
     */
    private class MenuPopupWindow extends BasePopupWindow implements View.OnClickListener {
        private TextView createTextView;
        private TextView addTextView;
        private TextView sortTextView;
        private TextView historyTextView;

        public MenuPopupWindow(Context context, int width, int height) {
            // Inflates the menu layout with no parent and passes it to BasePopupWindow with the
            // requested size.
            super(LayoutInflater.from(context).inflate(R.layout.project_group_list_menu_layout, null), width, height);//设置布局
        }

        @Override
        public void initViews() {
            createTextView = (TextView) findViewById(R.id.project_group_list_menu_create_txt);
            addTextView = (TextView) findViewById(R.id.project_group_list_menu_add_txt);
            sortTextView = (TextView) findViewById(R.id.project_group_list_menu_sort_txt);
            historyTextView = (TextView) findViewById(R.id.project_group_list_menu_history_txt);
        }

        @Override
        public void initEvents() {
            createTextView.setOnClickListener(this);
            addTextView.setOnClickListener(this);
            sortTextView.setOnClickListener(this);
            historyTextView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The popup is closed before handling the choice, so it never stays open behind the
            // dialog or activity that follows.
            menuPopupWindow.dismiss();//消除弹窗
            switch (view.getId()) {
                case R.id.project_group_list_menu_create_txt:
                    showCreateProjectGroup();
                    break;
                case R.id.project_group_list_menu_add_txt:
                    showAddProjectGroup();
                    break;
                case R.id.project_group_list_menu_sort_txt:
                    showSort();
                    break;
                case R.id.project_group_list_menu_history_txt:
                    Intent intent = new Intent(ProjectGroupListActivity.this, HistoryGroupActivity.class);
                    // Opens HistoryGroupActivity with a "type" extra of 1.
                    intent.putExtra("type",1);
                    startActivity(intent);
                    break;
            }
        }
    }
}
