package com.zalvolio.gongpaipai.model.group;

/**
 * apply/insert 的请求体。type 1：邀请 uid 加入项目组，target 是项目组 id；
 * type 3：uid（当前用户）申请加入，target 是输入或扫描到的项目组编号。
 */
public class InviteMember {

    private long uid;
    private int type;
    private String target;

    public InviteMember(long uid, int type, String target) {
        this.uid = uid;
        this.type = type;
        this.target = target;
    }
}
