/*
 * Shows the signed-in user's folders in a paged, pull-to-refresh list, and lets the user open,
 * rename, delete, reorder and create folders through dialogs that post to the server.
 * onActivityCreated starts the first refresh. onRefresh empties foldList, resets pageIndex to 0
 * and calls getFoldData, which fetches one page of 20, appends it and rebuilds the list through
 * initListView. The scroll listener set up in initListView asks for the next page when the last
 * row comes into view, and requestSeq makes sure only the newest fetch is applied. After a create,
 * sort or delete succeeds, the list reloads from page 0; create, rename and delete also patch the
 * folder list held on the app's user object. Dialogs for creating a project group or applying to
 * join one are also offered.
 */
package com.zalvolio.gongpaipai.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseFragment;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.activity.group.CloudAlbumActivity;
import com.zalvolio.gongpaipai.activity.group.CloudAlbumGalleryActivity;
import com.zalvolio.gongpaipai.adapter.FoldAdapter;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.fold.Fold;
import com.zalvolio.gongpaipai.model.fold.FoldData;
import com.zalvolio.gongpaipai.model.group.CreateProjectGroup;
import com.zalvolio.gongpaipai.model.group.InviteMember;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.widget.BasePopupWindow;
import com.zalvolio.gongpaipai.widget.ListViewSwipeRefreshLayout;
import com.zalvolio.gongpaipai.widget.draggridview.DragSortFoldDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own refresh listener, so a pull-to-refresh gesture and the code's own calls both go
 * through onRefresh.
 */
