package com.zalvolio.gongpaipai.model;

/**
 * 服务端分页数据的公共部分；各 *Data 类加上自己的 content 列表。
 */
public class PageInfo {

    private int totalPages;

    public int getTotalPages() {
        return totalPages;
    }
}
