/*
 * Holds only the current user's member record id, read-only and filled by deserialization.
 */
package com.zalvolio.gongpaipai.model.group;

import java.io.Serializable;

/**
 * 当前用户在项目组中的身份。ProjectGroup 持有它，所以可序列化。
 */
public class TeamInfo implements Serializable {

    private long teamMemberId;

    public long getTeamMemberId() {
        return teamMemberId;
    }
}
