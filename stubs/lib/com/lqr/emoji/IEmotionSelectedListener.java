/*
 * Stand-in for LQREmojiLibrary's IEmotionSelectedListener (com.lqr.emoji), which no registry
 * here serves: the listener type the chat screen implements for the emoji keyboard.
 */
package com.lqr.emoji;

public interface IEmotionSelectedListener {

    void onEmojiSelected(String key);

    void onStickerSelected(String categoryName, String stickerName, String stickerBitmapPath);
}
