/*
 * Pairs an image resource id with a name resource id and a selection flag. selected starts false
 * and changes only through setSelected, while both resource ids are set at construction and can be
 * replaced later.
 */
package com.zalvolio.gongpaipai.model;

public class TagItem {
    private boolean selected;
    private int imgRes;
    private int nameRes;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public TagItem(int imgRes, int nameRes) {
        this.imgRes = imgRes;
        this.nameRes = nameRes;
    }

    public int getImgRes() {
        return imgRes;
    }

    public void setImgRes(int imgRes) {
        this.imgRes = imgRes;
    }

    public int getNameRes() {
        return nameRes;
    }

    public void setNameRes(int nameRes) {
        this.nameRes = nameRes;
    }
}
