/*
 * Shows gallery items on an AMap map as clustered markers, and separately keeps one avatar marker
 * per user. Arguments pick either a fold or a project group. When the map finishes loading,
 * getMapPoints fetches every item for that id and passes the list to addUserClustersToMap, which
 * replaces any earlier ClusterOverlay. The shared clusterOverlay field is re-clustered after each
 * camera move, and marker taps toast a name chosen by the type of the attached object. updateMap
 * syncs markerMap with a list of MapUser values, loading each new avatar with Glide before its
 * marker is added.
 */
package com.zalvolio.gongpaipai.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalvolio.gongpaipai.BaseFragment;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.fold.Fold;
import com.zalvolio.gongpaipai.model.gallery.GalleryData;
import com.zalvolio.gongpaipai.model.gallery.GalleryItem;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.model.user.MapUser;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.util.LogUtil;
import com.zalvolio.gongpaipai.util.ViewUtil;
import com.zalvolio.gongpaipai.widget.CircleImageView;
import com.zalvolio.gongpaipai.widget.Cluster.ClusterClickListener;
import com.zalvolio.gongpaipai.widget.Cluster.ClusterOverlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GallerMapFragment extends BaseFragment {


    /**
     * Inflated in onCreateView; onActivityCreated looks up the map and the mode button inside it,
     * so it must already be set.
     */
    private View contentView;
    private TextureMapView mapView;
    private AMap aMap;
    private UiSettings mUiSettings;
    private MyLocationStyle myLocationStyle;

    /**
     * Colours for the location accuracy circle: the stroke is fairly opaque (alpha 180 of 255),
     * and the fill is nearly transparent (alpha 10).
     */
    private static final int STROKE_COLOR = Color.argb(180, 3, 145, 255);
    private static final int FILL_COLOR = Color.argb(10, 0, 0, 180);

    /**
     * onCreateView sets at most one of fold and projectGroup. getMapPoints sends an empty id for
     * whichever is null.
     */
    private Fold fold;
    private ProjectGroup projectGroup;
    /**
     * Defaults to "team" when no "type" argument is given; fold and projectGroup then both stay
     * null and getMapPoints only shows a prompt.
     */
    private String galleryType = "team";

    private ImageView mapType;

    /**
     * Starts empty and is replaced as a whole by each successful response.
     */
    List<GalleryItem> mapPointList = new ArrayList<>();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_user_map, null);

        // getArguments() must be non-null here. A type other than "fold" or "team" leaves both
        // filters null.
        if (getArguments().getString("type") != null) {
            galleryType = getArguments().getString("type");
            if (galleryType.equals("fold")) {
                fold = (Fold) getArguments().getSerializable("item");
                projectGroup = null;
            }
            if (galleryType.equals("team")) {
                projectGroup = (ProjectGroup) getArguments().getSerializable("item");
                fold = null;
            }
        }
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mapView = (TextureMapView) contentView.findViewById(R.id.map);
        mapType = (ImageView) contentView.findViewById(R.id.map_type);

        // The map view must get onCreate before init calls getMap on it.
        mapView.onCreate(savedInstanceState);

        init();

        // Points are requested only once the map has loaded, so the cluster overlay is always
        // built on a ready map.
        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                getMapPoints();
            }
        });

        mapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between normal and satellite; the button image is set to the other mode,
                // the one the next tap switches back to.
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
        // The settings block runs only when getMap returns a different instance, so a repeat call
        // does not reapply it; the two listeners below are attached on every call.
        if (aMap != mapView.getMap()) {
            aMap = mapView.getMap();
            mUiSettings = aMap.getUiSettings();
            mUiSettings.setScaleControlsEnabled(true);
            mUiSettings.setMyLocationButtonEnabled(true);
            aMap.setMyLocationEnabled(true);
            aMap.setTrafficEnabled(true);

            myLocationStyle = new MyLocationStyle();
            myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                    .fromResource(R.mipmap.gps_point));
            myLocationStyle.strokeColor(STROKE_COLOR);
            myLocationStyle.strokeWidth(0);
            myLocationStyle.radiusFillColor(FILL_COLOR);

            // 设置定位蓝点的Style
            aMap.setMyLocationStyle(myLocationStyle.myLocationType(1));

        }
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // The overlay stays null until the first response arrives. Clusters are recomputed
                // after each finished camera move, because the radius is in screen pixels and
                // grouping changes with zoom.
                if (clusterOverlay != null) {
                    clusterOverlay.updateClusters();
                }
            }
        });
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                // Matches the exact class of the attached object, so a subclass falls into neither
                // branch. Returning false leaves the click unconsumed so the map's default marker
                // handling still runs.
                if(marker.getObject().getClass().equals(MapUser.class)) {
                    MapUser user = (MapUser) marker.getObject();
                    showToast(user.getSenderInfo().getNickname());
                } else if(marker.getObject().getClass().equals(GalleryItem.class)) {
                    GalleryItem item = (GalleryItem) marker.getObject();
                    showToast(item.getName());
                }
                return false;
            }
        });
    }

    /**
     * Needs a fold or a project group; without either it shows a prompt and sends no request.
     */
    private void getMapPoints() {

        if (fold != null || projectGroup != null) {
        } else {
            showToast(R.string.select_gallery);
            return;
        }

        Map<String, String> params = new HashMap<>();
        // Page 0 with a size of 100000 asks for all matching items in a single page.
        params.put("page", "0");
        params.put("size", "100000");
        params.put("userFoldId", fold == null ? "" : String.valueOf(fold.getId()));
        params.put("teamId", projectGroup == null ? "" : String.valueOf(projectGroup.getId()));

        HttpClient.getInstance(getActivity()).get("https://server.example/client/userFile/pageFile", app.getUserToken(), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String result) {
                dismissLoadingDialog();
                GalleryData data = GsonUtil.parserJsonToBean(result, GalleryData.class);
                // A null result or null content shows a no-data toast and leaves any existing
                // clusters in place.
                if (data != null && data.getContent() != null) {
                    mapPointList = data.getContent();

                    Map<String, Object> params = new HashMap<>();
                    if(mapPointList.size() > 0) {
                        params.put("lng", mapPointList.get(0).getLng());
                        params.put("lat", mapPointList.get(0).getLat());
                    } else {
                        params.put("lng", app.getAMapLocation().getLongitude());
                        params.put("lat", app.getAMapLocation().getLatitude());
                    }
                    addUserClustersToMap(mapPointList);
                } else {
                    showToast(R.string.no_data);
                }

            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    private ClusterOverlay clusterOverlay;
    /**
     * Cluster radius in dp, converted to pixels when the overlay is built.
     */
    private int clusterRadius = 48;
    private Map<Integer, Drawable> mBackDrawAbles = new HashMap<Integer, Drawable>();
    private void addUserClustersToMap(final List<GalleryItem> mapPoints) {

        // The old overlay gets onDestroy before a new one is created, so repeated loads do not
        // stack overlays.
        if(clusterOverlay != null) {
            clusterOverlay.onDestroy();
            clusterOverlay = null;
        }

        clusterOverlay = new ClusterOverlay(aMap, mapPoints,
                ViewUtil.dp2px(getActivity(), clusterRadius),
                getActivity());

        clusterOverlay.setOnClusterClickListener(new ClusterClickListener() {
            @Override
            public void onClick(Marker marker, List<GalleryItem> mapPoints) {
                // Only zooms in at level 18 or below. Example: a cluster of three items at zoom 15
                // animates to the box around those three points, with 10 px of padding.
                if (aMap.getCameraPosition().zoom <= 18.f) {
                    LatLngBounds.Builder builder = LatLngBounds.builder();
                    for (GalleryItem mapPoint : mapPoints) {
                        builder.include(new LatLng(mapPoint.getLat(), mapPoint.getLng()));
                    }
                    LatLngBounds bounds = builder.build();
                    aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map view's lifecycle is forwarded from the fragment's onResume, onPause and
        // onDestroyView, and must stay paired with them.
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
    }

    /**
     * Keyed by sender uid, holding one marker per user; addCustomMarker fills it asynchronously.
     */
    Map<Long, Marker> markerMap = new HashMap<>();

    /**
     * Works in two passes. The first removes markers whose user is not in the list (contains
     * relies on MapUser equality). The second moves known users' markers and creates markers for
     * new users.
     */
    public void updateMap(List<MapUser> mapUserList) {
        LogUtil.d("---updateMap-", "---");
        showToast("---updateMap- " + mapUserList.size());

        // remove markers of users no longer in the list
        Iterator it = markerMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            Marker marker = (Marker) pair.getValue();
            if(!mapUserList.contains((MapUser) marker.getObject())) {
                // Removing through the iterator keeps the iteration valid; the map marker is then
                // removed as well.
                it.remove(); // avoids a ConcurrentModificationException
                marker.remove();
            }
        }

        for (final MapUser mapUser : mapUserList) {
            Marker marker = markerMap.get(mapUser.getSenderUid());
            if(marker != null) {
                marker.setPosition(new LatLng(mapUser.getLat(), mapUser.getLng()));
            } else {
                // The marker appears only after the avatar loads, so a second updateMap before
                // then can start another load for the same user; the put in addCustomMarker then
                // drops the older marker.
                addCustomMarker(mapUser);
            }
        }
    }

   /**
    * Written by each avatar load and read in that load's callback right after, so it holds the
    * icon from the latest load to finish.
    */
   BitmapDescriptor bitmapDescriptor;
    /**
     * Inflates the marker layout, loads the avatar as a bitmap with no disk caching and a 20%
     * thumbnail, then renders the whole view into a marker icon. The listener is called only from
     * onResourceReady, so a failed load adds no marker.
     */
    private void customizeMarkerIcon(String headerImgUrl, final OnMarkerIconLoadListener listener) {
        final View markerView = LayoutInflater.from(getActivity()).inflate(R.layout.marker_layout, null);
        final CircleImageView icon = (CircleImageView) markerView.findViewById(R.id.marker_item_icon);
        Glide.with(this)
                .load(headerImgUrl)
                .asBitmap()
                .thumbnail(0.2f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                icon.setImageBitmap(resource);
                // With a thumbnail request this callback can run for the thumbnail and again for
                // the full image; each run adds a marker, and the put in addCustomMarker removes
                // the earlier one.
                bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(ViewUtil.convertViewToBitmap(markerView));
                listener.markerIconLoadingFinished(markerView);
            }
   });
    }

    private void addCustomMarker(final MapUser mapUser) {
        String headerImgUrl = mapUser.getSenderInfo().getHeadImg();

        final MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.setFlat(true);
        // A flat marker centred on the user's position rather than anchored at its bottom edge.
        markerOptions.anchor(0.5f,0.5f);
        markerOptions.position(new LatLng(mapUser.getLat(),
                mapUser.getLng()));

        customizeMarkerIcon(headerImgUrl, new OnMarkerIconLoadListener() {
            @Override
            public void markerIconLoadingFinished(View customMarkerView) {
                markerOptions.icon(bitmapDescriptor);
                Marker marker = aMap.addMarker(markerOptions);
                marker.setObject(mapUser);
                // put returns the marker previously stored for this uid. Removing it ensures only
                // one marker per user stays on the map.
                Marker oldMarker = markerMap.put(mapUser.getSenderUid(), marker);
                if (oldMarker != null) {
                    oldMarker.remove();
                }
            }
        });
    }

    /**
     * Callback used by customizeMarkerIcon once the avatar view has been rendered.
     */
    public interface OnMarkerIconLoadListener{

        void markerIconLoadingFinished(View markerView);

    }

}
