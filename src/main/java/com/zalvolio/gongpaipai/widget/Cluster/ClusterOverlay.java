/*
 * Groups gallery items into distance-based clusters on an AMap and draws one marker per cluster,
 * with a photo or video-frame icon and a count badge. Cluster math runs on one handler thread and
 * map changes on a second: a calculation posts its result to the marker thread, which fades out
 * the old markers and adds new ones. The grouping radius is the map's meters per pixel times the
 * cluster size in pixels, so updateClusters must be called after zoom changes to recompute it.
 * Icons are cached by first item id and item count, and their bitmaps are recycled when they leave
 * the cache.
 */
package com.zalvolio.gongpaipai.widget.Cluster;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.animation.AlphaAnimation;
import com.amap.api.maps.model.animation.Animation;
import com.bumptech.glide.Glide;
import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.model.gallery.GalleryItem;
import com.zalvolio.gongpaipai.util.ImageUtil;
import com.zalvolio.gongpaipai.util.LogUtil;
import com.zalvolio.gongpaipai.util.ViewUtil;
import com.zalvolio.gongpaipai.widget.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusterOverlay {
    private AMap mAMap;
    private Handler mMarkerhandler;//处理marker的Handler
    private Handler mSignClusterHandler;// 处于分线程的Handler
    /**
     * Cluster list last drawn by addClusterToMap; each new result is compared with it so an
     * unchanged set is not redrawn.
     */
    List<Cluster> oldClusters;
    /**
     * Markers currently on the map; each redraw moves them into a fade-out batch, and onDestroy
     * removes them.
     */
    private List<Marker> mAddMarkers = new ArrayList<>();
    private float mPXInMeters;
    /**
     * Radius in meters within which a point joins a cluster: mPXInMeters times mClusterSize, e.g.
     * 2.5 m/px times 100 px gives 250 m.
     */
    private double mClusterDistance;
    private int mClusterSize;
    private List<Cluster> mClusters;
    private ClusterClickListener mClusterClickListener;
    private Activity mContext;
    private GPPApplication app;
    private HandlerThread mMarkerHandlerThread = new HandlerThread("addMarker");
    private HandlerThread mSignClusterThread = new HandlerThread("calculateCluster");
    /**
     * Set by assignClusters and onDestroy to make a running calculateClusters loop return early;
     * calculateClusters clears it when it starts.
     */
    private boolean mIsCanceled = false;
    /**
     * All items known to the overlay. The list passed to the constructor is kept as the same
     * reference, and addClusterItem appends to it on the calculation thread.
     */
    private List<GalleryItem> mClusterItems;
    private ClusterRender mClusterRender;
    /**
     * Markers keyed by the same "id_count" format as the icon cache; written on each marker add.
     */
    Map<String, Marker> markerMap = new HashMap<>();
    /**
     * Message codes for the marker thread; the CALCULATE codes go to the calculation thread, so
     * their values can overlap with these.
     */
    private static final int ADD_SINGLE_CLUSTER = 1;
    private static final int ADD_CLUSTER_LIST = 0;
    private static final int UPDATE_SINGLE_CLUSTER = 2;
    private static final int CALCULATE_CLUSTER = 0;
    private static final int CALCULATE_SINGLE_CLUSTER = 1;


    /**
     * Fade-in from clear to opaque, shared by every newly added marker.
     */
    private AlphaAnimation mADDAnimation = new AlphaAnimation(0, 1);

    /**
     * Holds up to 800 icons, since LruCache counts each entry as one by default. Any entry that
     * leaves the cache, by eviction, by replacement under the same key or by evictAll, has its
     * bitmap recycled.
     */
    private LruCache<String,BitmapDescriptor> mLruCache = new LruCache<String, BitmapDescriptor>(800){
        @Override
        protected void entryRemoved(boolean evicted, String key, BitmapDescriptor oldValue, BitmapDescriptor newValue) {
            oldValue.getBitmap().recycle();
        }
    };

    public ClusterOverlay(AMap amap, int clusterSize, Activity context) {
        this(amap, null, clusterSize, context);
    }

    /**
     * Reads the current meters per pixel to fix the starting radius, then queues the first full
     * calculation. The handlers must exist before assignClusters posts to them, hence
     * initThreadHandler first.
     */
    public ClusterOverlay(AMap amap, List<GalleryItem> clusterItems, int clusterSize, Activity context) {
        if (clusterItems != null) {
            mClusterItems = clusterItems;
        } else {
            mClusterItems = new ArrayList<>();
        }
        app = (GPPApplication) context.getApplication();
        mContext = context;
        mClusters = new ArrayList<>();
        mAMap = amap;
        mClusterSize = clusterSize;
        mPXInMeters = mAMap.getScalePerPixel();
        mClusterDistance = mPXInMeters * mClusterSize;
        LogUtil.e("--mClusterDistance--",mClusterSize + "---" + mPXInMeters + "---" + mClusterDistance);
        initThreadHandler();
        assignClusters(); //对点完成分类别  承担者聚合范围的显示.
    }

    /**
     * 设置聚合点的点击事件
     */
    public void setOnClusterClickListener(ClusterClickListener clusterClickListener) {
        mClusterClickListener = clusterClickListener;
    }

    /**
     * 添加单个聚合元素
     */
    public void addClusterItem(GalleryItem clusterItem) {
        // Hands the item to the calculation thread, which both stores and clusters it, so appends
        // never happen in the middle of a calculation loop.
        Message message = Message.obtain();
        message.what = CALCULATE_SINGLE_CLUSTER;
        message.obj = clusterItem;
        mSignClusterHandler.sendMessage(message);
    }

    public void setClusterRenderer(ClusterRender render) {
        mClusterRender = render;
    }


    //添加清除的方法
    public void onDestroy() {
        // The flag stops a calculation in progress; queued messages are dropped and both threads
        // quit, so later calls that post messages have no effect. Evicting the cache recycles
        // every cached bitmap.
        mIsCanceled = true;
        mSignClusterHandler.removeCallbacksAndMessages(null);
        mMarkerhandler.removeCallbacksAndMessages(null);
        mSignClusterThread.quit();
        mMarkerHandlerThread.quit();
        for (Marker marker : mAddMarkers) {
            marker.remove();
        }
        mAddMarkers.clear();
        mLruCache.evictAll();
    }

    /**
     * 初始化ThreadHandler
     */
    private void initThreadHandler() {
        // Threads are started before getLooper is called, because getLooper returns null for a
        // thread that is not running.
        mMarkerHandlerThread.start();
        mSignClusterThread.start();
        mMarkerhandler = new MarkerHandler(mMarkerHandlerThread.getLooper());
        mSignClusterHandler = new SignClusterHandler(mSignClusterThread.getLooper());
    }

    /**
     * 添加聚合后的点到地图
     */
    private void addClusterToMap(List<Cluster> clusters) {
        // Skips the redraw when the new list has the same size and each of its clusters matches
        // one drawn before by first item id and count.
        if (oldClusters == null || oldClusters.size() != clusters.size() || !oldClusters.containsAll(clusters)) {
            oldClusters = clusters;
            List<Marker> removeMarkers = new ArrayList<>();
            removeMarkers.addAll(mAddMarkers);
            mAddMarkers.clear();
            // Old markers fade from opaque to clear. The listener is shared, so the first marker
            // to finish removes the whole batch.
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            MyAnimationListener myAnimationListener = new MyAnimationListener(removeMarkers);
            for (Marker marker : removeMarkers) {
                marker.setAnimation(alphaAnimation);
                marker.setAnimationListener(myAnimationListener);
                marker.startAnimation();
            }
            for (Cluster cluster : clusters){
                addSingleClusterToMap(cluster);
            }
        }

    }

    /**
     * Adds a marker at the cluster's center. On a cache hit the marker is added at once; otherwise
     * the icon is built first and the marker is added in the callback.
     */
    private void addSingleClusterToMap(Cluster cluster){
        final LatLng latlng = cluster.getCenterLatLng();
        final MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.anchor(0.5f, 0.5f).position(latlng);
        final GalleryItem mClusterItem = cluster.getClusterItems().get(0);
        final BitmapDescriptor bitmapDescriptor = mLruCache.get(mClusterItem.getId() + "_" + cluster.getClusterCount());
        if (bitmapDescriptor != null){
            markerOptions.icon(bitmapDescriptor);
            Marker marker = mAMap.addMarker(markerOptions);
            marker.setAnimation(mADDAnimation);
            marker.setObject(cluster);
            marker.startAnimation();
            cluster.setMarker(marker);
            markerMap.put(mClusterItem.getId() + "_" + cluster.getClusterCount(), marker);
            mAddMarkers.add(marker);
        }else {
            customizeMarkerIcon(cluster, new OnMarkerIconLoadListener() {
                @Override
                public void markerIconLoadingFinished(View view) {
                    // Reads the shared field, which the icon builders set just before calling
                    // back.
                    markerOptions.icon(ClusterOverlay.this.bitmapDescriptor);
                    Marker marker = mAMap.addMarker(markerOptions);
                    if (marker!=null){
                        marker.setAnimation(mADDAnimation);
                        marker.setObject(cluster);
                        marker.startAnimation();
                        cluster.setMarker(marker);
                        markerMap.put(mClusterItem.getId() + "_" + cluster.getClusterCount(), marker);
                        mAddMarkers.add(marker);
                    }
                }
            });
        }
    }

    /**
     * Called once the icon is rendered; the view is the filled marker layout.
     */
    public interface OnMarkerIconLoadListener{
        void  markerIconLoadingFinished(View view);
    }

    class MyAnimationListener implements Animation.AnimationListener{
        private List<Marker> mRemoveMarkers;

        MyAnimationListener(List<Marker> removeMarkers) {
            mRemoveMarkers = removeMarkers;
        }

        @Override
        public void onAnimationStart() {

        }

        @Override
        public void onAnimationEnd() {
            for (Marker marker : mRemoveMarkers) {
                marker.remove();
            }
        }
    }

    /**
     * 对marker进行个性化定制，我这里根据聚合点的数目以图片方式更新Marker
     */
    private void customizeMarkerIcon(final Cluster cluster, final OnMarkerIconLoadListener onMarkerIconLoadListener) {
        // Inflates marker_layout, fills the badge and image, renders the view to a bitmap and
        // passes the result to the listener through the bitmapDescriptor field.
        final View markerView = LayoutInflater.from(mContext).inflate(R.layout.marker_layout, null);
        final RelativeLayout markerLayout = (RelativeLayout) markerView.findViewById(R.id.marker_layout);
        final CircleImageView markerIcon = (CircleImageView) markerView.findViewById(R.id.marker_item_icon);
        TextView markerCount = (TextView) markerView.findViewById(R.id.dot_view);
        // Badge rules: hidden for one item, the number for 2 to 99, and "99+" on a dot_bg
        // background from 100 up, e.g. 150 shows "99+".
        int clusterCount = cluster.getClusterCount();
        if (clusterCount > 1) {
            markerCount.setVisibility(View.VISIBLE);
            if (clusterCount>=100){
                markerCount.setText("99+");
                markerCount.setBackgroundResource(R.drawable.dot_bg);
            }else {
                markerCount.setText(clusterCount+"");
            }

        } else {
            markerCount.setVisibility(View.GONE);
        }
        GalleryItem mVideo = cluster.getClusterItems().get(0);
        String url = mVideo.getFileUrl();
        // Only a URL ending in ".mp4" is treated as video; its icon comes from a thumbnail file or
        // a frame, on the merchant background.
        if (url.endsWith(".mp4")) {
            markerLayout.setBackgroundResource(R.mipmap.marker_merchant_bg);
            thumbnailLoaderVideoImage(url, markerIcon, markerView, cluster,mVideo, onMarkerIconLoadListener);
        } else {
            try {
                String options = url;
                // Glide's get() blocks until the bitmap loads; this is safe because every caller
                // runs on the marker thread, not the UI thread. Integer.MIN_VALUE for both sides
                // asks for the original size.
                Bitmap bitmap = Glide.with(mContext)
                        .load(options)
                        .asBitmap()
                        .centerCrop()
                        .into(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
                markerIcon.setImageBitmap(bitmap);
                bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(ViewUtil.convertViewToBitmap(markerView));
                mLruCache.put(mVideo.getId() + "_" + cluster.getClusterCount(),bitmapDescriptor);
                onMarkerIconLoadListener.markerIconLoadingFinished(markerView);
            }catch (Exception e){
                LogUtil.d("url",url);
                e.printStackTrace();
                // As with a video frame that fails, the cluster still gets a marker, with the
                // default image.
                markerIcon.setImageResource(R.mipmap.ic_user_def);
                // The fallback icon is not put in the cache, so the next draw of this cluster
                // tries the download again.
                bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(ViewUtil.convertViewToBitmap(markerView));
                onMarkerIconLoadListener.markerIconLoadingFinished(markerView);
            }
        }
    }

    /**
     * Last icon built; each load sets it immediately before calling its listener, which reads it
     * back.
     */
    BitmapDescriptor bitmapDescriptor;

    public void thumbnailLoaderVideoImage(final String url, final ImageView imageView, final View markerView, final Cluster cluster,
                                          final GalleryItem galleryItem, final OnMarkerIconLoadListener onMarkerIconLoadListener) {
        // The thumbnail name is the file name without its extension, e.g. ".../clip01.mp4" gives
        // "clip01".
        final String name = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
        final String path = app.getVideoThumbnailFilePath(name);
        // First tries the local thumbnail file; if that fails, it pulls a frame from the video
        // itself.
        ImageLoader.getInstance().displayImage("file://" + path, imageView, app.getThumbnailImageOptions(R.mipmap.fail_img), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                class GetVideoImageAsyncTask extends AsyncTask<String, Integer, Bitmap> {
                    @Override
                    protected Bitmap doInBackground(String... params) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        Bitmap bitmap = null;
                        try {
                            if (Build.VERSION.SDK_INT >= 14) {
                                // Passing a header map lets the retriever open a remote URL as
                                // well as a local path.
                                retriever.setDataSource(params[0], new HashMap<String, String>());
                            } else {
                                retriever.setDataSource(params[0]);
                            }
                            // A RuntimeException from the retriever is swallowed and leaves bitmap
                            // null.
                            bitmap = retriever.getFrameAtTime();
                        } catch (RuntimeException e) {

                        } finally {
                            try {
                                retriever.release();
                            } catch (Exception e) {
                            }
                        }
                        if (bitmap != null) {
                            // Saves the frame at the thumbnail path so the next display of this
                            // video finds the file.
                            ImageUtil.bitmapToFile(bitmap, path);
                        }
                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // Even the default-image icon is cached here, unlike the non-video failure
                        // path.
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        } else {
                            imageView.setImageResource(R.mipmap.ic_user_def);
                        }
                        bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(ViewUtil.convertViewToBitmap(markerView));
                        mLruCache.put(galleryItem.getId() + "_" + cluster.getClusterCount(),bitmapDescriptor);
                        onMarkerIconLoadListener.markerIconLoadingFinished(markerView);
                    }
                }
                new GetVideoImageAsyncTask().execute(url);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                // Cached under the same "id_count" key that addSingleClusterToMap and
                // updateCluster look up.
                imageView.setImageBitmap(bitmap);
                bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(ViewUtil.convertViewToBitmap(markerView));
                mLruCache.put(galleryItem.getId() + "_" + cluster.getClusterCount(),bitmapDescriptor);
                onMarkerIconLoadListener.markerIconLoadingFinished(markerView);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * 将聚合元素添加至地图上
     */
    private void calculateClusters() {
        // Clears the cancel flag. A later assignClusters or onDestroy sets it again, which makes
        // this loop return without sending any message.
        mIsCanceled = false;
        mClusters.clear();  //清除已有的聚合集
        LatLngBounds visibleBounds = mAMap.getProjection().getVisibleRegion().latLngBounds;  //得到 地图的显示的分区域



        // Greedy first fit over every item: each item joins the first existing cluster whose
        // center is in range, or else starts a new one centered on itself. With a 250 m radius and
        // items A, then B 100 m away, then C 400 m away, B joins A's cluster and C starts its own.
        for (GalleryItem clusterItem : mClusterItems) {
            if (mIsCanceled) { //是否是打断
                return;
            }
            LatLng latlng = new LatLng(clusterItem.getLat(), clusterItem.getLng());  //获取 视频的经纬度
            Cluster cluster = getCluster(latlng, mClusters);  //对 点进行范围的一个查找 . 根据distance 查找 Cluster 注意到这里点的
            if (cluster != null) {  //这里找到了
                cluster.addClusterItem(clusterItem);  //对聚合后的点进行添加新的数据聚合.
            } else {      //假如这里没有找到,说明这点 , 没有在 Cluster 中 .  然后要创建cluster
                cluster = new Cluster(latlng); //在lanlng 这里 创建cluster
                mClusters.add(cluster); //将 cluster 添加进去  !
                cluster.addClusterItem(clusterItem); //然后 , 将 视频 给添加进入 Cluster中. 这么一来就有了完整的Cluster对象.
            }
        }
        // The marker thread gets its own copy because the next calculation clears and refills
        // mClusters.
        List<Cluster> clusters = new ArrayList<>();  //一个创建新的 聚合集 clusters
        clusters.addAll(mClusters); //将 聚合集 clusters 在这里填充.
        Message message = Message.obtain();
        message.what = ADD_CLUSTER_LIST;
        message.obj = clusters; //将 聚合集对象 放入message中.
        // Checked again so that a calculation cancelled after the loop posts no result.
        if (mIsCanceled) {
            return;
        }
        mMarkerhandler.sendMessage(message); //发送出聚合集 用于覆盖物的展示
    }

    /**
     * 重新启动一次聚合算法
     */
    private void assignClusters() {
        // Cancels a calculation in progress and replaces any queued one (CALCULATE_CLUSTER is 0)
        // with a single fresh request, so quick repeated calls collapse into one run.
        mIsCanceled = true;
        mSignClusterHandler.removeMessages(0);
        mSignClusterHandler.sendEmptyMessage(CALCULATE_CLUSTER);
    }

    /**
     * 在添加单个聚合点的时候进行聚合运算
     */
    private void calculateSingleCluster(GalleryItem clusterItem) {
        LatLngBounds bounds = mAMap.getProjection().getVisibleRegion().latLngBounds; //得到 地图的显示的分区域
        LatLng latlng = new LatLng(clusterItem.getLat(), clusterItem.getLng());  //单个视频属性
        // The item is already in mClusterItems, so the next full calculation still includes it.
        if (!bounds.contains(latlng)) {  //不在可视范围内的点不做处理
            return;
        }
        Cluster cluster = getCluster(latlng, mClusters);  //把单个点 对照在聚合 容器中，要是 该点 距离cluster 内的中心点在距离范围内的话，就加入该cluster，否则新创建一个聚合容器
        if (cluster != null) {
            cluster.addClusterItem(clusterItem);
            Message message = Message.obtain();
            message.what = UPDATE_SINGLE_CLUSTER;
            message.obj = cluster;
            // Replaces any pending update with this one after 5 ms, so a burst of items joining
            // clusters redraws only the cluster named in the last message.
            mMarkerhandler.removeMessages(UPDATE_SINGLE_CLUSTER);
            mMarkerhandler.sendMessageDelayed(message, 5);
        } else {
            cluster = new Cluster(latlng);
            mClusters.add(cluster);
            cluster.addClusterItem(clusterItem);//进行一个单个的载入
            Message message = Message.obtain();
            message.what = ADD_SINGLE_CLUSTER;
            message.obj = cluster;  //这里把 cluster 容器传了过去, 载入地图
            mMarkerhandler.sendMessage(message);
        }
    }

    /**
     * 根据一个点获取是否可以依附的聚合点，不能则返回null
     *
     * @return 聚合点
     */
    private Cluster getCluster(LatLng latLng, List<Cluster> clusters) {
        // Linear scan in creation order with a strict test: a point exactly mClusterDistance away
        // starts a new cluster. calculateLineDistance gives the straight-line distance in meters.
        for (Cluster cluster : clusters) { //这个 clusters 通常是拿的 mClusters
            LatLng clusterCenterPoint = cluster.getCenterLatLng(); //拿到clusters 内cluster 的中心点
            double distance = AMapUtils.calculateLineDistance(latLng, clusterCenterPoint); //计算 边的距离
            if (distance < mClusterDistance) {
                return cluster;  //返回该cluster
            }
        }
        return null;
    }

    class SignClusterHandler extends Handler {

        SignClusterHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case CALCULATE_CLUSTER:
                    LogUtil.d("CALCULATE_CLUSTER","----------CALCULATE_CLUSTER  1----------");
                    calculateClusters();
                    break;
                case CALCULATE_SINGLE_CLUSTER:
                    LogUtil.d("CALCULATE_SINGLE_CLUSTER","----------CALCULATE_SINGLE_CLUSTER  2----------");
                    GalleryItem clusterItem = (GalleryItem) message.obj;
                    mClusterItems.add(clusterItem);
                    Log.i("yiyi.qi", "calculate single cluster");
                    calculateSingleCluster(clusterItem);
                    break;
            }
        }
    }

    class MarkerHandler extends Handler {

        MarkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case ADD_CLUSTER_LIST:
                    LogUtil.d("ADD_CLUSTER_LIST","----------ADD_CLUSTER_LIST  5----------");
                    List<Cluster> clusters = (List<Cluster>) message.obj;
                    addClusterToMap(clusters);
                    break;
                case ADD_SINGLE_CLUSTER:
                    LogUtil.d("ADD_SINGLE_CLUSTER","----------ADD_SINGLE_CLUSTER  4----------");
                    Cluster cluster = (Cluster) message.obj;
                    addSingleClusterToMap(cluster);
                    break;
                case UPDATE_SINGLE_CLUSTER:
                    LogUtil.d("UPDATE_SINGLE_CLUSTER","----------UPDATE_SINGLE_CLUSTER 3----------");
                    Cluster updateCluster = (Cluster) message.obj;
                    updateCluster(updateCluster);
                    break;
            }
        }
    }

    /**
     * 更新 Marker
     */
    private void updateCluster(Cluster cluster) {
        Marker marker = cluster.getMarker();
        // A cluster whose marker is not on the map yet (its icon still loading, or the redraw
        // skipped as unchanged) has nothing to update.
        if (marker == null) {
            return;
        }
        GalleryItem mClusterItem = cluster.getClusterItems().get(0);
        // Looks up the icon for the cluster's new count, e.g. "42_3" becomes "42_4" after one more
        // item, so a count change usually misses the cache and the icon is rebuilt.
        BitmapDescriptor bitmapDescriptor = mLruCache.get(mClusterItem.getId() + "_" + cluster.getClusterCount());
        if (bitmapDescriptor != null){
            marker.setIcon(bitmapDescriptor);
        }else {
            customizeMarkerIcon(cluster, new OnMarkerIconLoadListener() {
                @Override
                public void markerIconLoadingFinished(View view) {
                    marker.setIcon(ClusterOverlay.this.bitmapDescriptor);
                }
            });
        }
    }

    /**
     * Call after the camera changes. The radius follows the new meters per pixel (zooming in
     * halves the scale and so the radius), then a full recalculation is queued.
     */
    public void updateClusters() {
        mPXInMeters = mAMap.getScalePerPixel();
        mClusterDistance = mPXInMeters * mClusterSize;

        assignClusters(); //这里重新 对可视范围做一个变化.
    }

    /**
     * 响应点击事件
     */
    public void responseClusterClickEvent(Marker marker) {
        // A marker with no attached object only recenters the camera. For any other marker a
        // listener must already be set, or onClick throws NullPointerException.
        Cluster cluster = (Cluster) marker.getObject();
        LatLng latLng = new LatLng(marker.getPosition().latitude,marker.getPosition().longitude);
        mAMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
        if (cluster != null) {
            mClusterClickListener.onClick(marker, cluster.getClusterItems());
        }
    }
}
