/*
 * A parameterless selection-change notice plus a click carrying a local path.
 */
package com.zalvolio.gongpaipai.listener;

public interface GalleryListener {

    void selectChange();

    void clickItem(String localPath);
}
