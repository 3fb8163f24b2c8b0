/*
 * Position-based callbacks for remarking on or deleting an entry.
 */
package com.zalvolio.gongpaipai.listener;

public interface MemberListener {

    void onRemark(int position);

    void onDelete(int position);
}
