/*
 * Single-method callback carrying a list position for onBuyVip.
 */
package com.zalvolio.gongpaipai.listener;

public interface BuyVipListener {

    void onBuyVip(int position);

}
