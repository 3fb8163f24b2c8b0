/*
 * An EditNode that also carries a BannerEditId, set once in the constructor and exposed read-only.
 */
package com.zalvolio.gongpaipai.model;

public class BannerEdit extends EditNode {
    private BannerEditId id;

    public BannerEdit(BannerEditId itemId, boolean editable, boolean check, String title, String content) {
        super(editable, check, title, content);
        this.id = itemId;
    }

    public BannerEditId getId() {
        return id;
    }
}
