/*
 * Immutable coordinate pair: the constructor sets both values, the getters read them, and there
 * are no setters.
 */
package com.zalvolio.gongpaipai.model;

import java.io.Serializable;

/**
 * 经纬度。也是地图H5页面传来的JSON（{"lat":…,"lng":…}），所以字段名就是JSON的键。
 */
public class LatLng implements Serializable {

    private double lat;
    private double lng;

    /**
     * Latitude comes first, then longitude; passing them the other way round puts the point
     * somewhere else.
     */
    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
