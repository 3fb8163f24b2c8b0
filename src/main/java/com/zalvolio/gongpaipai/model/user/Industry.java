/*
 * Holds only a name, read-only and filled by deserialization.
 */
package com.zalvolio.gongpaipai.model.user;

/**
 * 行业。
 */
public class Industry {

    private String name;

    public String getName() {
        return name;
    }
}
