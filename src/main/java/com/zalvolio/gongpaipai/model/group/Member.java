/*
 * Member record filled by deserialization. remark is the only field with a setter, so it is the
 * one value that can change locally after loading.
 */
package com.zalvolio.gongpaipai.model.group;

/**
 * 项目组成员。id 是成员记录的 id（teamMemberId），uid 是用户 id。
 */
public class Member {

    /**
     * Where a member record is addressed, use this id, not uid; the two numbers differ.
     */
    private long id;
    private long uid;
    private String remark;//备注
    private boolean administrator;//是否管理员
    private OwnerInfo creatorInfo;//用户信息

    public long getId() {
        return id;
    }

    public long getUid() {
        return uid;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isAdministrator() {
        return administrator;
    }

    public OwnerInfo getCreatorInfo() {
        return creatorInfo;
    }
}
