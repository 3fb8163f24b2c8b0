/*
 * Adds the message list to the inherited totalPages; content stays null until deserialization
 * fills it.
 */
package com.zalvolio.gongpaipai.model.group;

import com.zalvolio.gongpaipai.model.PageInfo;

import java.util.List;

/**
 * 一页聊天记录（服务端按时间倒序给出）。
 */
public class ChatMessageData extends PageInfo {
    private List<ChatMessage> content;

    public List<ChatMessage> getContent() {
        return content;
    }
}
