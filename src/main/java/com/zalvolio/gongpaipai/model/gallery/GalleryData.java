/*
 * Extends PageInfo with a list of GalleryItem entries for one page; content is null until
 * setContent assigns it.
 */
package com.zalvolio.gongpaipai.model.gallery;

import com.zalvolio.gongpaipai.model.PageInfo;

import java.util.List;

public class GalleryData extends PageInfo {
    private List<GalleryItem> content;

    public List<GalleryItem> getContent() {
        return content;
    }

    public void setContent(List<GalleryItem> content) {
        this.content = content;
    }
}
