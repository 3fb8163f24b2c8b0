/*
 * Single-method callback carrying the list position of a long-clicked image.
 */
package com.zalvolio.gongpaipai.listener;

public interface ChatMessageListener {

    void onImageSelfLongClick(int position);
}
