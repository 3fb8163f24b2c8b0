/*
 * Pairs the notice list with the inherited totalPages; content stays null until deserialized.
 */
package com.zalvolio.gongpaipai.model.user;

import com.zalvolio.gongpaipai.model.PageInfo;

import java.util.List;

/**
 * 一页系统公告。
 */
public class NoticeData extends PageInfo {
    private List<Notice> content;

    public List<Notice> getContent() {
        return content;
    }
}
