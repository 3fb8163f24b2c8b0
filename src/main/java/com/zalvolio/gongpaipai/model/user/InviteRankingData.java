/*
 * Wraps one list of InviteRankingItem entries in a PageInfo subclass, so the list travels with
 * PageInfo's members, and content stays null until it is set.
 */
package com.zalvolio.gongpaipai.model.user;

import com.zalvolio.gongpaipai.model.PageInfo;

import java.util.List;

public class InviteRankingData  extends PageInfo {
    private List<InviteRankingItem> content;

    public List<InviteRankingItem> getContent() {
        return content;
    }

    public void setContent(List<InviteRankingItem> content) {
        this.content = content;
    }
}
