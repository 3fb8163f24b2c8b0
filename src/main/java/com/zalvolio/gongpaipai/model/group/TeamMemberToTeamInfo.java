/*
 * Serializable link record holding a teamId, a userId and an isHistory value, attached to a
 * ProjectGroup through its teamMemberToTeamInfo field.
 */
package com.zalvolio.gongpaipai.model.group;

import java.io.Serializable;

public class TeamMemberToTeamInfo implements Serializable {
    private long teamId;
    /**
     * A String, unlike the int 0/1 flags used elsewhere in this package.
     */
    private String isHistory;
    private long userId;

    public long getTeamId() {
        return teamId;
    }

    public void setTeamId(long teamId) {
        this.teamId = teamId;
    }

    public String getIsHistory() {
        return isHistory;
    }

    public void setIsHistory(String isHistory) {
        this.isHistory = isHistory;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
