/*
 * Has the same shape as InviteRankingData but carries InviteRecordItem entries. The list reference
 * is stored as passed and stays null until setContent runs.
 */
package com.zalvolio.gongpaipai.model.user;

import com.zalvolio.gongpaipai.model.PageInfo;

import java.util.List;

public class InviteRecordData  extends PageInfo {
    private List<InviteRecordItem> content;

    public List<InviteRecordItem> getContent() {
        return content;
    }

    public void setContent(List<InviteRecordItem> content) {
        this.content = content;
    }
}
