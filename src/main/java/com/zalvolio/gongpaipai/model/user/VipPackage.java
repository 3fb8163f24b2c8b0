/*
 * Read-only package record filled by deserialization. Prices are doubles, so rounding for display
 * is the caller's job. tradeNo is meaningful only on the package that an order returns.
 */
package com.zalvolio.gongpaipai.model.user;

/**
 * 会员套餐。type 1 为年度套餐，否则按月；价格单位元。下单（buyPackage）返回的套餐带 tradeNo。
 */
public class VipPackage {

    private int id;
    private int type;
    private double price;
    private double originalPrice;
    private boolean recommend;//是否推荐
    private String tradeNo;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public double getPrice() {
        return price;
    }

    public double getOriginalPrice() {
        return originalPrice;
    }

    public boolean isRecommend() {
        return recommend;
    }

    public String getTradeNo() {
        return tradeNo;
    }
}
