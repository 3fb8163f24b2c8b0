/*
 * Holds only a position name, read-only and filled by deserialization.
 */
package com.zalvolio.gongpaipai.model.user;

/**
 * 职位。
 */
public class Job {

    private String name;

    public String getName() {
        return name;
    }
}
