/*
 * Three parameterless requests: system pictures, camera, and sending a red packet.
 */
package com.zalvolio.gongpaipai.listener;

public interface ProjectGroupListener {

    void gotoSystemPicActivity();

    void gotoCameraActivity();

    void gotoSendRedPacketActivity();
}
