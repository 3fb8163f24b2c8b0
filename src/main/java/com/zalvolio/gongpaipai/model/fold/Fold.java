/*
 * Folder record whose equality uses id alone. equals ignores the name, date, lock state and cover,
 * and hashCode hashes only id. So two copies with different names count as the same key in a set
 * or map, and renaming through setFoldName leaves equality unchanged. getTitle gives the drag-grid
 * sort dialog the current folder name.
 */
package com.zalvolio.gongpaipai.model.fold;

import com.zalvolio.gongpaipai.model.gallery.GalleryItem;
import com.zalvolio.gongpaipai.widget.draggridview.ItemTitle;

import java.io.Serializable;
import java.util.Objects;

/**
 * 云相册文件夹。User 持有它，也会放进 Intent，所以必须可序列化（userFile 也是）。
 * 和 ProjectGroup 一样只按 id 判断相等。
 */
public class Fold implements Serializable, ItemTitle {

    private long id;
    private String foldName;
    private String createDtm;
    private int available;//0 锁定，1 可用
    private GalleryItem userFile;//封面文件，空文件夹为 null

    public long getId() {
        return id;
    }

    public String getFoldName() {
        return foldName;
    }

    public void setFoldName(String foldName) {
        this.foldName = foldName;
    }

    public String getCreateDtm() {
        return createDtm;
    }

    public int getAvailable() {
        return available;
    }

    public GalleryItem getUserFile() {
        return userFile;
    }

    @Override
    public boolean equals(Object o) {
        // Same reference means equal; this also covers comparing an object with itself.
        if (this == o) {
            return true;
        }
        // Exact class match, so a subclass instance never equals a Fold.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Example: two Fold objects with id 12 are equal even if one was renamed locally.
        return id == ((Fold) o).id;
    }

    @Override
    public int hashCode() {
        // Must hash exactly the fields equals compares. If one changes without the other, HashSet
        // and HashMap lookups break.
        return Objects.hash(id);
    }

    /**
     * 排序对话框显示的标题：文件夹名。
     */
    @Override
    public String getTitle() {
        return foldName;
    }
}
