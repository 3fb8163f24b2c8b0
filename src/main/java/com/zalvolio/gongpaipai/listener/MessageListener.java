/*
 * Position-based callbacks for agreeing to or refusing an entry.
 */
package com.zalvolio.gongpaipai.listener;

public interface MessageListener {

    void onAgree(int position);

    void onRefuse(int position);
}
