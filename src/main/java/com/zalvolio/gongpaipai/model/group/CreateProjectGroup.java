/*
 * Request object for creating a project group: the constructor takes only the name and gives every
 * other field a default, and the setters then change single settings. Each int field is a 0/1 flag
 * whose values are named by the paired constants, but the setters do not limit them to 0 or 1.
 * Unlike ProjectGroup, it does not implement Serializable.
 */
package com.zalvolio.gongpaipai.model.group;

public class CreateProjectGroup {
    private String  teamName;//项目组名称
    private int     isPublic;//是否公开项目组搜索 '是否公开项目组搜索：0 否、1 是',
    private int     isAllowInvites;//'是否允许组员邀请好友加入项目组：0 否、1 是',
    /**
     * It has no inline comment, but it pairs with the INVITE_NEED_CONFIRM constants and defaults
     * to 0.
     */
    private int     isInviteNeedConfirm;
    private String  description;//项目组的简要描述
    private int     isClose;
    public static final int PUBLIC_YES = 1;
    public static final int PUBLIC_NO = 0;
    public static final int ALLOW_INVITES_YES = 1;
    public static final int ALLOW_INVITES_NO = 0;
    public static final int INVITE_NEED_CONFIRM_YES = 1;
    public static final int INVITE_NEED_CONFIRM_NO = 0;
    public static final int CLOSE_NO = 0;
    public static final int CLOSE_YES = 1;

    /**
     * Example: new CreateProjectGroup("Site A") gives isPublic 1, isAllowInvites 1,
     * isInviteNeedConfirm 0, isClose 0 and an empty, non-null description.
     */
    public CreateProjectGroup(String teamName) {
        this.teamName = teamName;
        this.isPublic = PUBLIC_YES;
        this.isAllowInvites = ALLOW_INVITES_YES;
        this.isInviteNeedConfirm = INVITE_NEED_CONFIRM_NO;
        this.description = "";
        this.isClose = CLOSE_NO;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public int getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(int isPublic) {
        this.isPublic = isPublic;
    }

    public int getIsAllowInvites() {
        return isAllowInvites;
    }

    public void setIsAllowInvites(int isAllowInvites) {
        this.isAllowInvites = isAllowInvites;
    }

    public int getIsInviteNeedConfirm() {
        return isInviteNeedConfirm;
    }

    public void setIsInviteNeedConfirm(int isInviteNeedConfirm) {
        this.isInviteNeedConfirm = isInviteNeedConfirm;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getIsClose() {
        return isClose;
    }

    public void setIsClose(int isClose) {
        this.isClose = isClose;
    }
}
