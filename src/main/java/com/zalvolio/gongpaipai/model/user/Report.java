/*
 * Carries one month's figures, a work-day count and a take count, under a month string. It
 * implements Serializable, and Java can serialize all three field types (int and String) as they
 * are.
 */
package com.zalvolio.gongpaipai.model.user;

import java.io.Serializable;

public class Report  implements Serializable {

    private int workDayNum;
    private int takeNum;
    private String monthStr;

    public int getWorkDayNum() {
        return workDayNum;
    }

    public void setWorkDayNum(int workDayNum) {
        this.workDayNum = workDayNum;
    }

    public int getTakeNum() {
        return takeNum;
    }

    public void setTakeNum(int takeNum) {
        this.takeNum = takeNum;
    }

    public String getMonthStr() {
        return monthStr;
    }

    public void setMonthStr(String monthStr) {
        this.monthStr = monthStr;
    }
}
