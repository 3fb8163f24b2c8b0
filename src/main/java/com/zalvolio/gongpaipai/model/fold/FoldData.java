/*
 * A PageInfo subclass carrying one page of Fold entries; content stays null until setContent
 * assigns it.
 */
package com.zalvolio.gongpaipai.model.fold;

import com.zalvolio.gongpaipai.model.PageInfo;

import java.util.List;

public class FoldData extends PageInfo {
    private List<Fold> content;

    public List<Fold> getContent() {
        return content;
    }

    public void setContent(List<Fold> content) {
        this.content = content;
    }
}
