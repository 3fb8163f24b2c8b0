/*
 * Holds one invited person's display data as four plain strings: name, head image, phone and
 * invite time. No value is parsed or checked, so each string is kept exactly as it was set.
 */
package com.zalvolio.gongpaipai.model.user;

public class ActVipUser {

    private String beInviteUserName;
    private String beInviteHeadImg;
    private String beInviteUserPhone;
    /**
     * Stored as text, so nothing here parses it or checks that it is a valid time.
     */
    private String inviteDtm;

    public String getBeInviteUserName() {
        return beInviteUserName;
    }

    public void setBeInviteUserName(String beInviteUserName) {
        this.beInviteUserName = beInviteUserName;
    }

    public String getBeInviteHeadImg() {
        return beInviteHeadImg;
    }

    public void setBeInviteHeadImg(String beInviteHeadImg) {
        this.beInviteHeadImg = beInviteHeadImg;
    }

    public String getBeInviteUserPhone() {
        return beInviteUserPhone;
    }

    public void setBeInviteUserPhone(String beInviteUserPhone) {
        this.beInviteUserPhone = beInviteUserPhone;
    }

    public String getInviteDtm() {
        return inviteDtm;
    }

    public void setInviteDtm(String inviteDtm) {
        this.inviteDtm = inviteDtm;
    }
}
