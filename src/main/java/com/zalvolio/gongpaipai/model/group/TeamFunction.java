/*
 * Serializable holder for the chatId and mediaId strings that a ProjectGroup carries in its
 * teamFunction field; both stay null until set.
 */
package com.zalvolio.gongpaipai.model.group;

import java.io.Serializable;

public class TeamFunction implements Serializable {
    private String chatId;
    private String mediaId;

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }
}
