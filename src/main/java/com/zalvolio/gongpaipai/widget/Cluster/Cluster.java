/*
 * Groups gallery items around a fixed map position and holds the marker drawn for them. The center
 * never moves as items are added. Equality and hash use the first item's id joined with the item
 * count, so two clusters with the same first item and size are equal.
 */
package com.zalvolio.gongpaipai.widget.Cluster;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.zalvolio.gongpaipai.model.gallery.GalleryItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Cluster {
    private LatLng mLatLng;
    private List<GalleryItem> mClusterItems;
    private Marker mMarker;

    public Cluster(LatLng latLng) {
        mLatLng = latLng;
        mClusterItems = new ArrayList<>();
    }

    /**
     * 添加一个聚合点
     */
    public void addClusterItem(GalleryItem clusterItem) {
        mClusterItems.add(clusterItem);
    }

    /**
     * 获取聚合元素的数量
     */
    public int getClusterCount() {
        return mClusterItems.size();
    }

    /**
     * 获取该聚合的中心点
     */
    public LatLng getCenterLatLng() {
        return mLatLng;
    }

    public void setMarker(Marker marker){
        mMarker = marker;
    }

    public Marker getMarker(){
        return mMarker;
    }

    public List<GalleryItem> getClusterItems() {
        return mClusterItems;
    }

    /**
     * Builds keys like "42_3" for first-item id 42 and three items, the same format ClusterOverlay
     * uses for its icon cache. It requires at least one item, or get(0) throws.
     */
    String getEquals(){
       return mClusterItems.get(0).getId() + "_" + mClusterItems.size();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Cluster cluster = (Cluster) o;
        return Objects.equals(getEquals(), cluster.getEquals());
    }

    @Override
    public int hashCode() {
        return Objects.hash(mClusterItems.get(0).getId() + "_" + mClusterItems.size());
    }
}
