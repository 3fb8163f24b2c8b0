/*
 * Read-only cloud file record: every field comes from deserialization and has only a getter.
 * Coordinates are doubles. userId identifies the uploader, while senderInfo carries their display
 * details. createDtm stays the server's string, unparsed.
 */
package com.zalvolio.gongpaipai.model.gallery;

import com.zalvolio.gongpaipai.model.group.OwnerInfo;

import java.io.Serializable;

/**
 * 云端的一个文件（图片或视频）。Fold 用它做封面，所以可序列化；它也以 JSON 交给 H5 地图页面再传回来。
 */
public class GalleryItem implements Serializable {

    private long id;
    private String name;
    private String fileUrl;
    private String type;//image 或 video
    private double lat;
    private double lng;
    private long userId;//上传者
    /**
     * OwnerInfo must stay Serializable, because a Fold holding this item as its cover is
     * serialized together with it.
     */
    private OwnerInfo senderInfo;
    private String createDtm;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getType() {
        return type;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public long getUserId() {
        return userId;
    }

    public OwnerInfo getSenderInfo() {
        return senderInfo;
    }

    public String getCreateDtm() {
        return createDtm;
    }
}
