/*
 * Read-only display data filled by deserialization, with getters only and no checks.
 */
package com.zalvolio.gongpaipai.model.user;

/**
 * 申请消息的附加信息：申请人头像、昵称和项目组名称。
 */
public class ExtraInfo {

    private String headImg;
    private String nickname;
    private String teamName;

    public String getHeadImg() {
        return headImg;
    }

    public String getNickname() {
        return nickname;
    }

    public String getTeamName() {
        return teamName;
    }
}
