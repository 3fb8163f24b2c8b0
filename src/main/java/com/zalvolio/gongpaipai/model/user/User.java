/*
 * Holds one user's profile and account state: id and token, contact and job text, binding flags,
 * VIP fields, usage counters, message counts, the default and full ProjectGroup and Fold lists,
 * and storage totals. Apart from isVip, every method is a plain getter or setter with no checks.
 * isVip works out VIP standing from vipStatus alone and ignores vipExpiredDtm and vipForever.
 * Because the class is Serializable, every object it references, including any Fold or
 * ProjectGroup value and the list objects themselves, must also be serializable, or serializing a
 * User throws.
 */
package com.zalvolio.gongpaipai.model.user;

import com.zalvolio.gongpaipai.model.fold.Fold;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;

import java.io.Serializable;
import java.util.List;

public class User implements Serializable{

    private long id;
    /**
     * Kept alongside the profile data, so serializing a User writes the token out as well.
     */
    private String token;
    private String headImg;
    private String phone;
    private String nickname;
    private String industry;
    private String job;
    /**
     * An int flag rather than a boolean, like bindQq below, and the shown code gives no meaning to
     * any specific value.
     */
    private int bindWx;
    private int bindQq;
    private String selfCode;
    /**
     * Stored as text, and isVip does not read it, so a past date here does not change isVip's
     * answer.
     */
    private String vipExpiredDtm;
    /**
     * A String rather than a boolean, and isVip does not read this field either.
     */
    private String vipForever;
    private int vipStatus;
    /**
     * This and the other counters below stay at 0 until their setter runs.
     */
    private int takeNum;
    private int teamNum;
    private int teamMemberNum;
    private int teamPhotoNum;
    private int inviteTol;
    private int ranking;
    /**
     * messageNum, teamMessageNum and noticeMessageNum are set separately, and nothing here keeps
     * messageNum equal to the sum of the other two.
     */
    private int messageNum;
    private int teamMessageNum;
    private int noticeMessageNum;
    /**
     * Holds a whole ProjectGroup object rather than a name string, and stays null until it is set.
     */
    private ProjectGroup defaultTeamName;
    private Fold defaultFold;
    /**
     * List references are stored as passed, so later changes to the caller's list show through
     * getFolds. The field is null until it is set.
     */
    private List<Fold> folds;
    private List<ProjectGroup> teamVOList;
    /**
     * Totals are int while the used amounts are double, so in a comparison such as used > total
     * Java widens the int to double first.
     */
    private int totalFoldSize;
    private double totalUsedFoldSize;
    private int totalTeamSize;
    private double totalUsedTeamSize;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public int getBindWx() {
        return bindWx;
    }

    public void setBindWx(int bindWx) {
        this.bindWx = bindWx;
    }

    public int getBindQq() {
        return bindQq;
    }

    public void setBindQq(int bindQq) {
        this.bindQq = bindQq;
    }

    public String getSelfCode() {
        return selfCode;
    }

    public void setSelfCode(String selfCode) {
        this.selfCode = selfCode;
    }

    public String getVipExpiredDtm() {
        return vipExpiredDtm;
    }

    public void setVipExpiredDtm(String vipExpiredDtm) {
        this.vipExpiredDtm = vipExpiredDtm;
    }

    public String getVipForever() {
        return vipForever;
    }

    public void setVipForever(String vipForever) {
        this.vipForever = vipForever;
    }

    public int getVipStatus() {
        return vipStatus;
    }

    public void setVipStatus(int vipStatus) {
        this.vipStatus = vipStatus;
    }
    /**
     * True only for vipStatus 2 or 3. A status of 1, or the default 0 of a new User, gives false,
     * while 3 gives true, and no other field is read.
     */
    public boolean isVip(){
        return vipStatus==2||vipStatus==3;
    }

    public int getTakeNum() {
        return takeNum;
    }

    public void setTakeNum(int takeNum) {
        this.takeNum = takeNum;
    }

    public int getTeamNum() {
        return teamNum;
    }

    public void setTeamNum(int teamNum) {
        this.teamNum = teamNum;
    }

    public int getTeamMemberNum() {
        return teamMemberNum;
    }

    public void setTeamMemberNum(int teamMemberNum) {
        this.teamMemberNum = teamMemberNum;
    }

    public int getTeamPhotoNum() {
        return teamPhotoNum;
    }

    public void setTeamPhotoNum(int teamPhotoNum) {
        this.teamPhotoNum = teamPhotoNum;
    }

    public int getInviteTol() {
        return inviteTol;
    }

    public void setInviteTol(int inviteTol) {
        this.inviteTol = inviteTol;
    }

    public int getRanking() {
        return ranking;
    }

    public void setRanking(int ranking) {
        this.ranking = ranking;
    }

    public int getMessageNum() {
        return messageNum;
    }

    public void setMessageNum(int messageNum) {
        this.messageNum = messageNum;
    }

    public int getTeamMessageNum() {
        return teamMessageNum;
    }

    public void setTeamMessageNum(int teamMessageNum) {
        this.teamMessageNum = teamMessageNum;
    }

    public int getNoticeMessageNum() {
        return noticeMessageNum;
    }

    public void setNoticeMessageNum(int noticeMessageNum) {
        this.noticeMessageNum = noticeMessageNum;
    }

    public ProjectGroup getDefaultTeamName() {
        return defaultTeamName;
    }

    public void setDefaultTeamName(ProjectGroup defaultTeamName) {
        this.defaultTeamName = defaultTeamName;
    }

    public Fold getDefaultFold() {
        return defaultFold;
    }

    public void setDefaultFold(Fold defaultFold) {
        this.defaultFold = defaultFold;
    }

    public List<Fold> getFolds() {
        return folds;
    }

    public void setFolds(List<Fold> folds) {
        this.folds = folds;
    }

    public List<ProjectGroup> getTeamVOList() {
        return teamVOList;
    }

    public void setTeamVOList(List<ProjectGroup> teamVOList) {
        this.teamVOList = teamVOList;
    }

    public int getTotalFoldSize() {
        return totalFoldSize;
    }

    public void setTotalFoldSize(int totalFoldSize) {
        this.totalFoldSize = totalFoldSize;
    }

    public double getTotalUsedFoldSize() {
        return totalUsedFoldSize;
    }

    public void setTotalUsedFoldSize(double totalUsedFoldSize) {
        this.totalUsedFoldSize = totalUsedFoldSize;
    }

    public int getTotalTeamSize() {
        return totalTeamSize;
    }

    public void setTotalTeamSize(int totalTeamSize) {
        this.totalTeamSize = totalTeamSize;
    }

    public double getTotalUsedTeamSize() {
        return totalUsedTeamSize;
    }

    public void setTotalUsedTeamSize(double totalUsedTeamSize) {
        this.totalUsedTeamSize = totalUsedTeamSize;
    }
}
