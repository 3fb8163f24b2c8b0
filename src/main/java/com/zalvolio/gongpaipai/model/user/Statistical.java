/*
 * Bundles a user's invite totals, for this month and overall, with two ranking positions. Every
 * field is an int, so a value that was never set reads as 0, the same as a real zero.
 */
package com.zalvolio.gongpaipai.model.user;

public class Statistical {

    private int currentMonthInvite;
    private int inviteTol;
    private int ranking;        // 本月排名
    private int totalRanking;   // 总排名

    public int getCurrentMonthInvite() {
        return currentMonthInvite;
    }

    public void setCurrentMonthInvite(int currentMonthInvite) {
        this.currentMonthInvite = currentMonthInvite;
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

    public int getTotalRanking() {
        return totalRanking;
    }
}
