/*
 * Pairs the message list with the inherited totalPages; content stays null until deserialized.
 */
package com.zalvolio.gongpaipai.model.user;

import com.zalvolio.gongpaipai.model.PageInfo;

import java.util.List;

/**
 * 一页申请消息。
 */
public class MessageData extends PageInfo {
    private List<Message> content;

    public List<Message> getContent() {
        return content;
    }
}
