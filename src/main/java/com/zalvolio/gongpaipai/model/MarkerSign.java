/*
 * Wraps a single long marker identifier, supplied at construction and replaceable through its
 * setter.
 */
package com.zalvolio.gongpaipai.model;

public class MarkerSign {
    private long markerId;

    public MarkerSign(long markerId) {
        this.markerId = markerId;
    }

    public long getMarkerId() {
        return markerId;
    }

    public void setMarkerId(long markerId) {
        this.markerId = markerId;
    }
}
