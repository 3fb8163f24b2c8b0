/*
 * Timer callbacks; start and execute receive the current time, pause and stop none.
 */
package com.zalvolio.gongpaipai.listener;

public interface OnTimerListener {

    void onStart(int currentTime);

    void onExecute(int currentTime);

    void onPause();

    void onStop();
}
