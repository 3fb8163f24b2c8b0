/*
 * Enumerates four banner edit identifiers, each paired with a fixed integer from 0 to 3.
 */
package com.zalvolio.gongpaipai.model;

public enum BannerEditId {
    UNKNOWN(0),
    TITLE(1),
    TIME(2),
    ADDRESS(3);

    private int id;

    BannerEditId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
