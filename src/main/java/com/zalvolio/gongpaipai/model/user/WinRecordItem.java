package com.zalvolio.gongpaipai.model.user;

/**
 * 某月获奖名单的一行：与邀请排行榜的一行字段相同。
 */
public class WinRecordItem extends InviteRankingItem {
}
