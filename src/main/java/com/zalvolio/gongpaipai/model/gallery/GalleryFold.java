/*
 * Serializable record with a long id, a creation timestamp held as an unparsed String, a name and
 * an integer fold type. Every field is a plain mutable property with no validation, and foldType
 * starts at 0 when never set.
 */
package com.zalvolio.gongpaipai.model.gallery;

import java.io.Serializable;

public class GalleryFold implements Serializable {
    private long id;
    private String createDtm;
    private String name;
    private int foldType = 0;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCreateDtm() {
        return createDtm;
    }

    public void setCreateDtm(String createDtm) {
        this.createDtm = createDtm;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFoldType() {
        return foldType;
    }

    public void setFoldType(int foldType) {
        this.foldType = foldType;
    }
}
