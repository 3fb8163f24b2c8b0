/*
 * Deletion callback identified by a HistoryContentType and a list position.
 */
package com.zalvolio.gongpaipai.listener;

import com.zalvolio.gongpaipai.model.HistoryContentType;

public interface HistoryContentEditListener {

    void delHistoryContent(HistoryContentType type, int position);
}
