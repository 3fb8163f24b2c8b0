/*
 * An EditNode tagged with a WatermarkEditId fixed at construction; all text and list handling
 * comes from EditNode.
 */
package com.zalvolio.gongpaipai.model;

public class WatermarkEdit extends EditNode {
    private WatermarkEditId id;

    public WatermarkEdit(WatermarkEditId itemId, boolean editable, boolean check, String title, String content) {
        super(editable, check, title, content);
        this.id = itemId;
    }

    public WatermarkEditId getId() {
        return id;
    }
}
