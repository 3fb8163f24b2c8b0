/*
 * Position-based callbacks: one reports a checked flag, the other an edit request.
 */
package com.zalvolio.gongpaipai.listener;

public interface BannerEditListener {

    void setBannerEditCheck(boolean isChecked, int position);

    void doEditBanner(int position);
}
