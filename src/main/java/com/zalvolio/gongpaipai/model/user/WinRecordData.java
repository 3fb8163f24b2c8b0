/*
 * Groups one month's WinRecordItem entries under a winMonth label held as text. The list reference
 * is kept as passed and stays null until it is set.
 */
package com.zalvolio.gongpaipai.model.user;

import java.util.List;

public class WinRecordData {
    private String winMonth;
    private List<WinRecordItem> winRecordList;

    public String getWinMonth() {
        return winMonth;
    }

    public void setWinMonth(String winMonth) {
        this.winMonth = winMonth;
    }

    public List<WinRecordItem> getWinRecordList() {
        return winRecordList;
    }

    public void setWinRecordList(List<WinRecordItem> winRecordList) {
        this.winRecordList = winRecordList;
    }
}
