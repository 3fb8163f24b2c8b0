/*
 * Read-only target entry; compare getType with "group" to tell groups from folders.
 */
package com.zalvolio.gongpaipai.model.user;

/**
 * 可选的上传目标：type 为 "group" 时是项目组，否则是文件夹。
 */
public class FoldTeam {

    private String type;
    private String name;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
