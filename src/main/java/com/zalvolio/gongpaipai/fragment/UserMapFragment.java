/*
 * Shows the group's members as avatar markers on an AMap map and keeps those markers in step with
 * a list of MapUser objects. Once the map has loaded, the list is read from the hosting
 * ProjectGroupActivity, the camera is centred on its first user and updateMap reconciles markerMap
 * against it. A new marker appears only after Glide has loaded the avatar and drawn it into a
 * marker layout. That layout's bitmap reaches the add step through the bitmapDescriptor field. The
 * map view gets every lifecycle call forwarded, and the AMap and markers are dropped with the
 * view.
 */
package com.zalvolio.gongpaipai.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.zalvolio.gongpaipai.BaseFragment;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.activity.group.ProjectGroupActivity;
import com.zalvolio.gongpaipai.model.user.MapUser;
import com.zalvolio.gongpaipai.util.ViewUtil;
import com.zalvolio.gongpaipai.widget.CircleImageView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserMapFragment extends BaseFragment {
    /**
     * Accuracy-circle border at alpha 180 of 255; the fill below uses alpha 10, so it is nearly
     * transparent.
     */
    private static final int STROKE_COLOR = Color.argb(180, 3, 145, 255);
    private static final int FILL_COLOR = Color.argb(10, 0, 0, 180);
    private View contentView;
    private TextureMapView mapView;
    private AMap aMap;
    private UiSettings mUiSettings;
    private MyLocationStyle myLocationStyle;
    private ImageView mapType;

    /**
     * One marker per sender uid; each marker's object is the MapUser it shows.
     */
    Map<Long, Marker> markerMap = new HashMap<>();
    /**
     * Set by the Glide callback just before it calls the icon listener, which reads it at once.
     */
    BitmapDescriptor bitmapDescriptor;
    BridgeWebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_user_map, null);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mapView = (TextureMapView) contentView.findViewById(R.id.map);
        mapType = (ImageView) contentView.findViewById(R.id.map_type);

        // The map view must get onCreate with the saved state before init asks it for the AMap.
        mapView.onCreate(savedInstanceState);
        init();

        // Markers are placed only after the map has loaded.
        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                getMapPoints();
            }
        });

        mapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any type other than normal, such as satellite, switches back to normal on the
                // next tap.
                if(aMap.getMapType() == AMap.MAP_TYPE_NORMAL){
                    mapType.setImageResource(R.mipmap.main_map_mode_plain_normal);
                    aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                }else{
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
        // aMap is null on first use and again after onDestroyView, so the map is configured once
        // per created view.
        if (aMap == null) {
            aMap = mapView.getMap();

            mUiSettings = aMap.getUiSettings();//实例化UiSettings类对象
            mUiSettings.setScaleControlsEnabled(true);//控制比例尺控件是否显示
            mUiSettings.setMyLocationButtonEnabled(true); //显示默认的定位按钮
            aMap.setMyLocationEnabled(true);
            aMap.setTrafficEnabled(true);
            myLocationStyle = new MyLocationStyle();
            myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.gps_point));//自定义定位小蓝点的图标
            myLocationStyle.strokeColor(STROKE_COLOR);//自定义精度范围的圆形边框颜色
            myLocationStyle.strokeWidth(0f);//设置圆形的边框粗细
            myLocationStyle.radiusFillColor(FILL_COLOR);//自定义精度范围的圆形边框的填充色
            aMap.setMyLocationStyle(myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE));
        }

        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            // marker对象被点击时回调的接口
            // 返回 true 则表示接口已响应事件，否则返回false
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Only markers carrying a MapUser show the sender's nickname; returning false
                // keeps AMap's default click handling.
                if(marker.getObject().getClass().equals(MapUser.class)){
                    MapUser mapUser = (MapUser) marker.getObject();
                    showToast(mapUser.getSenderInfo().getNickname());
                }

                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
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
        // The markers belonged to the destroyed map, so aMap is cleared for the next init and
        // markerMap is emptied.
        mapView.onDestroy();
        aMap = null;
        markerMap.clear();
    }

    /**
     * Example: markers for uids 1 and 2 and a list of users 2 and 3 removes marker 1, moves marker
     * 2 and starts an avatar load for 3; membership is decided by MapUser equality.
     */
    public void updateMap(List<MapUser> mapUserList){
        Iterator<Map.Entry<Long,Marker>> iterator = markerMap.entrySet().iterator();
        while(iterator.hasNext()){
            Marker marker = iterator.next().getValue();
            if(!mapUserList.contains((MapUser)marker.getObject())){
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking markerMap; marker.remove then takes it off the map.
                iterator.remove();
                marker.remove();
            }
        }

        for(MapUser mapUser : mapUserList){
            Marker marker = markerMap.get(mapUser.getSenderUid());
            if(marker!=null){
                marker.setPosition(new LatLng(mapUser.getLat(), mapUser.getLng()));
            }else{
                addCustomMarker(mapUser);
            }
        }
    }

    private void getMapPoints(){
        // Requires a ProjectGroupActivity host; any other host makes this cast throw. A null or
        // empty list leaves the camera and markers untouched.
        List<MapUser> mapUserList = ((ProjectGroupActivity)getActivity()).mapUserList;

        if(mapUserList!=null && mapUserList.size()>0){
            // Centres on the first user at zoom 18.
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mapUserList.get(0).getLat(), mapUserList.get(0).getLng()), 18f));
            updateMap(mapUserList);
        }
    }

    private void customizeMarkerIcon(String url, final OnMarkerIconLoadListener listener){
        // A fresh layout per call, so concurrent avatar loads never draw into one shared view.
        final View markerView = LayoutInflater.from(getActivity()).inflate(R.layout.marker_layout, null);
        final CircleImageView icon = (CircleImageView) markerView.findViewById(R.id.marker_item_icon);
        // The avatar is not cached on disk, and a 20% thumbnail is requested first, so
        // onResourceReady can run more than once per load.
        Glide.with(this)
                .load(url)
                .asBitmap()
                .thumbnail(0.2f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .into(new SimpleTarget<Bitmap>(){

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        icon.setImageBitmap(resource);
                        bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(ViewUtil.convertViewToBitmap((markerView)));
                        listener.markerIconLoadingFinished(markerView);
                    }
                });
    }

    private void addCustomMarker(final MapUser mapUser) {
        String url = mapUser.getSenderInfo().getHeadImg();

        final MarkerOptions markerOptions = new MarkerOptions();
        // A flat marker lies on the map plane; anchor 0.5, 0.5 centres the icon on the user's
        // position.
        markerOptions.setFlat(true);
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.position(new LatLng(mapUser.getLat(), mapUser.getLng()));

        customizeMarkerIcon(url, new OnMarkerIconLoadListener() {
            @Override
            public void markerIconLoadingFinished(View view) {
                markerOptions.icon(bitmapDescriptor);
                Marker marker = aMap.addMarker(markerOptions);
                marker.setObject(mapUser);
                // A repeated callback or a second add for the same uid replaces the older marker,
                // leaving one per uid.
                Marker previous = markerMap.put(mapUser.getSenderUid(), marker);
                if (previous != null) {
                    previous.remove();
                }
            }
        });
    }

    public interface OnMarkerIconLoadListener{
        void markerIconLoadingFinished(View view);
    }
}
