/*
 * Single-method callback carrying the list position of a long-clicked file.
 */
package com.zalvolio.gongpaipai.listener;

public interface FoldGroupListener {

    void onFileSelfLongClick(int position);
}
