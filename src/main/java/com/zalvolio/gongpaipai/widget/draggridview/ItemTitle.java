package com.zalvolio.gongpaipai.widget.draggridview;

/**
 * An item that DragSortFoldDialog can show: it is listed under its title.
 */
public interface ItemTitle {
    String getTitle();
}
