/*
 * Application message whose only mutable field is state, so a row can be marked handled locally
 * without reloading it.
 */
package com.zalvolio.gongpaipai.model.user;

/**
 * 一条申请消息。state：0 待处理，1 已拒绝，2 已同意。
 */
public class Message {

    private long id;//申请id
    /**
     * Any value outside 0, 1 and 2 falls outside the states listed above.
     */
    private int state;
    private String remark;//申请说明，如“申请加入”
    private String createDtm;
    private ExtraInfo extraInfo;

    public long getId() {
        return id;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getRemark() {
        return remark;
    }

    public String getCreateDtm() {
        return createDtm;
    }

    public ExtraInfo getExtraInfo() {
        return extraInfo;
    }
}
