/*
 * Serializable model of one project group: settings flags, member and media counts, storage
 * figures, the creator, and nested TeamFunction, TeamInfo and TeamMemberToTeamInfo objects.
 * Identity is the id alone, since equals and hashCode read only id, so two instances with the same
 * id match in hash sets and maps even when every other field differs. It implements ItemTitle by
 * returning teamName from getTitle. The setters store values as given and keep no field in step
 * with any other.
 */
package com.zalvolio.gongpaipai.model.group;

import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.widget.draggridview.ItemTitle;

import java.io.Serializable;
import java.util.Objects;

public class ProjectGroup implements Serializable, ItemTitle {
    private long id; //项目组Id
    private String teamCode;//项目组code
    private String teamName;//项目组名称
    private int isPublic;//是否公开项目组搜索：0 否、1 是
    private int isAllowInvites;//是否允许组员邀请好友加入项目组：0 否、1 是',
    private int isInviteNeedConfirm;
    /**
     * Nothing here keeps affiliationsCount at or below maxUsers; the two are set independently.
     */
    private int maxUsers;//项目组最大组员数
    private int affiliationsCount;//项目组当前组员数
    private String description;//项目组描述
    private String createDtm;//创建时间
    private String coverImage;//封面图
    private int    teamPhotoNum;  //项目组相册影像个数
    private int    teamChatRecordNum;//项目组聊天记录个数
    private int    creatorId;
    /**
     * When a group is serialized, creatorInfo, selfTeamInfo and the other object fields must be
     * serializable if they are non-null; TeamFunction and TeamMemberToTeamInfo implement
     * Serializable.
     */
    private User   creatorInfo;
    private TeamFunction teamFunction;//项目组功能：聊天视频等
    private TeamInfo       selfTeamInfo;//当前用户在项目组中身份
    /**
     * newMessage and newMessageCount are separate fields, and setting one never updates the other,
     * so a count of 3 can sit beside newMessage false.
     */
    private boolean        newMessage;//是否有新消息
    private int newMessageCount;//消息数量
    /**
     * A group whose available field was never set reads as 0, the value its comment gives for
     * unusable.
     */
    private int            available;//项目组是否可用 0 不可用，1可用
    private TeamMemberToTeamInfo teamMemberToTeamInfo;
    private double          usedSize;//已使用容量
    /**
     * A 0/1 flag according to its comment, while canSetSize is a separate int; no code here links
     * either of them to usedSize.
     */
    private int setSize;//设置容量flag 0、无效 1、有效
    private int canSetSize;//能设置容量


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTeamCode() {
        return teamCode;
    }

    public void setTeamCode(String teamCode) {
        this.teamCode = teamCode;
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

    public int getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }

    public int getAffiliationsCount() {
        return affiliationsCount;
    }

    public void setAffiliationsCount(int affiliationsCount) {
        this.affiliationsCount = affiliationsCount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreateDtm() {
        return createDtm;
    }

    public void setCreateDtm(String createDtm) {
        this.createDtm = createDtm;
    }

    public int getTeamPhotoNum() {
        return teamPhotoNum;
    }

    public void setTeamPhotoNum(int teamPhotoNum) {
        this.teamPhotoNum = teamPhotoNum;
    }

    public int getTeamChatRecordNum() {
        return teamChatRecordNum;
    }

    public void setTeamChatRecordNum(int teamChatRecordNum) {
        this.teamChatRecordNum = teamChatRecordNum;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public int getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(int creatorId) {
        this.creatorId = creatorId;
    }

    public User getCreatorInfo() {
        return creatorInfo;
    }

    public void setCreatorInfo(User creatorInfo) {
        this.creatorInfo = creatorInfo;
    }

    public TeamFunction getTeamFunction() {
        return teamFunction;
    }

    public void setTeamFunction(TeamFunction teamFunction) {
        this.teamFunction = teamFunction;
    }

    public TeamInfo getSelfTeamInfo() {
        return selfTeamInfo;
    }

    public void setSelfTeamInfo(TeamInfo selfTeamInfo) {
        this.selfTeamInfo = selfTeamInfo;
    }

    public boolean isNewMessage() {
        return newMessage;
    }

    public void setNewMessage(boolean newMessage) {
        this.newMessage = newMessage;
    }

    public TeamMemberToTeamInfo getTeamMemberToTeamInfo() {
        return teamMemberToTeamInfo;
    }

    public void setTeamMemberToTeamInfo(TeamMemberToTeamInfo teamMemberToTeamInfo) {
        this.teamMemberToTeamInfo = teamMemberToTeamInfo;
    }

    public double getUsedSize() {
        return usedSize;
    }

    public void setUsedSize(double usedSize) {
        this.usedSize = usedSize;
    }

    public int getSetSize() {
        return setSize;
    }

    public void setSetSize(int setSize) {
        this.setSize = setSize;
    }

    public int getCanSetSize() {
        return canSetSize;
    }

    public void setCanSetSize(int canSetSize) {
        this.canSetSize = canSetSize;
    }

    public int getNewMessageCount() {
        return newMessageCount;
    }

    public void setNewMessageCount(int newMessageCount) {
        this.newMessageCount = newMessageCount;
    }

    public int getAvailable() {
        return available;
    }

    public void setAvailable(int available) {
        this.available = available;
    }

    /**
     * Uses getClass rather than instanceof, so a subclass instance never equals a plain
     * ProjectGroup, and then compares only id. Example: id 7 named "A" equals id 7 named "B",
     * while ids 7 and 8 differ. Because an unset id is 0, two groups that were never given ids
     * also compare equal.
     */
    @Override
    public boolean equals(Object o){
        if (this==o){
            return true;
        }
        if (o==null || getClass() != o.getClass()){
            return false;
        }
        ProjectGroup that = (ProjectGroup) o;

        return id==that.id ? true :false;
    }

    /**
     * Hashes the boxed id alone, so it stays consistent with equals: equal ids always give equal
     * hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }


    /**
     * Supplies teamName as the ItemTitle title and returns null if no name has been set.
     */
    @Override
    public String getTitle() {
        return teamName;
    }
}
