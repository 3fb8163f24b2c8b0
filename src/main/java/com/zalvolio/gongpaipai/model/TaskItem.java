/*
 * Data record for one upload task, saved as a table row. Setters fill it before saving and getters
 * read it back, with no checks, so any unset field stays 0 or null. Because the columns are
 * generated from the declared fields, adding, renaming or retyping a field changes the table
 * definition, and new fields need an upgrade path for existing databases. status, updateTime, sort
 * and cloudFileUrl have only setters here. Their values still reach the table, because the mapping
 * goes by fields, not getters.
 */
package com.zalvolio.gongpaipai.model;

import java.io.Serializable;

/**
 * 上传任务。SqlHelper 把本类声明的每个字段映射成表 TaskItem 的一列，所以这里只放普通字段
 * （不要加静态字段，包括 serialVersionUID），并保留公开的无参构造。
 */
public class TaskItem implements Serializable {

    /**
     * Row id; stays 0 until setId is called.
     */
    private long id;
    private String localFileName;
    private String filePath;
    /**
     * Read this together with cloudType, which says whether the id names a folder or a group.
     */
    private String cloudFoldId;//文件夹id或项目组id
    private int cloudType;//0 文件夹，1 项目组
    private String fileType;//image 或 video
    /**
     * Coordinates are kept as strings here, unlike the doubles in LatLng and GalleryItem, so
     * callers convert them both ways.
     */
    private String lng;
    private String lat;
    private String cloudFoldName;
    private int status;//0 待上传，1 已上传
    /**
     * The class never fills the timestamps itself; whatever value and unit the caller passes is
     * stored.
     */
    private long createTime;
    private long updateTime;
    private int sort;
    private String cloudFileUrl;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLocalFileName() {
        return localFileName;
    }

    public void setLocalFileName(String localFileName) {
        this.localFileName = localFileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getCloudFoldId() {
        return cloudFoldId;
    }

    public void setCloudFoldId(String cloudFoldId) {
        this.cloudFoldId = cloudFoldId;
    }

    public int getCloudType() {
        return cloudType;
    }

    public void setCloudType(int cloudType) {
        this.cloudType = cloudType;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getCloudFoldName() {
        return cloudFoldName;
    }

    public void setCloudFoldName(String cloudFoldName) {
        this.cloudFoldName = cloudFoldName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setCloudFileUrl(String cloudFileUrl) {
        this.cloudFileUrl = cloudFileUrl;
    }
}
