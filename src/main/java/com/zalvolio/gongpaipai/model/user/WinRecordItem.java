package com.zalvolio.gongpaipai.model.user;

/**
 * 某月获奖名单的一行。
 */
public class WinRecordItem {

    private String headImg;
    private String nickname;
    private String phone;
    private int inviteNum;//邀请人数

    public String getHeadImg() {
        return headImg;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhone() {
        return phone;
    }

    public int getInviteNum() {
        return inviteNum;
    }
}
