/*
 * Red packet record shared by message content and claim results. Equality and hashing use id plus
 * uid, so claims on one packet by different people stay distinct. A message-side packet, with uid
 * 0, matches only other uid-0 copies with the same id. remark is the only field with a setter.
 */
package com.zalvolio.gongpaipai.model.group;

import java.util.Objects;

/**
 * 红包。聊天消息内容里的红包（id、num、remark），以及抢红包返回和领取记录里的一份
 * （id 仍是红包 id，uid 是领取人）。金额单位为分。
 * 同一个红包同一领取人只有一份，所以按 id 和 uid 判断相等。
 */
public class RedPacket {

    private int id;//红包id，放进 Intent 后用 getIntExtra 读取，必须是 int
    private int num;//红包个数
    private String remark;
    /**
     * Cents in a double: 150.0 means 1.50 yuan, so divide by 100 before showing yuan.
     */
    private double amount;//金额（分）
    private long uid;//领取人
    private String nickName;
    private String headImg;
    private String createDtm;

    public int getId() {
        return id;
    }

    public int getNum() {
        return num;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public double getAmount() {
        return amount;
    }

    public long getUid() {
        return uid;
    }

    public String getNickName() {
        return nickName;
    }

    public String getHeadImg() {
        return headImg;
    }

    public String getCreateDtm() {
        return createDtm;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RedPacket that = (RedPacket) o;
        // Example: id 7 with uid 3 equals id 7 with uid 3, but not id 7 with uid 4.
        return id == that.id && uid == that.uid;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares; keep them in step.
        return Objects.hash(id, uid);
    }
}
