/*
 * Shows the pictures of one folder or one team from the server, either as a paged two-column
 * staggered grid inside a pull-to-refresh layout or as map points drawn by a local web page in a
 * bridge web view. Creating the view reads the gallery kind and its folder or team from the
 * arguments. Activity creation wires the views, loads the web page and requests grid page 0; the
 * page's bridgeReady call later triggers one large request that fills mapPointList for the map.
 * The grid list and the map point list are kept apart, and tapping an image in either view opens a
 * full-screen pager built from mapPointList. A long press starts selection in the adapter, after
 * which the bottom bar copies, moves or deletes the selected files, while per-item actions do the
 * same for one file after a team permission check.
 */
package com.zalvolio.gongpaipai.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.google.gson.Gson;
import com.zalvolio.gongpaipai.BaseFragment;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.activity.ImagePagerNetActivity;
import com.zalvolio.gongpaipai.adapter.NetGalleryAdapter;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.fold.Fold;
import com.zalvolio.gongpaipai.model.gallery.GalleryData;
import com.zalvolio.gongpaipai.model.gallery.GalleryItem;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.util.LogUtil;
import com.zalvolio.gongpaipai.widget.StaggeredDividerItemDecoration;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * modeIndex 0 means the map is shown and 1 means the grid is shown; whenever the map is shown, the
 * host is told through the listener to lock its own scrolling.
 */
