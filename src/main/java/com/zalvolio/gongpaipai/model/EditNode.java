/*
 * Holds one editable field: an editable flag, a checked flag, a title, a single content string and
 * an optional list of alternative contents. The list lives in memory as separate strings and
 * round-trips through a pipe-delimited string, where setContentList splits on '|' and
 * getContentListStr joins with '|'. Because '|' is the separator, setContent and addContentItem
 * strip every '|' from incoming text, so a stored value can't split into extra items.
 */
package com.zalvolio.gongpaipai.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class EditNode {
    private boolean editable;
    private boolean check;
    private String title;
    private String content;
    /**
     * Null until setContentList or addContentItem first gets non-empty text, so getContentList can
     * return null.
     */
    private List<String> contentList;
    private int contentFormatIndex = 0;

    public EditNode(boolean editable, boolean check, String title, String content) {
        this.editable = editable;
        this.check = check;
        this.title = title;
        this.content = content;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
        if (!TextUtils.isEmpty(this.content)) {
            this.content = this.content.replaceAll("\\|", "");
        }
    }

    public List<String> getContentList() {
        return contentList;
    }

    public String getContentListStr() {
        // A null or empty list yields "" rather than null.
        if (contentList != null && contentList.size() > 0) {
            String shreStr = "";
            for (String str : contentList) {
                shreStr += str + "|";
            }
            // Drops the '|' appended after the last item; ["a","b"] builds "a|b|" and returns
            // "a|b".
            shreStr = shreStr.substring(0, shreStr.length() - 1);
            return shreStr;
        } else {
            return "";
        }
    }

    public void setContentList(String content) {
        // Null or empty input leaves any existing list untouched instead of clearing it.
        if (!TextUtils.isEmpty(content)) {
            if (this.contentList == null) {
                this.contentList = new ArrayList<>();
            } else {
                this.contentList.clear();
            }
            // String.split keeps inner empty segments but drops trailing ones, so "a||b|" becomes
            // ["a","","b"]. Duplicates are kept here, unlike addContentItem.
            String[] array = content.split("\\|");
            for (String str : array) {
                this.contentList.add(str);
            }
        }
    }

    public void addContentItem(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        if (contentList == null) {
            contentList = new ArrayList<>();
        }
        content = content.replaceAll("\\|", "");
        // Compared after the '|' removal, so "x|y" is a duplicate of an existing "xy".
        if (!contentList.contains(content)) {
            contentList.add(content);
        }
    }

    public int getContentFormatIndex() {
        return contentFormatIndex;
    }

    public void setContentFormatIndex(int contentFormatIndex) {
        this.contentFormatIndex = contentFormatIndex;
    }
}
