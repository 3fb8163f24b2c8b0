/*
 * Pairs the member list with the inherited totalPages; content stays null until deserialized.
 */
package com.zalvolio.gongpaipai.model.group;

import com.zalvolio.gongpaipai.model.PageInfo;

import java.util.List;

/**
 * 一页项目组成员。
 */
public class MemberData extends PageInfo {
    private List<Member> content;

    public List<Member> getContent() {
        return content;
    }
}