public class NetGalleryFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Values of the "type" argument: team binds projectGroup and fold binds fold, and each clears
     * the other, so at most one of the two is non-null.
     */
    private static final String GALLERY_TYPE_TEAM = "team";
    private static final String GALLERY_TYPE_FOLD = "fold";

    /**
     * Set from outside through setNoScroollListener and may stay null, so every use is guarded by
     * a null check.
     */
    private NetGalleryFragmentListener netGalleryFragmentListener;
    private ImageView text_grid_icon;
    private ImageView text_map_icon;
    private TextView text_grid, text_map;

    /**
     * Bottom action bar holding the delete, cancel, copy and move buttons; it is shown on a long
     * press and hidden again after a batch delete or move, or on cancel.
     */
    private LinearLayout layout;
    private TextView deleteTextView, cancelTextView, copyTextView, moveTextView, emptyTextView;
    private View contentView;
    private RecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;
    private NetGalleryAdapter projectGroupPicAdapter;
    //分页图片列表集合
    private List<GalleryItem> projectGroupPicList = new ArrayList<GalleryItem>();
    /**
     * Every file of the gallery, from the single large request in getMapPoints. It feeds the map
     * markers and the pager's URL list, whatever number of grid pages has been loaded.
     */
    List<GalleryItem> mapPointList = new ArrayList<>();
    private ProjectGroup projectGroup;
    /**
     * Zero-based page number sent with the next grid request; load-more raises it before the
     * request and lowers it again if the request fails.
     */
    private int pageIndex = 0;
    /**
     * Starts at 0 (map), matching initWebView, which locks the host scroll as its first step.
     */
    public int modeIndex = 0;
    private Fold fold;
    /**
     * Stays team when the arguments carry no "type", in which case neither fold nor projectGroup
     * is set and both loaders stop with the select_gallery toast.
     */
    private String galleryType = GALLERY_TYPE_TEAM;
    /**
     * JSON of every map point as last sent to the page by getMapPoints.
     */
    String allPointsJsonData = "";
    /**
     * The folder/team picker dialog shown most recently; the click handlers inside it dismiss it
     * through this field.
     */
    Dialog dialog = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        contentView = inflater.inflate(R.layout.fragment_gallery_net, null);

        // Clearing the list and dropping the adapter makes a re-created view start empty, so
        // initListView builds a new adapter and binds it to the new RecyclerView.
        projectGroupPicList.clear();
        projectGroupPicAdapter = null;
        // getArguments() must be non-null here. The same "item" key carries a Fold for fold
        // galleries and a ProjectGroup for team galleries.
        if (getArguments().getString("type") != null) {
            galleryType = getArguments().getString("type");
            if (galleryType.equals(GALLERY_TYPE_FOLD)) {
                fold = getArguments().getSerializable("item") == null ? null : (Fold) getArguments().getSerializable("item");
                projectGroup = null;
            }

            if (galleryType.equals(GALLERY_TYPE_TEAM)) {
                projectGroup = getArguments().getSerializable("item") == null ? null : (ProjectGroup) getArguments().getSerializable("item");
                fold = null;
            }
        }
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cleared again because onCreateView and this method are separate lifecycle steps; the
        // first page request below must start from an empty list.
        projectGroupPicList.clear();
        emptyTextView = (TextView) contentView.findViewById(R.id.gallery_pic_empty_txt);
        text_grid = (TextView) contentView.findViewById(R.id.text_grid);
        text_map = (TextView) contentView.findViewById(R.id.text_map);
        text_grid_icon = (ImageView) contentView.findViewById(R.id.text_grid_icon);
        text_map_icon = (ImageView) contentView.findViewById(R.id.text_map_icon);

        layout = (LinearLayout) contentView.findViewById(R.id.layout);
        deleteTextView = (TextView) contentView.findViewById(R.id.gallery_delete_txt);
        deleteTextView.setOnClickListener(this);
        cancelTextView = (TextView) contentView.findViewById(R.id.gallery_cancel_txt);
        cancelTextView.setOnClickListener(this);
        copyTextView = (TextView) contentView.findViewById(R.id.gallery_copy_txt);
        copyTextView.setOnClickListener(this);
        moveTextView = (TextView) contentView.findViewById(R.id.gallery_move_txt);
        moveTextView.setOnClickListener(this);

        text_grid.setOnClickListener(this);
        text_map.setOnClickListener(this);
        text_grid_icon.setOnClickListener(this);
        text_map_icon.setOnClickListener(this);

        refreshLayout = (SmartRefreshLayout) contentView.findViewById(R.id.gallery_pic_refreshLayout);
        // Refresh restarts paging at page 0 and empties the list before the request, so the page 0
        // result rebuilds the grid; load-more asks for the following page.
        refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // The adapter is told right away that its list is empty, so it does not show stale
                // rows while the new request is in flight.
                projectGroupPicList.clear();
                if (projectGroupPicAdapter != null) {
                    projectGroupPicAdapter.notifyDataSetChanged();
                }
                pageIndex = 0;
                getGalleryFiles(true);

            }

            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                pageIndex += 1;
                getGalleryFiles(false);
            }
        });

        recyclerView = (RecyclerView) contentView.findViewById(R.id.gallery_pic_recyclerView);

        recyclerView.setHasFixedSize(true);

        // Two vertical columns. Gap strategy 0 stops the manager from moving items to fill gaps by
        // itself; the scroll listener below triggers the re-layout instead.
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(0);
        //设置布局管理器
        recyclerView.setLayoutManager(layoutManager);
        // Spacing of 12 between items, laid out for the same two spans as the layout manager.
        recyclerView.addItemDecoration(new StaggeredDividerItemDecoration(getActivity(), 12.0F, 2));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // One slot per span, filled with the first completely visible position in each
                // column.
                int[] firstPositions = new int[2];

                layoutManager.findFirstCompletelyVisibleItemPositions(firstPositions);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) { //当滑动停止且第一个条目为第二组首个条目时

                    // When scrolling stops with item 1 as the first fully visible item of either
                    // column, the grid is near its top, and span assignments are rebuilt to close
                    // gaps left by staggered heights.
                    if (firstPositions[0] == 1 || firstPositions[1] == 1) {

                        layoutManager.invalidateSpanAssignments();
                    }
                }
            }
        });


        // The web page and the first grid page load independently; the map data request waits for
        // the page's bridgeReady call.
        initWebView();
        getGalleryFiles(true);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Map mode is the starting mode, so the host's scrolling is locked first, but only if the
     * listener was registered before the activity was created.
     */
    private void initWebView() {
        if (netGalleryFragmentListener != null) {
            netGalleryFragmentListener.setNoScroll(true);
        }
        webView = (BridgeWebView) contentView.findViewById(R.id.web_view);
        webView.setDefaultHandler(new DefaultHandler());
        webView.loadUrl("file:///android_asset/dist/index.html");
        // Map data is sent only in answer to the page's bridgeReady call, which hands getMapPoints
        // the callback it must answer once loading ends.
        webView.registerHandler("bridgeReady", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                showLoadingDialog();
                getMapPoints(function);
            }
        });

        webView.registerHandler("showFile", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {

                // The page sends the tapped point as GalleryItem JSON; only its id is used, to
                // find the point in mapPointList.
                GalleryItem item = new Gson().fromJson(data, GalleryItem.class);

                // Pager title: the team name for team galleries, otherwise the folder name.
                String team_name = projectGroup != null ? projectGroup.getTeamName() : fold.getFoldName();

                // pos is the index in mapPointList whose id matches the tapped item, and stays 0
                // when none matches. For ids [7, 9, 12] and a tap on 9, pos is 1 and the URL array
                // keeps that same order.
                int pos = 0;
                String[] net_image_url_list = new String[mapPointList.size()];

                for (int i = 0; i < mapPointList.size(); i++) {
                    if(mapPointList.get(i).getId() == item.getId()) {
                        pos = i;
                    }

                    net_image_url_list[i] = mapPointList.get(i).getFileUrl();
                }

                // Unlike a grid tap, this launch also passes the title and the bound folder or
                // team.
                Intent intent = new Intent(getActivity(), ImagePagerNetActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("project_group_name", team_name);
                bundle.putSerializable("projectGroup", projectGroup);
                bundle.putSerializable("fold", fold);
                bundle.putStringArray("net_image_url_list", net_image_url_list);
                bundle.putInt("net_image_position", pos);
                intent.putExtras(bundle);
                startActivity(intent);
            }

        });
    }

    // 请求网络图片
    private void getGalleryFiles(final boolean isRefresh) {

        // With no folder or team bound, the pending refresh or load-more animation is still
        // finished so the layout does not keep spinning, and no request is sent.
        if (fold == null && projectGroup == null) {
            if (isRefresh) {
                refreshLayout.finishRefresh(true);
            } else {
                refreshLayout.finishLoadMore(true);
            }
            showToast(R.string.select_gallery);
            return;
        }

        // Pages hold 20 files each. Only one of userFoldId and teamId carries an id; the other is
        // sent as an empty string.
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", String.valueOf(pageIndex));
        params.put("size", String.valueOf(20));
        params.put("userFoldId", fold == null ? "" : String.valueOf(fold.getId()));
        params.put("teamId", projectGroup == null ? "" : String.valueOf(projectGroup.getId()));

        HttpClient.getInstance(getActivity()).get("https://gallery.example/client/userFile/pageFile", app.getUserToken(), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String result) {

                // The animation matching this call is finished before the body is parsed, so it
                // ends even when the response is unusable.
                if (isRefresh) {
                    refreshLayout.finishRefresh(true);
                } else {
                    refreshLayout.finishLoadMore(true);
                }

                GalleryData jsonData = GsonUtil.parserJsonToBean(result, GalleryData.class);
                // A body that does not parse, or has no content list, leaves the grid unchanged
                // and only shows a toast.
                if (jsonData == null || jsonData.getContent() == null) {
                    showToast(R.string.no_data);
                    return;
                }

                // A page index at or past the last page is clamped. With totalPages 3, a load-more
                // asking for page 3 sets pageIndex to 3, appends nothing and shows no_more. When a
                // refresh returns totalPages 0 with an empty list, initListView shows the empty
                // text.
                if (pageIndex >= jsonData.getTotalPages()) {
                    pageIndex = jsonData.getTotalPages();
                    if (projectGroupPicList.size() == 0) {
                        initListView();
                        return;
                    }
                    showToast(R.string.no_more);

                } else {
                    //分页图片加载
                    projectGroupPicList.addAll(jsonData.getContent());
                    //显示数据
                    if (pageIndex == 0) {
                        initListView();
                    } else {
                        projectGroupPicAdapter.notifyDataSetChanged();
                    }

                }
            }

            @Override
            public void onHttpFailure(HttpError error) {

                // A failed load-more lowers pageIndex again so the next attempt asks for the same
                // page; a failed refresh leaves it at 0.
                if (isRefresh) {
                    refreshLayout.finishRefresh(false);
                } else {
                    refreshLayout.finishLoadMore(false);
                    pageIndex--;
                }

                showHttpFailureView(error);
            }
        });
    }

    /**
     * An empty list shows the empty text and hides the refresh layout, so pull-to-refresh is
     * unavailable until the view mode is switched to the grid.
     */
    private void initListView() {
        if (projectGroupPicList == null || projectGroupPicList.size() == 0) {
            emptyTextView.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
            return;
        }

        emptyTextView.setVisibility(View.GONE);

        // The refresh layout is made visible only in grid mode; in map mode it stays hidden behind
        // the web view.
        if (modeIndex == 1) {
            refreshLayout.setVisibility(View.VISIBLE);
        }
        // One adapter per view, created over projectGroupPicList itself; later calls pass the same
        // list to refresh.
        if (projectGroupPicAdapter == null) {
            projectGroupPicAdapter = new NetGalleryAdapter(getActivity(), projectGroupPicList);
            recyclerView.setAdapter(projectGroupPicAdapter);
        } else {
            projectGroupPicAdapter.refresh(projectGroupPicList);
        }


        // The listeners are set again on every call that gets past the empty check.
        projectGroupPicAdapter.setOnItemClickListener(new NetGalleryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // The grid position is turned into an index in mapPointList by matching ids,
                // because the pager is built from all map points. For grid item id 12 with map ids
                // [7, 9, 12], current_index is 2; with no match it stays 0.
                int current_index = 0;
                String[] net_image_url_list = new String[mapPointList.size()];
                for (int i = 0; i < mapPointList.size(); i++) {
                    if(mapPointList.get(i).getId() == projectGroupPicList.get(pos).getId()) {
                        current_index = i;
                    }
                    net_image_url_list[i] = mapPointList.get(i).getFileUrl();
                }

                Intent intent = new Intent(getActivity(), ImagePagerNetActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArray("net_image_url_list", net_image_url_list);
                bundle.putInt("net_image_position", current_index);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // After the adapter handles the long press, the action bar appears. Copy, move and delete
        // are shown only while the selection is non-empty, and cancel is always shown.
        projectGroupPicAdapter.setOnItemLongClickListener(new NetGalleryAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int pos) {
                projectGroupPicAdapter.onLongClick(pos);
                layout.setVisibility(View.VISIBLE);
                if (projectGroupPicAdapter.getSelectFileList().size() > 0) {
                    copyTextView.setVisibility(View.VISIBLE);
                    moveTextView.setVisibility(View.VISIBLE);
                    deleteTextView.setVisibility(View.VISIBLE);
                } else {
                    copyTextView.setVisibility(View.GONE);
                    moveTextView.setVisibility(View.GONE);
                    deleteTextView.setVisibility(View.GONE);
                }
            }


            // Copy (type 0) of one file. Fold galleries always allow it; team galleries allow it
            // only to the team's creator or the file's own uploader.
            @Override
            public void onItemCopyClick(int pos) {
                GalleryItem _p = projectGroupPicList.get(pos);
                if (GALLERY_TYPE_FOLD.equals(galleryType)) {
                    showOtherFoldAndGroup(_p, pos, 0);
                } else {
                    // Denied only when the current user id differs from both the team creator id
                    // and the file's user id.
                    if (app.getUser_2().getId() != projectGroup.getCreatorId() && _p.getUserId() != app.getUser_2().getId()) {
                        showToast(R.string.no_permission);
                    } else {
                        showOtherFoldAndGroup(_p, pos, 0);
                    }
                }
            }

            // Move (type 1) of one file, with the same permission rule as copy.
            @Override
            public void onItemMoveClick(int pos) {
                GalleryItem _p = projectGroupPicList.get(pos);
                if (GALLERY_TYPE_FOLD.equals(galleryType)) {
                    showOtherFoldAndGroup(_p, pos, 1);
                } else {
                    if (app.getUser_2().getId() != projectGroup.getCreatorId() && _p.getUserId() != app.getUser_2().getId()) {
                        showToast(R.string.no_permission);
                    } else {
                        showOtherFoldAndGroup(_p, pos, 1);
                    }
                }
            }

            // Single-file delete, with the same permission rule as copy and move.
            @Override
            public void onItemDeleteClick(int pos) {
                GalleryItem _p = projectGroupPicList.get(pos);
                if (GALLERY_TYPE_FOLD.equals(galleryType)) {
                    deleteFile(_p, pos);
                } else {
                    if (app.getUser_2().getId() != projectGroup.getCreatorId() && _p.getUserId() != app.getUser_2().getId()) {
                        showToast(R.string.no_permission);
                    } else {
                        deleteFile(_p, pos);
                    }
                }
            }

            // Tells the adapter whether the item may join the selection; a refusal also shows the
            // no_permission toast.
            @Override
            public boolean onItemCanSelectClick(int pos) {
                GalleryItem _p = projectGroupPicList.get(pos);
                if (GALLERY_TYPE_FOLD.equals(galleryType)) {
                    return true;
                } else {
                    if (app.getUser_2().getId() != projectGroup.getCreatorId() && _p.getUserId() != app.getUser_2().getId()) {
                        showToast(R.string.no_permission);
                        return false;
                    } else {
                        return true;
                    }
                }
            }

            // Keeps the bar's copy, move and delete buttons in step with the selection count after
            // each toggle.
            @Override
            public void onItemSelectClick(int pos) {
                if (projectGroupPicAdapter.getSelectFileList().size() > 0) {
                    copyTextView.setVisibility(View.VISIBLE);
                    moveTextView.setVisibility(View.VISIBLE);
                    deleteTextView.setVisibility(View.VISIBLE);
                } else {
                    copyTextView.setVisibility(View.GONE);
                    moveTextView.setVisibility(View.GONE);
                    deleteTextView.setVisibility(View.GONE);
                }
            }
        });

        // Switches to the map centred on this item's coordinates, resends all points, and zooms to
        // 17.
        projectGroupPicAdapter.setOnItemLocationListener(new NetGalleryAdapter.OnItemLocationListener() {
            @Override
            public void onItemLocation(int pos) {
                Map<String, Object> map = new HashMap<>();
                map.put("lng", projectGroupPicList.get(pos).getLng());
                map.put("lat", projectGroupPicList.get(pos).getLat());
                String gson = new Gson().toJson(map);

                //设置中心点
                setMapCenter(gson);
                //设置所有点
                String json = new Gson().toJson(mapPointList);
                setMapData(json);
                //设置放大倍数
                setMapZoom("17");
                // modeIndex and the tabs are set directly instead of through setViwMode, which
                // would re-centre on the first point and zoom out to 10.
                modeIndex = 0;

                if (netGalleryFragmentListener != null) {
                    netGalleryFragmentListener.setNoScroll(true);
                }

                refreshLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                setTabActive(modeIndex);
            }
        });
    }


    /**
     * Mode 0 highlights the map tab and locks host scrolling; any other value highlights the grid
     * tab and unlocks it.
     */
    private void setTabActive(int mode) {
        if (mode == 0) {
            text_map.setTextColor(getResources().getColor(R.color.active_text));
            text_grid.setTextColor(getResources().getColor(R.color.text));

            text_grid_icon.setImageResource(R.mipmap.ic_grid_off);
            text_map_icon.setImageResource(R.mipmap.ic_location_on);
            if (netGalleryFragmentListener != null) {
                netGalleryFragmentListener.setNoScroll(true);
            }
        } else {
            text_map.setTextColor(getResources().getColor(R.color.text));
            text_grid.setTextColor(getResources().getColor(R.color.active_text));
            text_grid_icon.setImageResource(R.mipmap.ic_grid_on);
            text_map_icon.setImageResource(R.mipmap.ic_location_off);
            if (netGalleryFragmentListener != null) {
                netGalleryFragmentListener.setNoScroll(false);
            }
        }
    }

    /**
     * Public so the host can switch modes. The tabs are updated before modeIndex changes, and the
     * map branch resets the centre and zoom each time.
     */
    public void setViwMode(int mode) {
        //当前显示模式
        setTabActive(mode);
        modeIndex = mode;

        // The map centres on the first point and all points are resent. With no points, it centres
        // on the app's last known location without sending point data. Zoom 10 gives a wider view
        // than the 17 used for a single located item.
        if (mode == 0) {
            refreshLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);

            Map<String, Object> map = new HashMap<>();
            if (mapPointList.size() > 0) {
                map.put("lng", mapPointList.get(0).getLng());
                map.put("lat", mapPointList.get(0).getLat());
                //设置所有点
                String json = new Gson().toJson(mapPointList);
                setMapData(json);
            } else {
                map.put("lng", app.getAMapLocation().getLongitude());
                map.put("lat", app.getAMapLocation().getLatitude());
            }

            String gson = new Gson().toJson(map);
            setMapCenter(gson);
            setMapZoom("10");

        } else {
            // The grid shows again with whatever pages are already loaded; nothing is requested.
            webView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends {"lng","lat"} JSON to the page's setMapCenter handler; the page's reply is ignored.
     */
    private void setMapCenter(String gson) {
        webView.callHandler("setMapCenter", gson, new CallBackFunction() {
            @Override
            public void onCallBack(String data) {

            }
        });

    }

    /**
     * Sends a JSON array of GalleryItem to the page's setMapData handler; the reply is ignored.
     */
    private void setMapData(String json) {
        webView.callHandler("setMapData", json, new CallBackFunction() {
            @Override
            public void onCallBack(String data) {

            }
        });

    }

    /**
     * The zoom level goes over the bridge as a string, for example "17" or "10"; the reply is
     * ignored.
     */
    private void setMapZoom(String zoom) {
        webView.callHandler("setMapZoom", zoom, new CallBackFunction() {
            @Override
            public void onCallBack(String data) {

            }
        });

    }


    /**
     * Options come from R.array.opt_array by index: 0 copy, 1 move, 2 delete. Delete here sends
     * the request without a loading dialog.
     */
    private void showViewDelDialog(final GalleryItem _p, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(R.array.opt_array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        //复制
                        showOtherFoldAndGroup(_p, position, 0);
                        break;
                    case 1:
                        //移动
                        showOtherFoldAndGroup(_p, position, 1);
                        break;
                    case 2:
                        //删除
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("userFileIds", String.valueOf(_p.getId()));
                        HttpClient.getInstance(getActivity()).post("https://gallery.example/client/userflod/deleteFile", app.getUserToken(), params, new HttpCallBack() {
                            @Override
                            public void onHttpSuccess(String result) {
                                // Removes by the position captured when the dialog opened, so the
                                // list must not have shifted in between.
                                projectGroupPicList.remove(position);
                                projectGroupPicAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onHttpFailure(HttpError error) {
                                showHttpFailureView(error);
                            }
                        });
                        break;
                }
            }
        });
        builder.create().show();
    }


    /**
     * Deletes one file by id under a loading dialog. On success the row at the captured position
     * is removed, so the list must not change while the request runs.
     */
    void deleteFile(GalleryItem _p, final int position) {
        showLoadingDialog();
        Map<String, String> params = new HashMap<String, String>();
        params.put("userFileIds", String.valueOf(_p.getId()));
        HttpClient.getInstance(getActivity()).post("https://gallery.example/client/userflod/deleteFile", app.getUserToken(), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String result) {
                dismissLoadingDialog();
                projectGroupPicList.remove(position);
                projectGroupPicAdapter.notifyDataSetChanged();
                showToast("删除成功");
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    /**
     * Deletes every selected file in one request. The delete button is visible only while the
     * selection is non-empty.
     */
    void deleteFileList() {
        showLoadingDialog();
        Map<String, String> params = new HashMap<String, String>();
        StringBuffer stringBuffer = new StringBuffer();
        for (GalleryItem g : projectGroupPicAdapter.getSelectFileList()) {
            stringBuffer.append(String.valueOf(g.getId()) + ",");
        }
        // Ids are joined with commas and the trailing comma is cut off: ids 5, 8 and 13 become
        // "5,8,13".
        params.put("userFileIds", stringBuffer.substring(0, stringBuffer.length() - 1));
        HttpClient.getInstance(getActivity()).post("https://gallery.example/client/userflod/deleteFile", app.getUserToken(), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String result) {
                dismissLoadingDialog();
                // Rows are removed by GalleryItem equality, then the adapter goes back to normal
                // mode and the bar is hidden.
                projectGroupPicList.removeAll(projectGroupPicAdapter.getSelectFileList());
                projectGroupPicAdapter.setMode(NetGalleryAdapter.MODE_NORMAL);
                layout.setVisibility(View.GONE);
                showToast("删除成功");
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    /**
     * Picker for copying (type 0) or moving (type 1) a single file. It lists the user's folders
     * and teams, leaving out the gallery now shown, and a tap sends fileId plus foldId or teamId.
     */
    public void showOtherFoldAndGroup(final GalleryItem galleryItem, final int position, final int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.dialog_group_folders, null);
        builder.setView(view);
        GridLayout owner_folders = (GridLayout) view.findViewById(R.id.owner_folders);
        GridLayout project_folders = (GridLayout) view.findViewById(R.id.project_folders);

        // A null folder or team list leaves that grid section of the dialog empty.
        if (app.getUser_2().getFolds() != null) {
            for (final Fold item : app.getUser_2().getFolds()) {
                // The folder being viewed is skipped because it cannot be its own target.
                if (fold != null && item.getId() == fold.getId()) {
                    continue;
                }
                View fView = LayoutInflater.from(getActivity()).inflate(R.layout.grid_folder_item, null);
                final ImageView item_img = (ImageView) fView.findViewById(R.id.item_img);
                final TextView item_title = (TextView) fView.findViewById(R.id.item_title);
                item_img.setImageResource(R.mipmap.fold);
                item_title.setText(item.getFoldName());
                item_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog field is assigned at the end of this method, before any tap
                        // can arrive, so it refers to this dialog.
                        dialog.dismiss();
                        showLoadingDialog();
                        Map<String, String> params = new HashMap<>();
                        params.put("fileId", String.valueOf(galleryItem.getId()));
                        params.put("foldId", String.valueOf(item.getId()));
                        // type 0 posts to copyFile and any other value posts to moveFile; the same
                        // rule holds in every picker handler below.
                        HttpClient.getInstance(getActivity()).post("https://gallery.example/client" + (type == 0 ? "/userFile/copyFile" : "/userFile/moveFile"), app.getUserToken(), params, new HttpCallBack() {
                            @Override
                            public void onHttpSuccess(String result) {
                                dismissLoadingDialog();
                                if (type == 0) {
                                    showToast("复制文件成功");
                                } else {
                                    // A move takes the file out of this gallery, so its grid row
                                    // is removed; a copy leaves the grid unchanged.
                                    projectGroupPicList.remove(position);
                                    projectGroupPicAdapter.notifyDataSetChanged();
                                    showToast("移动文件成功");
                                }
                            }

                            @Override
                            public void onHttpFailure(HttpError error) {
                                dismissLoadingDialog();
                                showHttpFailureView(error);
                            }
                        });

                    }
                });
                owner_folders.addView(fView);
            }
        }

        if (app.getUser_2().getTeamVOList() != null) {
            for (final ProjectGroup item : app.getUser_2().getTeamVOList()) {

                // The team being viewed is skipped for the same reason as the folder above.
                if (projectGroup != null && item.getId() == projectGroup.getId()) {
                    continue;
                }
                View fView = LayoutInflater.from(getActivity()).inflate(R.layout.grid_folder_item, null);
                final ImageView item_img = (ImageView) fView.findViewById(R.id.item_img);
                final TextView item_title = (TextView) fView.findViewById(R.id.item_title);
                item_img.setImageResource(R.mipmap.ic_project_group);
                item_title.setText(item.getTeamName());
                item_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        showLoadingDialog();
                        Map<String, String> params = new HashMap<>();
                        params.put("fileId", String.valueOf(galleryItem.getId()));
                        params.put("teamId", String.valueOf(item.getId()));
                        HttpClient.getInstance(getActivity()).post("https://gallery.example/client" + (type == 0 ? "/userFile/copyFile" : "/userFile/moveFile"), app.getUserToken(), params, new HttpCallBack() {
                            @Override
                            public void onHttpSuccess(String result) {
                                dismissLoadingDialog();
                                if (type == 0) {
                                    showToast("复制文件成功");
                                } else {
                                    projectGroupPicList.remove(position);
                                    projectGroupPicAdapter.notifyDataSetChanged();
                                    showToast("移动文件成功");
                                }
                            }

                            @Override
                            public void onHttpFailure(HttpError error) {
                                dismissLoadingDialog();
                                showHttpFailureView(error);
                            }
                        });

                    }
                });
                project_folders.addView(fView);
            }
        }
        // Kept in the field so the tile click handlers can dismiss it.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Batch version of the picker: the file ids come from the adapter's current selection instead
     * of a single item. It is reached from the bar's copy and move buttons.
     */
    public void showOtherFoldAndGroup(final int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.dialog_group_folders, null);
        builder.setView(view);
        GridLayout owner_folders = (GridLayout) view.findViewById(R.id.owner_folders);
        GridLayout project_folders = (GridLayout) view.findViewById(R.id.project_folders);

        if (app.getUser_2().getFolds() != null) {
            for (final Fold item : app.getUser_2().getFolds()) {
                if (fold != null && item.getId() == fold.getId()) {
                    continue;
                }
                View fView = LayoutInflater.from(getActivity()).inflate(R.layout.grid_folder_item, null);
                final ImageView item_img = (ImageView) fView.findViewById(R.id.item_img);
                final TextView item_title = (TextView) fView.findViewById(R.id.item_title);
                item_img.setImageResource(R.mipmap.fold);
                item_title.setText(item.getFoldName());
                item_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        showLoadingDialog();
                        Map<String, String> params = new HashMap<>();
                        StringBuffer stringBuffer = new StringBuffer();
                        for (GalleryItem g : projectGroupPicAdapter.getSelectFileList()) {
                            stringBuffer.append(String.valueOf(g.getId()) + ",");
                        }
                        // Ids are joined like in deleteFileList, with the trailing comma removed,
                        // for example "5,8,13" as fileId.
                        params.put("fileId", stringBuffer.substring(0, stringBuffer.length() - 1));
                        params.put("foldId", String.valueOf(item.getId()));
                        HttpClient.getInstance(getActivity()).post("https://gallery.example/client" + (type == 0 ? "/userFile/copyFile" : "/userFile/moveFile"), app.getUserToken(), params, new HttpCallBack() {
                            @Override
                            public void onHttpSuccess(String result) {
                                dismissLoadingDialog();
                                if (type == 0) {
                                    showToast("复制文件成功");
                                } else {
                                    // A successful move removes every selected row, leaves
                                    // selection mode and hides the bar; a copy keeps the
                                    // selection.
                                    projectGroupPicList.removeAll(projectGroupPicAdapter.getSelectFileList());
                                    projectGroupPicAdapter.setMode(NetGalleryAdapter.MODE_NORMAL);
                                    layout.setVisibility(View.GONE);
                                    showToast("移动文件成功");
                                }
                            }

                            @Override
                            public void onHttpFailure(HttpError error) {
                                dismissLoadingDialog();
                                showHttpFailureView(error);
                            }
                        });

                    }
                });
                owner_folders.addView(fView);
            }
        }

        if (app.getUser_2().getTeamVOList() != null) {
            for (final ProjectGroup item : app.getUser_2().getTeamVOList()) {

                if (projectGroup != null && item.getId() == projectGroup.getId()) {
                    continue;
                }
                View fView = LayoutInflater.from(getActivity()).inflate(R.layout.grid_folder_item, null);
                final ImageView item_img = (ImageView) fView.findViewById(R.id.item_img);
                final TextView item_title = (TextView) fView.findViewById(R.id.item_title);
                item_img.setImageResource(R.mipmap.ic_project_group);
                item_title.setText(item.getTeamName());
                item_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        showLoadingDialog();
                        Map<String, String> params = new HashMap<>();
                        StringBuffer stringBuffer = new StringBuffer();
                        for (GalleryItem g : projectGroupPicAdapter.getSelectFileList()) {
                            stringBuffer.append(String.valueOf(g.getId()) + ",");
                        }
                        params.put("fileId", stringBuffer.substring(0, stringBuffer.length() - 1));
                        params.put("teamId", String.valueOf(item.getId()));
                        HttpClient.getInstance(getActivity()).post("https://gallery.example/client" + (type == 0 ? "/userFile/copyFile" : "/userFile/moveFile"), app.getUserToken(), params, new HttpCallBack() {
                            @Override
                            public void onHttpSuccess(String result) {
                                dismissLoadingDialog();
                                if (type == 0) {
                                    showToast("复制文件成功");
                                } else {
                                    projectGroupPicList.removeAll(projectGroupPicAdapter.getSelectFileList());
                                    projectGroupPicAdapter.setMode(NetGalleryAdapter.MODE_NORMAL);
                                    layout.setVisibility(View.GONE);
                                    showToast("移动文件成功");
                                }
                            }

                            @Override
                            public void onHttpFailure(HttpError error) {
                                dismissLoadingDialog();
                                showHttpFailureView(error);
                            }
                        });

                    }
                });
                project_folders.addView(fView);
            }
        }
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Clicks from the action bar buttons and both mode tabs come here; each tab's label and icon
     * share a handler.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gallery_delete_txt:
                deleteFileList();
                break;
            case R.id.gallery_copy_txt:
                LogUtil.d("----", "" + projectGroupPicAdapter.getSelectFileList().size());
                showOtherFoldAndGroup(0);
                break;
            case R.id.gallery_move_txt:
                showOtherFoldAndGroup(1);
                break;
            case R.id.gallery_cancel_txt:
                // Cancel changes the adapter mode and hides the bar without sending any request.
                projectGroupPicAdapter.setMode(1);
                layout.setVisibility(View.GONE);
                break;
            case R.id.text_grid:
            case R.id.text_grid_icon:
                setViwMode(1);
                break;
            case R.id.text_map:
            case R.id.text_map_icon:
                setViwMode(0);
                break;
        }
    }

    /**
     * Assigned in initWebView; setViwMode and the location handler use it, so they may run only
     * after activity creation.
     */
    BridgeWebView webView;


    /**
     * Fetches page 0 with a size of 100000 to get every file in one response, then replaces
     * mapPointList and updates the map. Every path, including a missing gallery and a failed
     * request, answers the page's callback with "ok" and ends the loading dialog that the
     * bridgeReady handler opened.
     */
    private void getMapPoints(final CallBackFunction callBackFunction) {

        if (fold == null && projectGroup == null) {
            dismissLoadingDialog();
            showToast(R.string.select_gallery);
            callBackFunction.onCallBack("ok");
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("page", "0");
        params.put("size", "100000");
        params.put("userFoldId", fold == null ? "" : String.valueOf(fold.getId()));
        params.put("teamId", projectGroup == null ? "" : String.valueOf(projectGroup.getId()));

        //根据相册id获取图片文件列表
        HttpClient.getInstance(getActivity()).get("https://gallery.example/client/userFile/pageFile", app.getUserToken(), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String result) {
                dismissLoadingDialog();
                GalleryData galleryData = GsonUtil.parserJsonToBean(result, GalleryData.class);

                if (galleryData == null || galleryData.getContent() == null) {
                    showToast(R.string.no_data);
                    callBackFunction.onCallBack("ok");
                    return;
                }

                // The list is replaced, not merged, so the map and pager always reflect the latest
                // full fetch.
                mapPointList = galleryData.getContent();
                Map<String, Object> map = new HashMap<>();
                // The map centres on the first point, or on the app's last known location when
                // there are none; point data is sent only when the list is non-empty, and the zoom
                // is left unchanged.
                if (mapPointList.size() > 0) {
                    map.put("lng", mapPointList.get(0).getLng());
                    map.put("lat", mapPointList.get(0).getLat());
                    allPointsJsonData = new Gson().toJson(mapPointList);
                    setMapData(allPointsJsonData);
                } else {
                    map.put("lng", app.getAMapLocation().getLongitude());
                    map.put("lat", app.getAMapLocation().getLatitude());
                }

                String gson = new Gson().toJson(map);
                setMapCenter(gson);

                callBackFunction.onCallBack("ok");
            }

            @Override
            public void onHttpFailure(HttpError error) {
                callBackFunction.onCallBack("ok");
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    /**
     * Should be called before activity creation, or the initial scroll lock in initWebView is
     * skipped until the next tab change.
     */
    public void setNoScroollListener(NetGalleryFragmentListener netGalleryFragmentListener) {

        this.netGalleryFragmentListener = netGalleryFragmentListener;

    }

    /**
     * setNoScroll(true) is sent whenever the map becomes visible and false when the grid does.
     */
    public interface NetGalleryFragmentListener {
        void setGalleryName(String name);

        void setNoScroll(boolean isNoScroll);
    }
}
