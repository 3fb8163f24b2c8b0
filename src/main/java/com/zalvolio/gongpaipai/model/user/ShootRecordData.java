/*
 * Write-only request record: setters fill it for serialization and there are no getters. The class
 * never checks recordDtm against the stated format.
 */
package com.zalvolio.gongpaipai.model.user;

/**
 * 一次拍摄记录：时间（yyyy-MM-dd HH:mm:ss）、项目名称和拍摄模式名。先存在本地，登录后提交。
 */
public class ShootRecordData {

    private String recordDtm;
    private String projectName;
    private String type;

    public void setRecordDtm(String recordDtm) {
        this.recordDtm = recordDtm;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setType(String type) {
        this.type = type;
    }
}
