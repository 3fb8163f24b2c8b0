/*
 * Pairs the fields inherited from PageInfo with the ProjectGroup list in content, which stays null
 * until setContent is called.
 */
package com.zalvolio.gongpaipai.model.group;

import com.zalvolio.gongpaipai.model.PageInfo;

import java.util.List;

public class ProjectGroupData  extends PageInfo {
    private List<ProjectGroup> content;
    public List<ProjectGroup> getContent() {
        return content;
    }

    public void setContent(List<ProjectGroup> content) {
        this.content = content;
    }


}
