/*
 * Request body holding only the feedback text, fixed at construction.
 */
package com.zalvolio.gongpaipai.model.user;

/**
 * 意见反馈的请求体。
 */
public class Feedback {

    private String content;

    public Feedback(String content) {
        this.content = content;
    }
}
