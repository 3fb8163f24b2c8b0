/*
 * Holds one local watermarked file as plain getters and setters over path, name, capture time,
 * project index and shoot mode. Nothing is checked, so each field keeps its Java default (null or
 * 0) until set. The class is Serializable, so the ShootMode value must be serializable too, or
 * writing the object fails.
 */
package com.zalvolio.gongpaipai.model;

import java.io.Serializable;

/**
 * 本地水印文件：路径、文件名、拍摄时间（毫秒，取自文件名）、项目序号和拍摄模式。
 */
public class FileItem implements Serializable {

    private String path;
    private String name;
    /**
     * Milliseconds. This class never parses the file name; the caller works out the value and
     * passes it to setTime.
     */
    private long time;
    private int projectIndex;
    private ShootMode shootMode;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getProjectIndex() {
        return projectIndex;
    }

    public void setProjectIndex(int projectIndex) {
        this.projectIndex = projectIndex;
    }

    public ShootMode getShootMode() {
        return shootMode;
    }

    public void setShootMode(ShootMode shootMode) {
        this.shootMode = shootMode;
    }
}
