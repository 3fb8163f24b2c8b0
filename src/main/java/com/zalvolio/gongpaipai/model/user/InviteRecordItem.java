/*
 * Holds one invite record as four strings: invite time, head image, name and phone. It has the
 * same four fields as ActVipUser, but the two types share no supertype, so converting one into the
 * other means copying each field.
 */
package com.zalvolio.gongpaipai.model.user;

public class InviteRecordItem {

    private String inviteDtm;
    private String beInviteHeadImg;
    private String beInviteUserName;
    private String beInviteUserPhone;

    public String getInviteDtm() {
        return inviteDtm;
    }

    public void setInviteDtm(String inviteDtm) {
        this.inviteDtm = inviteDtm;
    }

    public String getBeInviteHeadImg() {
        return beInviteHeadImg;
    }

    public void setBeInviteHeadImg(String beInviteHeadImg) {
        this.beInviteHeadImg = beInviteHeadImg;
    }

    public String getBeInviteUserName() {
        return beInviteUserName;
    }

    public void setBeInviteUserName(String beInviteUserName) {
        this.beInviteUserName = beInviteUserName;
    }

    public String getBeInviteUserPhone() {
        return beInviteUserPhone;
    }

    public void setBeInviteUserPhone(String beInviteUserPhone) {
        this.beInviteUserPhone = beInviteUserPhone;
    }
}
