/*
 * User summary with getters and setters for every field except vip, which is read-only. Instances
 * are built in code as well as parsed. A locally built one therefore has vip false, and self
 * false, until someone sets them.
 */
package com.zalvolio.gongpaipai.model.group;

import java.io.Serializable;

/**
 * 用户简要信息（消息发送者、成员、上传者）。ChatMessage 会放进 Intent，所以可序列化。
 * self 表示是否当前用户本人，决定聊天气泡在哪一侧。
 */
public class OwnerInfo implements Serializable {

    /**
     * 0 until set, for locally built instances.
     */
    private long uid;
    private String headImg;
    private String nickname;
    private String phone;
    private boolean vip;
    /**
     * Defaults to false. Set it explicitly for the current user, because nothing here works it
     * out.
     */
    private boolean self;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isVip() {
        return vip;
    }

    public boolean isSelf() {
        return self;
    }

    public void setSelf(boolean self) {
        this.self = self;
    }
}
