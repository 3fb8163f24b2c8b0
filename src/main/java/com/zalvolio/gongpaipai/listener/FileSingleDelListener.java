package com.zalvolio.gongpaipai.listener;

/**
 * path is the local file the user chose to delete from the single-picture view.
 */
public interface FileSingleDelListener {

    void onSingleDel(String path);

}
