/*
 * Callback that receives a tapped cluster marker together with the items grouped under it.
 */
package com.zalvolio.gongpaipai.widget.Cluster;

import com.amap.api.maps.model.Marker;
import com.zalvolio.gongpaipai.model.gallery.GalleryItem;

import java.util.List;

public interface ClusterClickListener {
    void onClick(Marker marker, List<GalleryItem> clusterItems);
}
