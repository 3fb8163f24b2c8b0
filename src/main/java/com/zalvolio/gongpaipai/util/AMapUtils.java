/*
 * Converts app coordinates to the AMap SDK's own LatLng type and lets the SDK measure; both
 * arguments must be non-null.
 */
package com.zalvolio.gongpaipai.util;

import com.zalvolio.gongpaipai.model.LatLng;

/**
 * 高德地图工具：把应用自己的 LatLng 交给高德 SDK 计算。
 */
public class AMapUtils {

    /**
     * 描述：两点间的直线距离（米）
     */
    public static float calculateLineDistance(LatLng start, LatLng end) {
        // Fully qualified names are needed because this class and the model LatLng share simple
        // names with the SDK types.
        return com.amap.api.maps.AMapUtils.calculateLineDistance(
                new com.amap.api.maps.model.LatLng(start.getLat(), start.getLng()),
                new com.amap.api.maps.model.LatLng(end.getLat(), end.getLng()));
    }
}
