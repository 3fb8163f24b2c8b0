/*
 * Location message that is both built locally through setters and parsed from the socket. chatId
 * and fileUrl have only setters here. Equality and hashing use senderUid alone, so a newer
 * position from the same user equals the older one and replaces it as a key. lat, lng and
 * senderInfo play no part in equality.
 */
package com.zalvolio.gongpaipai.model.user;

import com.zalvolio.gongpaipai.model.group.OwnerInfo;

import java.util.Objects;

/**
 * 成员地图 websocket 上收发的位置消息。地图标记按 senderUid 对应用户，所以只按 senderUid 判断相等。
 */
public class MapUser {

    private String chatId;
    private long senderUid;
    private String fileUrl;//头像
    private OwnerInfo senderInfo;
    private double lat;
    private double lng;

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public long getSenderUid() {
        return senderUid;
    }

    public void setSenderUid(long senderUid) {
        this.senderUid = senderUid;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public OwnerInfo getSenderInfo() {
        return senderInfo;
    }

    public void setSenderInfo(OwnerInfo senderInfo) {
        this.senderInfo = senderInfo;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match only; null or other types are never equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Example: two messages from uid 5 at different coordinates are equal.
        return senderUid == ((MapUser) o).senderUid;
    }

    @Override
    public int hashCode() {
        // Must hash only senderUid, matching equals, or set and map lookups by user fail.
        return Objects.hash(senderUid);
    }
}
