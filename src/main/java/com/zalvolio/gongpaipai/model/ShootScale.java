/*
 * Two scale options mapped to integer values 0 and 1, in declaration order.
 */
package com.zalvolio.gongpaipai.model;

public enum ShootScale {
    SCALE_3_4(0),
    SCALE_9_16(1);

    private int value;

    ShootScale(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
