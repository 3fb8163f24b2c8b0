/*
 * Stand-in for LQRAudio's IAudioRecordListener (com.lqr.audio), which no registry here serves:
 * what AudioRecordManager tells the screen while a voice message is recorded. Called on the main
 * thread.
 */
package com.lqr.audio;

import android.net.Uri;

public interface IAudioRecordListener {

    /** Recording starts: show the tip. */
    void initTipView();

    /** The last seconds before the longest allowed recording; counter = seconds left. */
    void setTimeoutTipView(int counter);

    void setRecordingTipView();

    /** Released too soon: nothing is sent. */
    void setAudioShortTipView();

    /** The finger moved off: releasing now cancels. */
    void setCancelTipView();

    void destroyTipView();

    void onStartRecord();

    /** A recording was kept: its file and length in seconds. */
    void onFinish(Uri audioPath, int duration);

    /** Loudness, 0 (silent) to about 50. */
    void onAudioDBChanged(int db);
}
