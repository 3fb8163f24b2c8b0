/*
 * Read-only wallet snapshot filled by deserialization, with no setters or constructor.
 */
package com.zalvolio.gongpaipai.model;

/**
 * 钱包：余额和红包余额，单位元。
 */
public class WalletInfo {

    private double balance;
    private double redPacket;

    public double getBalance() {
        return balance;
    }

    public double getRedPacket() {
        return redPacket;
    }
}
