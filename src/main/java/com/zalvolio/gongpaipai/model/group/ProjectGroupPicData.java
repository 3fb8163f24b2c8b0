/*
 * Pairs the fields inherited from PageInfo with the ProjectGroupPic list in content, which stays
 * null until setContent is called.
 */
package com.zalvolio.gongpaipai.model.group;

import com.zalvolio.gongpaipai.model.PageInfo;

import java.util.List;

public class ProjectGroupPicData extends PageInfo{

    private List<ProjectGroupPic> content;

    public List<ProjectGroupPic> getContent() {
        return content;
    }

    public void setContent(List<ProjectGroupPic> content) {
        this.content = content;
    }

}
