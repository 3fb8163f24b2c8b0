/*
 * Parameterless callback signalled when message loading has finished.
 */
package com.zalvolio.gongpaipai.listener;

public interface MessageNoticeListener {

    void onMessageLoadFinish();
}