public class FoldListFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code passed to startActivityForResult when a folder's gallery is opened.
     */
    private static final int REQUEST_CODE_PROJECT_GROUP = 1000;

    /**
     * Footer shown under the list while more pages remain; initListView removes and re-adds it on
     * every rebuild.
     */
    private View loadMoreView;

    /**
     * Footer for the last page, added only when more than one page has been loaded.
     */
    private View noMoreView;

    /**
     * Zero-based page number sent as "page"; onRefresh sets it back to 0 and the scroll listener
     * increments it before each next-page fetch.
     */
    private int pageIndex = 0;

    private View contentView;

    private ListViewSwipeRefreshLayout swipeRefreshLayout;

    private TextView emptyTextView;

    private ListView listView;

    /**
     * Holds every page fetched since the last refresh; adapter callbacks look items up here by
     * position, and the sort dialog compares against it.
     */
    private List<Fold> foldList;

    /**
     * Created on the first non-empty load; later loads only call refresh on it.
     */
    private FoldAdapter foldAdapter;

    /**
     * True while the page just loaded comes before the last page the server reports.
     */
    private boolean isHasMore;

    /**
     * Set while a page fetch is in flight so the scroll listener does not start a second one.
     */
    private boolean isLoading;

    /**
     * Incremented for each fetch; a callback whose captured number no longer matches is ignored.
     */
    private int requestSeq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field so onActivityCreated can look up the child views after the activity
        // exists.
        contentView = inflater.inflate(R.layout.fragment_fold_list, null);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        swipeRefreshLayout = (ListViewSwipeRefreshLayout) contentView
                .findViewById(R.id.project_group_list_swipeRefreshLayout);
        emptyTextView = (TextView) contentView.findViewById(R.id.project_group_list_empty_txt);
        listView = (ListView) contentView.findViewById(R.id.project_group_list_listView);

        // The footers are inflated once and reused, so removeFooterView always gets the same
        // instances that were added.
        loadMoreView = getLayoutInflater().inflate(R.layout.listview_load_more_layout, null);
        noMoreView = getLayoutInflater().inflate(R.layout.listview_no_more_layout, null);

        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setViewGroup(listView);
        // Shows the spinner for the first load; the fetch callbacks hide it through
        // dismissRefreshLayout.
        swipeRefreshLayout.setRefreshing(true);

        onRefresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * Starts over from the first page: creates or empties the accumulated list, then fetches page
     * 0. Also called after create, sort, delete and project-group creation succeed.
     */
    @Override
    public void onRefresh() {
        if (foldList == null) {
            foldList = new ArrayList<>();
        } else {
            foldList.clear();
        }

        pageIndex = 0;
        getFoldData();
    }

    public void dismissRefreshLayout() {
        // Checks that the layout exists and is spinning, so every fetch callback can call this
        // whether or not a spinner is showing.
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void getFoldData() {
        // Pre-increment means the first fetch gets 1. If a refresh (say seq 3) starts while page 2
        // (seq 2) is still loading, the page-2 reply then fails the check below and is dropped.
        final int seq = ++requestSeq;
        isLoading = true;
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(pageIndex));
        // Fixed page size of 20 items.
        params.put("size", String.valueOf(20));
        HttpClient.getInstance(getActivity()).post("https://api.example/client/userflod/pageVoByUid", app.getUserToken(), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String response) {
                // Drop replies from fetches that a newer fetch has replaced, so old pages are
                // never appended after a refresh.
                if (seq != requestSeq) return;
                isLoading = false;
                dismissRefreshLayout();
                // A reply that is not parsed, or that has no content, goes to the toast branch;
                // isLoading is already cleared, so scrolling can try again.
                FoldData data = GsonUtil.parserJsonToBean(response, FoldData.class);
                if (data != null && data.getContent() != null) {
                    foldList.addAll(data.getContent());
                    // With totalPages 3, page indexes 0 and 1 leave isHasMore true and page 2
                    // makes it false; with totalPages 0 it is 0 < -1, which is false.
                    isHasMore = pageIndex < data.getTotalPages() - 1;
                    initListView();
                } else {
                    showToast(R.string.no_data);
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {
                if (seq != requestSeq) return;
                isLoading = false;
                dismissRefreshLayout();
                showHttpFailureView(error);
            }
        });
    }

    private void initListView() {
        // An empty result shows the empty text and hides the list. This path returns before the
        // footer handling, so the footers stay as they were.
        if (foldList ==null || foldList.size() ==0){
            emptyTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            return;
        }
        emptyTextView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        if (foldAdapter == null) {
            // The adapter and its listeners are set up only once; later loads only refresh the
            // data.
            foldAdapter = new FoldAdapter(getActivity(), foldList);
            listView.setAdapter(foldAdapter);
            foldAdapter.setOnItemClickListener(new FoldAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Only folders whose available flag is 1 open the gallery; any other value
                    // shows a toast instead.
                    if(foldList.get(position).getAvailable()==1){
                        gotoFoldGalleryActivity(foldList.get(position));
                    }else {
                        showToast("vip到期，该文件夹不可用");
                    }
                }

                @Override
                public void onItemDeleteClick(int position) {
                   // Deleting goes through a confirmation dialog first.
                   showDeleteFold(foldList.get(position));
                }

                @Override
                public void onItemEditClick(int position) {
                    showEditFold(foldList.get(position));

                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {

                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Checked only when scrolling stops. getCount includes footer rows, so the
                    // condition holds once the footer (or the last item) is the last visible row.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        int lastVisible = listView.getLastVisiblePosition();
                        if (lastVisible == listView.getCount() - 1 && isHasMore && !isLoading) {
                            // The page number moves up before the fetch so that the request asks
                            // for the next page.
                            pageIndex++;
                            getFoldData();
                        }
                        int firstVisible = listView.getFirstVisiblePosition();
                    }
                }
            });
        } else {
            // Later loads reuse the adapter and only hand it the updated list.
            foldAdapter.refresh(foldList);
        }

        // Removing both footers first keeps repeated rebuilds from stacking them; then one footer
        // or none is added.
        listView.removeFooterView(loadMoreView);
        listView.removeFooterView(noMoreView);
        if (isHasMore) {
            listView.addFooterView(loadMoreView);
        } else {
            // 最后一页
            if (pageIndex > 0) {
                listView.addFooterView(noMoreView);
            }
        }
    }
        /**
         * Opens a drag-to-sort dialog over the current folders. When it is dismissed, the new
         * order is compared with foldList by id and, if it changed, sent to the server, and the
         * list is reloaded.
         */
        public void showSort(){
        showToast("长按拖动进行排序");
        final DragSortFoldDialog<Fold> dialog = new DragSortFoldDialog<>(getActivity(), 1);
        dialog.setTopItemViews(foldList);
        dialog.getTvTitle().setText("文件夹排序");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                List<Fold> newList = ((DragSortFoldDialog<Fold>)dialog).getTopItemViews();
                // Nothing to save if the dialog returns no items.
                if (newList == null || newList.size() <= 0) return;
                StringBuilder foldIdAndSort = new StringBuilder();
                StringBuffer newSortFoldId = new StringBuffer();
                StringBuffer oldSortFoldId = new StringBuffer();
                for (int i =0;i<newList.size();i++){
                    Fold fold = newList.get(i);
                    long foldId = fold.getId();
                    // Positions are 1-based. For folders 7 and 9 dragged into the order 9, 7 this
                    // gives foldIdAndSort "9_1,7_2," and newSortFoldId "9_7_", while
                    // oldSortFoldId, read by index from foldList, is "7_9_".
                    foldIdAndSort.append(foldId+"_"+(i+1)+",");
                    newSortFoldId.append(fold.getId()+"_");
                    Fold oldSort = foldList.get(i);
                    oldSortFoldId.append(oldSort.getId()+"_");

                }
                // Same id sequence as before means the order did not change, so no request is
                // sent.
                if (oldSortFoldId.toString().equals(newSortFoldId.toString())) return;
                // Drops the trailing comma, giving "9_1,7_2" for the example above.
                String Ids = foldIdAndSort.substring(0, foldIdAndSort.length() - 1);
                showLoadingDialog();
                Map<String, String> params =new HashMap<>();
                params.put("foldIdAndSort", Ids);
                HttpClient.getInstance(getActivity()).post("https://api.example/client/userflod/sortUserFolds", app.getUserToken(),
                        params, new HttpCallBack() {
                            @Override
                            public void onHttpSuccess(String response) {
                                dismissLoadingDialog();
                                showToast("排序成功");
                                // Reloads from page 0 so the list shows the order the server now
                                // holds, and sets the app's refresh-user-info flag.
                                swipeRefreshLayout.setRefreshing(true);
                                onRefresh();
                                app.setRefreshUserInfo(true);
                            }

                            @Override
                            public void onHttpFailure(HttpError error) {
                                dismissLoadingDialog();
                                showHttpFailureView(error);
                            }
                        });

            }
        });
        dialog.show();

    }
    /**
     * Asks for a name for a new folder. An empty name only shows a hint toast and sends no
     * request; the dialog closes on either button as usual for AlertDialog.
     */
    public void showCreateFold(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("新建文件夹");
        View view = getLayoutInflater().inflate(R.layout.dialog_fold_name_layout, null);
        builder.setView(view);
        final EditText nameEditText = (EditText) view.findViewById(R.id.project_group_name_dialog_edt);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String foldName = nameEditText.getText().toString();
                if (TextUtils.isEmpty(foldName)) {
                    showToast(R.string.project_group_name_hint);
                } else {
                    createFold(foldName);
                }
            }
        });
        builder.create().show();
    }
    /**
     * Posts the new name. A parsed Fold in the reply is appended to the user's cached folders,
     * creating that list if it is null, and then the list reloads. If the reply does not parse,
     * only the loading dialog is dismissed.
     */
    private void createFold(final String foldName){
        showLoadingDialog();
        Map<String, String> params =new HashMap<>();
        params.put("foldName", foldName);
        HttpClient.getInstance(getActivity()).post("https://api.example/client/userflod/insert", app.getUserToken(),
                params, new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String response) {
                        dismissLoadingDialog();
                        Fold fold = GsonUtil.parserJsonToBean(response, Fold.class);
                        if (fold != null) {
                            showToast("新建文件夹成功");
                            if (app.getUser_2().getFolds() == null) {
                                List<Fold> folds = new ArrayList<>();
                                folds.add(fold);
                                app.getUser_2().setFolds(folds);
                            } else {
                                app.getUser_2().getFolds().add(fold);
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
     * Same name dialog as for creating, pre-filled with the current name and with the cursor
     * placed at its end.
     */
    private void showEditFold(final Fold fold) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("编辑文件夹名称");
        View view = getLayoutInflater().inflate(R.layout.dialog_project_group_name_layout, null);
        builder.setView(view);
        final EditText nameEditText = (EditText) view.findViewById(R.id.project_group_name_dialog_edt);
        String foldName = fold.getFoldName();
        if (!TextUtils.isEmpty(foldName)) {
            nameEditText.setText(foldName);
            nameEditText.setSelection(foldName.length());
        }
        builder.setNegativeButton(R.string.cancel, null);

        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = nameEditText.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    showToast(R.string.project_group_name_hint);
                } else {
                    editFoldName(fold, name);
                }
            }
        });
        builder.create().show();
    }

    /**
     * On success the Fold object is renamed in place and the adapter notified, with no reload from
     * the server.
     */
    private void editFoldName(final Fold fold, final String name) {
        showLoadingDialog();
        Map<String, String> params =new HashMap<>();
        params.put("foldId", String.valueOf(fold.getId()));
        params.put("foldName", name);

        HttpClient.getInstance(getActivity()).post("https://api.example/client/userflod/updateFoldName ", app.getUserToken(),
                params, new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String response) {
                        dismissLoadingDialog();
                        fold.setFoldName(name);
                        foldAdapter.notifyDataSetChanged();
                        // Removes and re-adds the same object, which leaves it at the end of the
                        // user's cached folder list.
                        app.getUser_2().getFolds().remove(fold);
                        app.getUser_2().getFolds().add(fold);
                        // Defaults are matched by id. For the default folder, the renamed object
                        // replaces it and the host activity updates its tab title, which requires
                        // the fragment to sit in a CloudAlbumActivity.
                        if(app.getUser_2().getDefaultFold()!=null &&app.getUser_2().getDefaultFold().getId()==fold.getId()){
                            app.getUser_2().setDefaultFold(fold);
                            CloudAlbumActivity cloudAlbumActivity = (CloudAlbumActivity) getActivity();
                            cloudAlbumActivity.updateDefaultTabName(name);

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
     * Confirmation dialog; only the confirm button calls deleteFold.
     */
    public void showDeleteFold(final Fold fold) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("删除" + fold.getFoldName());
        builder.setMessage("确定删除" + fold.getFoldName());
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteFold(fold);
            }
        });
        builder.create().show();
    }

    /**
     * Sends the single folder id as "userFoldIds". On success the folder is removed from the local
     * and cached lists and the list reloads from the server.
     */
    private void deleteFold(final Fold fold) {
        showLoadingDialog();
        Map<String, String> params =new HashMap<>();
        params.put("userFoldIds", String.valueOf(fold.getId()));

        HttpClient.getInstance(getActivity()).post("https://api.example/client/userflod/deleteFold", app.getUserToken(), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String response) {
                dismissLoadingDialog();
                showToast(R.string.delete_successful);
                foldList.remove(fold);
                app.getUser_2().getFolds().remove(fold);
                swipeRefreshLayout.setRefreshing(true);
                onRefresh();
                // If the deleted folder was the user's default, the default is cleared, the user
                // is stored again through setUser, and the host CloudAlbumActivity re-runs
                // initData.
                if(app.getUser_2().getDefaultFold()!=null){
                    User user = app.getUser_2();
                    if(fold.getId()==user.getDefaultFold().getId()) {
                        user.setDefaultFold(null);
                        app.setUser(user);
                        CloudAlbumActivity cloudAlbumActivity = (CloudAlbumActivity) getActivity();
                        cloudAlbumActivity.initData();
                    }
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
     * Asks for a project group name; an empty name only shows a hint toast.
     */
    public void showCreateProjectGroup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.create_project_group);
        View view = getLayoutInflater().inflate(R.layout.dialog_project_group_name_layout, null);
        builder.setView(view);
        final EditText nameEditText = (EditText) view.findViewById(R.id.project_group_name_dialog_edt);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String projectGroupName = nameEditText.getText().toString();
                if (TextUtils.isEmpty(projectGroupName)) {
                    showToast(R.string.project_group_name_hint);
                } else {
                    createProjectGroup(projectGroupName);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Posts the name as a CreateProjectGroup body. The parsed group is appended to the user's
     * cached team list, creating that list if it is null, and then the folder list reloads.
     */
    private void createProjectGroup(final String projectGroupName) {
        showLoadingDialog();
        HttpClient.getInstance(getActivity()).post("https://api.example/client/team/insert", app.getUserToken(),
                new CreateProjectGroup(projectGroupName), new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String response) {
                        dismissLoadingDialog();
                        ProjectGroup projectGroup = GsonUtil.parserJsonToBean(response, ProjectGroup.class);
                        if (projectGroup != null) {
                            if (app.getUser_2().getTeamVOList() == null) {
                                List<ProjectGroup> projectGroupList = new ArrayList<>();
                                projectGroupList.add(projectGroup);
                                app.getUser_2().setTeamVOList(projectGroupList);
                            } else {
                                app.getUser_2().getTeamVOList().add(projectGroup);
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
     * Asks for a project group id to apply to; an empty entry only shows a hint toast.
     */
    private void showAddProjectGroup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_project_group);
        View view = getLayoutInflater().inflate(R.layout.dialog_project_group_id_layout, null);
        builder.setView(view);
        final EditText nameEditText = (EditText) view.findViewById(R.id.project_group_id_dialog_edt);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String projectGroupId = nameEditText.getText().toString();
                if (TextUtils.isEmpty(projectGroupId)) {
                    showToast(R.string.project_group_id_hint);
                } else {
                    addProjectGroup(projectGroupId);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Sends a join application built from the current user's id and the entered group id; success
     * only shows a toast.
     */
    private void addProjectGroup(final String projectGroupId) {
        showLoadingDialog();
        HttpClient.getInstance(getActivity()).post("https://api.example/client/apply/insert", app.getUserToken(),
                new InviteMember(app.getUser_2().getId(), 3, String.valueOf(projectGroupId)), new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String response) {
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

    /**
     * Popup menu inflated from the group-list menu layout; a click on its add entry opens the
     * join-group dialog.
     */
    private class MenuPopupWindow extends BasePopupWindow implements View.OnClickListener {

        private TextView createTextView;

        private TextView addTextView;

        public MenuPopupWindow(Context context, int width, int height) {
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
     * The Fold travels to the gallery as the "fold" extra.
     */
    private void gotoFoldGalleryActivity(Fold fold) {
        Intent intent = new Intent(getActivity(), CloudAlbumGalleryActivity.class);
        intent.putExtra("fold", fold);
        startActivityForResult(intent, REQUEST_CODE_PROJECT_GROUP);
    }

}
