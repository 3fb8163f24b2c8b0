/*
 * Notice record in which only read has a setter, so a notice can be marked read locally. Every
 * other field comes from deserialization. content is HTML and needs to be rendered as HTML rather
 * than shown as plain text.
 */
package com.zalvolio.gongpaipai.model.user;

import java.io.Serializable;

/**
 * 系统公告。content 是 HTML，nickname 是发布者。作为 Intent 附加数据传递，所以可序列化。
 */
public class Notice implements Serializable {

    private long id;
    private String title;
    private String content;
    private String nickname;
    private String createDtm;
    private boolean read;//是否已读

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getNickname() {
        return nickname;
    }

    public String getCreateDtm() {
        return createDtm;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
