/*
 * Read-only activity flag and date range. The dates stay strings as received, and this class never
 * checks the flag against them.
 */
package com.zalvolio.gongpaipai.model.user;

import java.io.Serializable;

/**
 * 邀请送会员活动：是否开启和活动起止日期。作为 Intent 附加数据传递，所以可序列化。
 */
public class ActVip implements Serializable {

    private boolean openVipActivity;
    private String vipActivityStartDate;
    private String vipActivityEndDate;

    public boolean isOpenVipActivity() {
        return openVipActivity;
    }

    public String getVipActivityStartDate() {
        return vipActivityStartDate;
    }

    public String getVipActivityEndDate() {
        return vipActivityEndDate;
    }
}
