/*
 * Single-method callback reporting the current selection count after each change.
 */
package com.zalvolio.gongpaipai.listener;

public interface SystemPicListener {

    void selectChange(int selectCount);

}
