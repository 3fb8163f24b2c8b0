/*
 * Shows the photos of one gallery, either a personal folder or a project team, in two switchable
 * views: a map with clustered markers and a two-column paged list. The arguments pick the gallery.
 * getMapPoints fetches every file in one request, feeding both the cluster overlay and the URL
 * array passed to the image pager, while getGalleryFiles fetches 20-item pages into
 * projectGroupPicList, which the list adapter shares. List items can be opened, located on the
 * map, or selected for copy, move or delete; team galleries allow these only for the team creator
 * or the uploader. Each successful removal from this gallery reloads the map points so markers
 * match the list.
 */
package com.zalvolio.gongpaipai.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MyLocationStyle;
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
import com.zalvolio.gongpaipai.util.ViewUtil;
import com.zalvolio.gongpaipai.widget.Cluster.Cluster;
import com.zalvolio.gongpaipai.widget.Cluster.ClusterClickListener;
import com.zalvolio.gongpaipai.widget.Cluster.ClusterOverlay;
import com.zalvolio.gongpaipai.widget.StaggeredDividerItemDecoration;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图片 地图
 */
public class MapNetGalleryFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Expected values of the "type" argument; they decide whether "item" is read as a Fold or as a
     * ProjectGroup, and later which permission rule the list actions apply.
     */
    private static final String GALLERY_TYPE_FOLD = "fold";
    private static final String GALLERY_TYPE_TEAM = "team";
    /**
     * Action bar buttons shown while files are selected; copy, move and delete are hidden whenever
     * the selection is empty, while cancel is not toggled.
     */
    private TextView deleteTextView, copyTextView, moveTextView, cancelTextView;
    /**
     * Container of the selection action bar; it is shown on a long press and hidden again by
     * cancel or after a batch delete or move succeeds.
     */
    private LinearLayout layout;
    private View contentView;
    private SmartRefreshLayout refreshLayout;
    private TextureMapView mapView;
    private AMap aMap;//定义一个地图对象
    private MyLocationStyle myLocationStyle;
    private UiSettings mUiSettings;
    private RecyclerView recyclerView;
    private TextView emptyTextView;
    /**
     * Backing list for the paged list view; the adapter is built over this same list, so the list
     * is changed first and the adapter is then notified.
     */
    private List<GalleryItem> projectGroupPicList = new ArrayList<>();
    private NetGalleryAdapter projectGroupPicAdapter;
    private TextView text_grid, text_map;
    private ImageView text_grid_icon, text_map_icon;
    private RelativeLayout mapLayout;
    /**
     * Colours for the accuracy circle of the my-location dot: a mostly opaque blue for the border
     * and an almost transparent fill (alpha 10 out of 255).
     */
    private static final int STROKE_COLOR = Color.argb(180, 3, 145, 255);
    private static final int FILL_COLOR = Color.argb(10, 0, 0, 180);
    /**
     * At most one of fold and projectGroup is non-null once arguments are read; both being null
     * makes every fetch stop with a "select gallery" toast.
     */
    private Fold fold;
    private ProjectGroup projectGroup;
    public int modeIndex = 0;    //工作模式：0-地图，1-列表
    private int pageIndex = 0;   //列表模式请求的页码
    /**
     * Every file of the gallery, as returned by getMapPoints; it is replaced wholesale on each
     * reload and is the source of the URL arrays sent to the pager.
     */
    List<GalleryItem> mapPointList = new ArrayList<>();
    /**
     * Current marker clustering layer; only one exists at a time, because each reload destroys the
     * old overlay before building a new one.
     */
    private ClusterOverlay clusterOverlay;
    String allPointsJsonData = "";
    private ImageView mapType;
    /**
     * Defaults to team, so a missing "type" argument leaves the team permission rules in force
     * with no group loaded.
     */
    private String galleryType = GALLERY_TYPE_TEAM;
    /**
     * Cluster radius in dp; it is converted to pixels for the current screen density when the
     * overlay is built.
     */
    private int clusterRadius = 66;

    /**
     * 回调接口
     */
    public interface NetGalleryFragmentListener {

        /**
         * Host-side hook that takes a gallery name; it is declared here, and the host supplies the
         * implementation through setNoScroollListener.
         */
        void setGalleryName(String folderName);

        /**
         * Called with true whenever the map view is shown and with false when the list view is
         * shown, so the host can react to which view has the screen.
         */
        void setNoScroll(boolean scroll);
    }

    /**
     * 创建视图
     *
     * @param savedInstanceState
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout params are not resolved against
        // the container. getArguments() must be non-null here or the next lines throw.
        contentView = inflater.inflate(R.layout.fragment_gallery_net_map, null);
        // The adapter is dropped along with the list so initListView builds a fresh adapter for
        // the new RecyclerView instead of refreshing one bound to an old view.
        projectGroupPicList.clear();
        projectGroupPicAdapter = null;
        //获取传递的参数
        if (getArguments().getString("type") != null) {
            galleryType = getArguments().getString("type");
            // A fold gallery loads the Fold from "item" and clears projectGroup, so the request
            // parameters and permission checks only see the folder.
            if (galleryType.equals(GALLERY_TYPE_FOLD)) {
                fold = (Fold) getArguments().getSerializable("item");
                projectGroup = null;
            }
            // A team gallery loads the ProjectGroup from "item" and clears fold; any other type
            // value leaves both fields as they were.
            if (galleryType.equals(GALLERY_TYPE_TEAM)) {
                projectGroup = (ProjectGroup) getArguments().getSerializable("item");
                fold = null;
            }
        }
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //获取控件信息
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

        //下拉刷新
        refreshLayout = (SmartRefreshLayout) contentView.findViewById(R.id.gallery_pic_refreshLayout);
        // Pull-down starts over at page 0, while pull-up moves to the next page; the page index is
        // advanced before the request, and a failed load-more steps it back.
        refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // A refresh starts over at page 0; rows are replaced once the new page arrives.
                pageIndex = 0;
                getGalleryFiles(true);  //刷新
            }

            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // Incremented before the request, so getGalleryFiles reads the new page number; on
                // failure onHttpFailure decrements it and the same page is tried again next time.
                pageIndex++;  //加载页
                getGalleryFiles(false);
            }
        });
        //创建RecyclerView
        recyclerView = (RecyclerView) contentView.findViewById(R.id.gallery_pic_recyclerView);
        recyclerView.setHasFixedSize(true); //使RecyclerView保持固定的大小
        /***************************************瀑布流布局，设置RecyclerView支持2列**********************************************/
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL);
        /**
         * 解决RecyclerView中Item顶部出现空白的问题
         */
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new StaggeredDividerItemDecoration(getActivity(), 12, 2));
        // With GAP_HANDLING_NONE the staggered layout does not rebalance columns by itself, so
        // spans are reassigned here once scrolling stops.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // One slot per span; the array length matches the two columns requested from the
                // layout manager.
                int[] firstVisibleItems = new int[2];
                firstVisibleItems = layoutManager.findFirstCompletelyVisibleItemPositions(
                        firstVisibleItems);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // When the item at adapter position 1 is the first fully visible item in
                    // either column after scrolling stops, the span assignments are invalidated so
                    // both columns are laid out again from the top.
                    if (firstVisibleItems != null && (firstVisibleItems[0] == 1 || firstVisibleItems[1] == 1)) {
                        layoutManager.invalidateSpanAssignments();
                    }
                }
            }
        });

        // The map is set up before the first list fetch, so the map view has received onCreate
        // before any later lifecycle forwarding or camera moves.
        initMap(savedInstanceState);
        getGalleryFiles(true);
    }


    /**
     * Prepares the map view and the map-type toggle. The view starts in map mode, which is why the
     * host is told setNoScroll(true) here before anything is loaded.
     */
    void initMap(Bundle savedInstanceState) {

        if (netGalleryFragmentListener != null)
            netGalleryFragmentListener.setNoScroll(true);

        mapLayout = (RelativeLayout) contentView.findViewById(R.id.mapLayout);
        mapView = (TextureMapView) contentView.findViewById(R.id.map);
        mapType = (ImageView) contentView.findViewById(R.id.map_type);
        // The map view must receive onCreate with the saved state before its map object is read in
        // init().
        mapView.onCreate(savedInstanceState);
        init();

        // Map points are requested only after the map reports it has loaded, so the cluster
        // overlay and the camera animation are applied to a ready map.
        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                getMapPoints();
            }
        });

        mapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between normal and satellite tiles based on the map's current type; the
                // button image is swapped with each change.
                if (aMap.getMapType() == AMap.MAP_TYPE_NORMAL) {
                    mapType.setImageResource(R.mipmap.main_map_mode_plain_normal);
                    aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                } else {
                    mapType.setImageResource(R.mipmap.main_map_mode_satellite_normal);
                    aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                }
            }
        });
    }

    /**
     * 初始化AMap对象
     */
    private void init() {
        // The map object and location style are set up once per view. The camera and marker
        // listeners below are set again on each call.
        if (aMap == null) {
            // getMap is only called when aMap is null; onDestroyView nulls it, so a recreated view
            // fetches the map of its own new map view.
            aMap = mapView.getMap();
            mUiSettings = aMap.getUiSettings();//实例化UiSettings类
            mUiSettings.setScaleControlsEnabled(true);

            mUiSettings.setMyLocationButtonEnabled(true); //显示默认的定位按钮
            // Enabling my-location together with LOCATION_TYPE_LOCATE below shows the blue dot
            // with the custom icon and moves the camera to the device's position.
            aMap.setMyLocationEnabled(true);// 可触发定位并显示当前位置
            aMap.setTrafficEnabled(true);
            myLocationStyle = new MyLocationStyle();
            // 自定义系统定位蓝点
            myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.gps_point));
            // 自定义精度范围的圆形边框颜色
            myLocationStyle.strokeColor(STROKE_COLOR);
            //自定义精度范围的圆形边框宽度
            myLocationStyle.strokeWidth(0);
            // 设置圆形的填充颜色
            myLocationStyle.radiusFillColor(FILL_COLOR);
            // 将自定义的 myLocationStyle 对象添加到地图上
            aMap.setMyLocationStyle(myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE));
        }

        /**
         * 设置地图监听，刷新当前位置聚合点
         */

        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Clusters depend on zoom and visible area, so they are recomputed only when a
                // camera move finishes, not on every intermediate frame. The check covers moves
                // before the first overlay exists.
                if (clusterOverlay != null) {
                    clusterOverlay.updateClusters();
                }
            }
        });

        /**
         * 为每一个marker设置点击事件，跳转到大图浏览界面
         */
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // Only markers whose attached object is a Cluster open the pager; the first item
                // of that cluster is the photo that is opened.
                if (marker.getObject().getClass().equals(Cluster.class)) {

                    // getClusterItems().get(0) assumes a cluster is never empty; the pager then
                    // starts at that photo within the full point list.
                    GalleryItem galleryItem = ((Cluster) marker.getObject()).getClusterItems().get(0);
                    int index = 0;
                    String folder_name = "";
                    // The pager title, and the download folder, come from the gallery shown.
                    folder_name = projectGroup != null ? projectGroup.getTeamName() : fold.getFoldName();


                    // The pager gets every point of the gallery, not only the cluster's. Example:
                    // point ids 5, 9, 12 and a cluster whose first item has id 9 give three URLs
                    // and position 1. If no id matches, the position stays 0.
                    String[] urls = new String[mapPointList.size()];
                    for (int i = 0; i < mapPointList.size(); i++) {
                        if (mapPointList.get(i).getId() == galleryItem.getId())
                            index = i;

                        urls[i] = mapPointList.get(i).getFileUrl();
                    }

                    Intent intent = new Intent(getActivity(), ImagePagerNetActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("project_group_name", folder_name);
                    // Both gallery objects are passed; the one not in use is null.
                    bundle.putSerializable("projectGroup", projectGroup);
                    bundle.putSerializable("fold", fold);
                    bundle.putStringArray("net_image_url_list", urls);
                    bundle.putInt("net_image_position", index);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                // Returning false leaves the event unconsumed, so the map's own marker click
                // handling still runs after the pager is started.
                return false;
            }
        });
    }

    /**
     * 获取地图点的json
     */
    private void getMapPoints() {

        // Without a loaded gallery there is nothing to query, so only a toast is shown and the map
        // keeps whatever overlay it had.
        if (fold == null && projectGroup == null) {
            showToast(R.string.select_gallery);
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("page", "0");
        // Page 0 with a size of 100000 asks for the whole gallery in one response, so the map and
        // the pager see every file rather than one page.
        params.put("size", "100000");
        // The id of the gallery kind not in use is sent as an empty string; the same endpoint
        // serves both folders and teams.
        params.put("userFoldId", fold == null ? "" : String.valueOf(fold.getId()));
        params.put("teamId", projectGroup == null ? "" : String.valueOf(projectGroup.getId()));

        HttpClient.getInstance(getActivity()).get(
                "https://app.example/client/userFile/pageFile",
                app.getUserToken(),
                params,
                new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String response) {
                        dismissLoadingDialog();
                        GalleryData galleryData = GsonUtil.parserJsonToBean(response, GalleryData.class);
                        // When the response cannot be parsed or has no content, the previous
                        // mapPointList and overlay stay in place and only a toast is shown.
                        if (galleryData == null || galleryData.getContent() == null) {
                            showToast(R.string.no_data);
                            return;
                        } else
                            mapPointList = galleryData.getContent(); //相册列表
                        // The list is assigned before the overlay is rebuilt, so marker clicks
                        // look up indexes in the same list the clusters were built from.
                        addUserClustersToMap(mapPointList);
                    }

                    @Override
                    public void onHttpFailure(HttpError error) {
                        dismissLoadingDialog();
                        showHttpFailureView(error);
                    }
                }
        );

    }


    /**
     * 添加用户聚合图层
     */
    private void addUserClustersToMap(List<GalleryItem> galleryItems) {

        // The camera goes to the last known device location when there is one; otherwise it goes
        // to the first returned point, if any. It uses zoom 13 either way.
        LatLng myLatLng = null;
        // A last device fix from the application object wins over the data; with neither a fix nor
        // any points, the camera is left where it is.
        if (app.getAMapLocation() != null)
            myLatLng = new LatLng(app.getAMapLocation().getLatitude(), app.getAMapLocation().getLongitude());
        else if (galleryItems.size() > 0)
            myLatLng = new LatLng(galleryItems.get(0).getLat(), galleryItems.get(0).getLng());

        if (myLatLng != null)
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 13));

        // The previous overlay is destroyed first so its markers do not stay on the map next to
        // the new ones.
        if (clusterOverlay != null) {
            clusterOverlay.onDestroy();
            clusterOverlay = null;
        }
        // The radius goes to the overlay in pixels: 66 dp becomes 198 px on a screen with a
        // density factor of 3.
        clusterOverlay = new ClusterOverlay(aMap, galleryItems, ViewUtil.dp2px(getActivity(), clusterRadius), getActivity());
        clusterOverlay.setOnClusterClickListener(new ClusterClickListener() {
            @Override
            public void onClick(Marker marker, List<GalleryItem> clusterItems) {

                // Above zoom 18 a cluster click does nothing, since zooming further would not
                // split it any more.
                if (aMap.getCameraPosition().zoom > 18)
                    return;

                // The camera is fitted to a bounding box around every item of the clicked cluster,
                // with 15 px of padding. A single-item cluster gives a box of one point.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (GalleryItem clusterItem : clusterItems) {
                    builder.include(new LatLng(clusterItem.getLat(), clusterItem.getLng()));
                }
                LatLngBounds latLngBounds = builder.build();
                aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 15));
            }
        });

    }


    /**
     * 获取相册集文件
     */
    private void getGalleryFiles(final boolean isRefresh) {

        // The refresh or load-more spinner is closed as finished even though nothing was
        // requested, so the layout does not keep waiting for a result.
        if (fold == null && projectGroup == null) {
            if (isRefresh)
                refreshLayout.finishRefresh(true);
            else
                refreshLayout.finishLoadMore(true);
            showToast(R.string.select_gallery);
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(pageIndex));
        // List pages hold 20 files; pageIndex counts pages from 0, so page 2 covers files 40 to
        // 59.
        params.put("size", String.valueOf(20));
        params.put("userFoldId", fold == null ? "" : String.valueOf(fold.getId()));
        params.put("teamId", projectGroup == null ? "" : String.valueOf(projectGroup.getId()));

        HttpClient.getInstance(getActivity()).get(
                "https://app.example/client/userFile/pageFile",
                app.getUserToken(),
                params,
                new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String response) {

                        // The spinner is closed before parsing, so it stops even when the response
                        // turns out to be empty or unreadable.
                        if (isRefresh)
                            refreshLayout.finishRefresh(true);
                        else
                            refreshLayout.finishLoadMore(true);

                        GalleryData galleryData = GsonUtil.parserJsonToBean(response, GalleryData.class);
                        if (galleryData == null || galleryData.getContent() == null) {
                            showToast(R.string.no_data);
                            return;
                        } else {
                            // A refresh empties the list before anything is added, so page 0
                            // replaces the old rows instead of appending to them.
                            if (isRefresh) {
                                projectGroupPicList.clear();
                                if (projectGroupPicAdapter != null)
                                    projectGroupPicAdapter.notifyDataSetChanged();
                            }
                            // A page at or past totalPages means the data has run out. Example:
                            // with totalPages 3, a load-more at pageIndex 3 clamps it to 3 and
                            // shows "no more". With an empty gallery (totalPages 0) a refresh
                            // lands here with an empty list and initListView shows the empty text.
                            if (pageIndex >= galleryData.getTotalPages()) {
                                pageIndex = galleryData.getTotalPages();
                                if (projectGroupPicList.size() == 0)
                                    initListView();
                                else
                                    showToast(R.string.no_more);
                            } else {
                                projectGroupPicList.addAll(galleryData.getContent());
                                // Page 0 goes through initListView to build or refresh the adapter
                                // and set the empty-state views; later pages only notify the
                                // adapter that the shared list grew.
                                if (pageIndex == 0)
                                    initListView();
                                else
                                    projectGroupPicAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onHttpFailure(HttpError error) {
                        if (isRefresh)
                            refreshLayout.finishRefresh(false);
                        else {
                            refreshLayout.finishLoadMore(false);
                            // The page counter was advanced before the failed request, so it is
                            // stepped back to keep the next load-more on the same page.
                            pageIndex--;
                        }
                        showHttpFailureView(error);
                    }
                }
        );
    }

    /**
     * 初始化项目小组图像列表
     */
    private void initListView() {

        // An empty list shows the empty text and hides the list container, whichever mode is
        // active, and no adapter is created.
        if (projectGroupPicList == null || projectGroupPicList.size() == 0) {
            emptyTextView.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
            return;
        }

        emptyTextView.setVisibility(View.GONE);

        // The list container is made visible only in list mode, so loading data while the map is
        // showing does not cover the map.
        if (modeIndex == 1) {
            refreshLayout.setVisibility(View.VISIBLE);
        }

        // The first call creates the adapter over projectGroupPicList and attaches it; later calls
        // hand the same list back to it through refresh.
        if (projectGroupPicAdapter == null) {
            projectGroupPicAdapter = new NetGalleryAdapter(getActivity(), projectGroupPicList);
            recyclerView.setAdapter(projectGroupPicAdapter);
        } else {
            projectGroupPicAdapter.refresh(projectGroupPicList);
        }
        // 设置Item的单击事件
        projectGroupPicAdapter.setOnItemClickListener(new NetGalleryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // As with marker clicks, the pager receives the URLs of every map point, and the
                // start position is where the clicked list item's id appears in that full list. If
                // it is not found, the pager starts at 0.
                String[] urls = new String[mapPointList.size()];
                int index = 0;
                for (int i = 0; i < mapPointList.size(); i++) {
                    if (mapPointList.get(i).getId() == projectGroupPicList.get(position).getId())
                        index = i;

                    urls[i] = mapPointList.get(i).getFileUrl();
                }

                Intent intent = new Intent(getActivity(), ImagePagerNetActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArray("net_image_url_list", urls);
                bundle.putInt("net_image_position", index);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // 设置Item的长按监听
        projectGroupPicAdapter.setOnItemLongClickListener(new NetGalleryAdapter.OnItemLongClickListener() {

            @Override
            public void onItemLongClick(int position) {
                //设置操作模式为编辑模式
                projectGroupPicAdapter.onLongClick(position);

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

            @Override
            public void onItemCopyClick(int position) {

                // Copy is always allowed in a personal folder. In a team it is allowed only when
                // the current user created the team or uploaded this file; otherwise a
                // no-permission toast is shown. Type 0 means copy.
                GalleryItem item = projectGroupPicList.get(position);
                //相册集文件夹
                if (GALLERY_TYPE_FOLD.equals(galleryType)) {
                    showOtherFoldAndGroup(item, position, 0);
                } else {
                    if (app.getUser_2().getId() == projectGroup.getCreatorId() ||
                            item.getUserId() == app.getUser_2().getId())
                        showOtherFoldAndGroup(item, position, 0);
                    else
                        showToast(R.string.no_permission);
                }


            }

            @Override
            public void onItemMoveClick(int position) {

                // Same permission rule as copy, with type 1 so the picker's requests go to the
                // move endpoint.
                GalleryItem item = projectGroupPicList.get(position);
                //相册集文件夹
                if (GALLERY_TYPE_FOLD.equals(galleryType)) {
                    showOtherFoldAndGroup(item, position, 1);
                } else {

                    if (app.getUser_2().getId() == projectGroup.getCreatorId() ||
                            item.getUserId() == app.getUser_2().getId())
                        showOtherFoldAndGroup(item, position, 1);
                    else
                        showToast(R.string.no_permission);
                }
            }

            @Override
            public void onItemDeleteClick(int position) {


                // Same permission rule; when it passes, the single file is deleted at once without
                // a confirmation dialog.
                GalleryItem item = projectGroupPicList.get(position);
                //相册集文件夹
                if (GALLERY_TYPE_FOLD.equals(galleryType)) {
                    deleteFile(item, position);
                } else {
                    if (app.getUser_2().getId() == projectGroup.getCreatorId() ||
                            item.getUserId() == app.getUser_2().getId())
                        deleteFile(item, position);
                    else
                        showToast(R.string.no_permission);
                }

            }

            @Override
            public boolean onItemCanSelectClick(int position) {
                // Tells the adapter whether this item may be selected. A false result shows the
                // no-permission toast, so in a team only the creator or the file's uploader can
                // select it.
                GalleryItem item = projectGroupPicList.get(position);
                //相册集文件夹
                if (GALLERY_TYPE_FOLD.equals(galleryType))
                    return true;
                //项目小组
                if (app.getUser_2().getId() == projectGroup.getCreatorId() ||
                        item.getUserId() == app.getUser_2().getId())
                    return true;
                else {
                    showToast(R.string.no_permission);
                    return false;
                }
            }

            @Override
            public void onItemSelectClick(int position) {
                // The action buttons follow the selection size: shown when at least one file is
                // selected, hidden when the last one is deselected.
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


        // 设置Item的定位事件
        projectGroupPicAdapter.setOnItemLocationListener(new NetGalleryAdapter.OnItemLocationListener() {
            @Override
            public void onItemLocation(int position) {
                //定位到指定的位置

                Map point = new HashMap<>();
                point.put("lng", projectGroupPicList.get(position).getLng());
                point.put("lat", projectGroupPicList.get(position).getLat());

                // Zoom 19 is past the cluster-click limit of 18, so the photo is shown at street
                // level; the view then switches to map mode.
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(projectGroupPicList.get(position).getLat(),
                                projectGroupPicList.get(position).getLng()), 19));


                // The mode is set before the tabs are styled, matching what setViwMode(0) would
                // do.
                modeIndex = 0;
                if (netGalleryFragmentListener != null)
                    netGalleryFragmentListener.setNoScroll(true);
                refreshLayout.setVisibility(View.GONE);
                mapLayout.setVisibility(View.VISIBLE);
                setTabActive(modeIndex);
            }
        });

    }

    /**
     * Styles the tab pair: index 0 highlights the map tab and icon, any other index highlights the
     * grid tab, and the host is told about the change when a listener is set.
     */
    private void setTabActive(final int index) {
        if (index == 0) {
            text_map.setTextColor(getResources().getColor(R.color.active_text));
            text_grid.setTextColor(getResources().getColor(R.color.text));
            text_grid_icon.setImageResource(R.mipmap.ic_grid_off);
            text_map_icon.setImageResource(R.mipmap.ic_location_on);

            if (netGalleryFragmentListener != null)
                netGalleryFragmentListener.setNoScroll(true);
        } else {
            text_map.setTextColor(getResources().getColor(R.color.text));
            text_grid.setTextColor(getResources().getColor(R.color.active_text));
            text_grid_icon.setImageResource(R.mipmap.ic_grid_on);
            text_map_icon.setImageResource(R.mipmap.ic_location_off);

            if (netGalleryFragmentListener != null)
                netGalleryFragmentListener.setNoScroll(false);
        }
    }

    // 设置工作区的模式
    public void setViwMode(int index) {
        // The tabs are styled first and then exactly one of the map container and the list
        // container is made visible; 0 selects the map and anything else the list.
        setTabActive(index);
        modeIndex = index;

        if (modeIndex == 0) {
            refreshLayout.setVisibility(View.GONE);
            mapLayout.setVisibility(View.VISIBLE);
        } else {
            mapLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }
    }

    //显示删除对话框
    private void showViewDelDialog(final GalleryItem item, final int position) {
        // A menu dialog whose entries come from an array resource: index 0 opens the copy picker,
        // 1 the move picker, 2 deletes the file at once.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(R.array.opt_array, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {

                switch (index) {
                    case 0:
                        showOtherFoldAndGroup(item, position, 0);
                        break;
                    case 1:
                        showOtherFoldAndGroup(item, position, 1);
                        break;
                    case 2:
                        //删除文件
                        Map<String, String> params = new HashMap<>();
                        // One file id; the same delete endpoint also takes comma-separated ids in
                        // deleteFileList.
                        params.put("userFileIds", String.valueOf(item.getId()));

                        HttpClient.getInstance(getActivity()).post(
                                "https://app.example/client/userflod/deleteFile",
                                app.getUserToken(),
                                params,
                                new HttpCallBack() {
                                    @Override
                                    public void onHttpSuccess(String response) {
                                        // Removal is by the position captured when the dialog
                                        // opened, so it assumes the list has not shifted while the
                                        // request was in flight.
                                        projectGroupPicList.remove(position);
                                        projectGroupPicAdapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onHttpFailure(HttpError error) {
                                        showHttpFailureView(error);
                                    }
                                }
                        );
                        break;
                    default:
                        break;
                }
            }
        });
        builder.create().show();
    }

    /**
     * 删除文件
     */
    void deleteFile(final GalleryItem item, final int position) {

        // The loading dialog is shown here and closed in both outcomes of the request.
        showLoadingDialog();
        //删除文件
        Map<String, String> params = new HashMap<>();
        params.put("userFileIds", String.valueOf(item.getId()));

        HttpClient.getInstance(getActivity()).post(
                "https://app.example/client/userflod/deleteFile",
                app.getUserToken(),
                params,
                new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String response) {
                        dismissLoadingDialog();
                        // The row at the captured position is removed only after the server
                        // confirms, then map points are reloaded so the deleted photo's marker
                        // also goes away.
                        projectGroupPicList.remove(position);
                        projectGroupPicAdapter.notifyDataSetChanged();
                        getMapPoints();

                        showToast("删除成功");
                    }

                    @Override
                    public void onHttpFailure(HttpError error) {
                        dismissLoadingDialog();
                        showHttpFailureView(error);
                    }
                }
        );
    }

    /**
     * 批量删除文件
     */
    void deleteFileList() {

        showLoadingDialog();
        //删除文件
        Map<String, String> params = new HashMap<>();
        // Ids are joined with a trailing comma that is then cut off. Example: selected ids 3 and 7
        // give "3,7," and the sent value "3,7".
        StringBuffer strbuf = new StringBuffer();
        for (GalleryItem item : projectGroupPicAdapter.getSelectFileList())
            strbuf.append(item.getId() + ",");
        // 去掉末尾的逗号
        params.put("userFileIds", strbuf.substring(0, strbuf.length() - 1));

        HttpClient.getInstance(getActivity()).post(
                "https://app.example/client/userflod/deleteFile",
                app.getUserToken(),
                params,
                new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String response) {
                        dismissLoadingDialog();
                        // Selected items are removed from the shared list by equality, then the
                        // adapter leaves selection mode and the action bar is hidden before the
                        // map is reloaded.
                        projectGroupPicList.removeAll(projectGroupPicAdapter.getSelectFileList());
                        projectGroupPicAdapter.setMode(NetGalleryAdapter.MODE_NORMAL);
                        layout.setVisibility(View.GONE);
                        getMapPoints();

                        showToast("删除成功");
                    }

                    @Override
                    public void onHttpFailure(HttpError error) {
                        dismissLoadingDialog();
                        showHttpFailureView(error);
                    }
                }
        );
    }

    /**
     * Shared by both picker methods; each tile's click handler dismisses whatever dialog this
     * field holds, which is assigned when the picker is shown, before any tile can be tapped.
     */
    Dialog dialog = null;

    /**
     * Opens a picker of the user's other galleries for one file. type 0 copies and type 1 moves;
     * the file's current folder or team is left out of the choices.
     */
    public void showOtherFoldAndGroup(final GalleryItem item, final int position, final int type) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_group_folders, null);
        builder.setView(convertView);

        GridLayout owner_folders_GridLayout = (GridLayout) convertView.findViewById(R.id.owner_folders);
        GridLayout project_folders_GridLayout = (GridLayout) convertView.findViewById(R.id.project_folders);

        //个人相册集
        if (app.getUser_2().getFolds() != null) {
            // Personal folders come from the logged-in user's data, and the tile for the folder
            // being viewed is skipped.
            for (final Fold fold_item : app.getUser_2().getFolds()) {
                if (fold != null && fold_item.getId() == fold.getId())
                    continue;

                View convertView_item = LayoutInflater.from(getActivity()).inflate(R.layout.grid_folder_item, null);
                //绑定控件
                ImageView item_img = (ImageView) convertView_item.findViewById(R.id.item_img);
                TextView item_title = (TextView) convertView_item.findViewById(R.id.item_title);
                //设置属性
                item_img.setImageResource(R.mipmap.fold);
                item_title.setText(fold_item.getFoldName());
                //设置响应事件
                item_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        showLoadingDialog();
                        //复制文件
                        Map<String, String> params = new HashMap<>();
                        // The target is sent as foldId for a personal folder; the team tiles below
                        // send teamId instead, on the same copy or move endpoint.
                        params.put("fileId", String.valueOf(item.getId()));
                        params.put("foldId", String.valueOf(fold_item.getId()));

                        HttpClient.getInstance(getActivity()).post(
                                "https://app.example/client" + (type == 0 ? "/userFile/copyFile" : "/userFile/moveFile"),
                                app.getUserToken(),
                                params,
                                new HttpCallBack() {
                                    @Override
                                    public void onHttpSuccess(String response) {
                                        dismissLoadingDialog();

                                        // A copy leaves the file in this gallery, so only a toast
                                        // is shown; a move removes the row at the captured
                                        // position and reloads the map points.
                                        if (type == 0)
                                            showToast("复制文件成功");
                                        else {
                                            projectGroupPicList.remove(position);
                                            projectGroupPicAdapter.notifyDataSetChanged();
                                            getMapPoints();
                                            showToast("移动文件成功");
                                        }

                                    }

                                    @Override
                                    public void onHttpFailure(HttpError error) {
                                        dismissLoadingDialog();
                                        showHttpFailureView(error);
                                    }
                                }
                        );
                    }
                });

                owner_folders_GridLayout.addView(convertView_item);
            }
        }
        //项目小组
        if (app.getUser_2().getTeamVOList() != null) {

            // Teams come from the logged-in user's data, and the team being viewed is skipped.
            for (final ProjectGroup project_group : app.getUser_2().getTeamVOList()) {

                if (projectGroup != null && project_group.getId() == projectGroup.getId())
                    continue;

                View convertView_item = LayoutInflater.from(getActivity()).inflate(R.layout.grid_folder_item, null);
                //绑定控件
                ImageView item_img = (ImageView) convertView_item.findViewById(R.id.item_img);
                TextView item_title = (TextView) convertView_item.findViewById(R.id.item_title);
                //设置属性
                item_img.setImageResource(R.mipmap.ic_project_group);
                item_title.setText(project_group.getTeamName());
                //设置响应事件
                item_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        showLoadingDialog();
                        //复制文件
                        Map<String, String> params = new HashMap<>();
                        params.put("fileId", String.valueOf(item.getId()));
                        params.put("teamId", String.valueOf(project_group.getId()));

                        HttpClient.getInstance(getActivity()).post(
                                "https://app.example/client" + (type == 0 ? "/userFile/copyFile" : "/userFile/moveFile"),
                                app.getUserToken(),
                                params,
                                new HttpCallBack() {
                                    @Override
                                    public void onHttpSuccess(String response) {
                                        dismissLoadingDialog();

                                        if (type == 0)
                                            showToast("复制文件成功");
                                        else {
                                            projectGroupPicList.remove(position);
                                            projectGroupPicAdapter.notifyDataSetChanged();
                                            getMapPoints();
                                            showToast("移动文件成功");
                                        }
                                    }

                                    @Override
                                    public void onHttpFailure(HttpError error) {
                                        dismissLoadingDialog();
                                        showHttpFailureView(error);
                                    }
                                }
                        );
                    }
                });
                project_folders_GridLayout.addView(convertView_item);
            }
        }
        // Built and stored only after all tiles are added; the tiles' handlers read the field when
        // tapped.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Batch version of the picker: the same folder and team tiles, but each request carries every
     * selected file's id joined by commas under fileId.
     */
    public void showOtherFoldAndGroup(final int type) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_group_folders, null);
        builder.setView(convertView);

        GridLayout owner_folders_GridLayout = (GridLayout) convertView.findViewById(R.id.owner_folders);
        GridLayout project_folders_GridLayout = (GridLayout) convertView.findViewById(R.id.project_folders);

        //个人相册集
        if (app.getUser_2().getFolds() != null) {
            for (final Fold fold_item : app.getUser_2().getFolds()) {
                if (fold != null && fold_item.getId() == fold.getId())
                    continue;

                View convertView_item = LayoutInflater.from(getActivity()).inflate(R.layout.grid_folder_item, null);
                //绑定控件
                ImageView item_img = (ImageView) convertView_item.findViewById(R.id.item_img);
                TextView item_title = (TextView) convertView_item.findViewById(R.id.item_title);
                //设置属性
                item_img.setImageResource(R.mipmap.fold);
                item_title.setText(fold_item.getFoldName());
                //设置响应事件
                item_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        showLoadingDialog();
                        //复制文件
                        Map<String, String> params = new HashMap<>();
                        StringBuffer strbuf = new StringBuffer();
                        for (GalleryItem item : projectGroupPicAdapter.getSelectFileList())
                            strbuf.append(item.getId() + ",");
                        // 去掉末尾的逗号
                        params.put("fileId", strbuf.substring(0, strbuf.length() - 1));
                        params.put("foldId", String.valueOf(fold_item.getId()));

                        HttpClient.getInstance(getActivity()).post(
                                "https://app.example/client" + (type == 0 ? "/userFile/copyFile" : "/userFile/moveFile"),
                                app.getUserToken(),
                                params,
                                new HttpCallBack() {
                                    @Override
                                    public void onHttpSuccess(String response) {
                                        dismissLoadingDialog();

                                        if (type == 0)
                                            showToast("复制文件成功");
                                        else {
                                            // A successful batch move removes every selected file
                                            // from the list, leaves selection mode and hides the
                                            // action bar; a batch copy only shows a toast.
                                            projectGroupPicList.removeAll(projectGroupPicAdapter.getSelectFileList());
                                            projectGroupPicAdapter.setMode(NetGalleryAdapter.MODE_NORMAL);
                                            layout.setVisibility(View.GONE);
                                            getMapPoints();
                                            showToast("移动文件成功");
                                        }

                                    }

                                    @Override
                                    public void onHttpFailure(HttpError error) {
                                        dismissLoadingDialog();
                                        showHttpFailureView(error);
                                    }
                                }
                        );
                    }
                });

                owner_folders_GridLayout.addView(convertView_item);
            }
        }
        //项目小组
        if (app.getUser_2().getTeamVOList() != null) {

            for (final ProjectGroup project_group : app.getUser_2().getTeamVOList()) {

                if (projectGroup != null && project_group.getId() == projectGroup.getId())
                    continue;

                View convertView_item = LayoutInflater.from(getActivity()).inflate(R.layout.grid_folder_item, null);
                //绑定控件
                ImageView item_img = (ImageView) convertView_item.findViewById(R.id.item_img);
                TextView item_title = (TextView) convertView_item.findViewById(R.id.item_title);
                //设置属性
                item_img.setImageResource(R.mipmap.ic_project_group);
                item_title.setText(project_group.getTeamName());
                //设置响应事件
                item_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        showLoadingDialog();
                        //复制文件
                        Map<String, String> params = new HashMap<>();
                        // Same trailing-comma trimming as in deleteFileList; selected ids 4, 8 and
                        // 15 are sent as "4,8,15".
                        StringBuffer strbuf = new StringBuffer();
                        for (GalleryItem item : projectGroupPicAdapter.getSelectFileList())
                            strbuf.append(item.getId() + ",");
                        // 去掉末尾的逗号
                        params.put("fileId", strbuf.substring(0, strbuf.length() - 1));
                        params.put("teamId", String.valueOf(project_group.getId()));

                        HttpClient.getInstance(getActivity()).post(
                                "https://app.example/client" + (type == 0 ? "/userFile/copyFile" : "/userFile/moveFile"),
                                app.getUserToken(),
                                params,
                                new HttpCallBack() {
                                    @Override
                                    public void onHttpSuccess(String response) {
                                        dismissLoadingDialog();

                                        if (type == 0)
                                            showToast("复制文件成功");
                                        else {
                                            projectGroupPicList.removeAll(projectGroupPicAdapter.getSelectFileList());
                                            projectGroupPicAdapter.setMode(NetGalleryAdapter.MODE_NORMAL);
                                            layout.setVisibility(View.GONE);
                                            getMapPoints();
                                            showToast("移动文件成功");
                                        }

                                    }

                                    @Override
                                    public void onHttpFailure(HttpError error) {
                                        dismissLoadingDialog();
                                        showHttpFailureView(error);
                                    }
                                }
                        );
                    }
                });
                project_folders_GridLayout.addView(convertView_item);
            }
        }
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Routes the tab clicks and the selection action bar clicks; grid and map tabs each have a
        // text view and an icon that act the same.
        switch (v.getId()) {
            case R.id.text_grid:
            case R.id.text_grid_icon:
                setViwMode(1);
                break;
            case R.id.text_map:
            case R.id.text_map_icon:
                setViwMode(0);
                break;
            case R.id.gallery_cancel_txt:
                // Passes mode 1 to the adapter and hides the action bar, leaving the selection
                // state.
                projectGroupPicAdapter.setMode(1);
                layout.setVisibility(View.GONE);
                break;
            case R.id.gallery_copy_txt:
                // Logs the selection size, then opens the batch picker in copy mode (type 0); move
                // opens it with type 1.
                LogUtil.d("----", projectGroupPicAdapter.getSelectFileList().size() + "");
                showOtherFoldAndGroup(0);
                break;
            case R.id.gallery_delete_txt:
                //删除文件
                deleteFileList();
                break;
            case R.id.gallery_move_txt:
                showOtherFoldAndGroup(1);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map view does not follow the fragment lifecycle by itself, so resume, pause and
        // destroy are forwarded to it here.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
        // Cleared so that init() fetches the map from the new map view when the view is created
        // again.
        aMap = null;
    }

    /**
     * Host callback; it is read at each use and skipped when null, so it must be set before the
     * view is created to receive the first setNoScroll(true).
     */
    private NetGalleryFragmentListener netGalleryFragmentListener;

    /**
     * Stores the host listener used for the scroll-lock notifications; passing null turns them
     * off.
     */
    public void setNoScroollListener(NetGalleryFragmentListener listener) {
        this.netGalleryFragmentListener = listener;
    }

}
