/*
 * Carries a map red packet's id and remark through getters; lat and lng have no accessors or
 * setters here and are filled only by deserialization.
 */
package com.zalvolio.gongpaipai.model;

import java.io.Serializable;

/**
 * 地图红包：可抢红包列表、红包推送和H5地图页面之间传递的对象。lat/lng 是红包在地图上的位置。
 */
public class MapRedPacket implements Serializable {

    private int id;
    private String remark;
    private double lat;
    private double lng;

    public int getId() {
        return id;
    }

    public String getRemark() {
        return remark;
    }
}
