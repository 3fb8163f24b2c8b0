/*
 * Describes one data package that can be bought: its id, name, creation time, current and original
 * price, size, month count, rank, recommend flag and trade number. Each field is a private value
 * with a getter and setter and no checks, so any number, including zero or a negative value, is
 * stored as given.
 */
package com.zalvolio.gongpaipai.model.user;

public class DataPackage {

    private int id;
    private String createDtm;
    private String dataPackageName;
    /**
     * Both prices are doubles, so amounts such as 0.1 are held as binary approximations, and any
     * sum or comparison of prices carries that rounding.
     */
    private double price;
    private double originalPrice;
    private int packageSize;
    private int monthNum;
    private int packageRank;
    /**
     * An int flag rather than a boolean, and this class gives no meaning to any of its values.
     */
    private int isRecommend;
    private String tradeNo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCreateDtm() {
        return createDtm;
    }

    public void setCreateDtm(String createDtm) {
        this.createDtm = createDtm;
    }

    public String getDataPackageName() {
        return dataPackageName;
    }

    public void setDataPackageName(String dataPackageName) {
        this.dataPackageName = dataPackageName;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(double originalPrice) {
        this.originalPrice = originalPrice;
    }

    public int getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(int packageSize) {
        this.packageSize = packageSize;
    }

    public int getMonthNum() {
        return monthNum;
    }

    public void setMonthNum(int monthNum) {
        this.monthNum = monthNum;
    }

    public int getPackageRank() {
        return packageRank;
    }

    public void setPackageRank(int packageRank) {
        this.packageRank = packageRank;
    }

    public int getIsRecommend() {
        return isRecommend;
    }

    public void setIsRecommend(int isRecommend) {
        this.isRecommend = isRecommend;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }
}
