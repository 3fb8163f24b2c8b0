/*
 * Stand-in for LQRAudio's IAudioPlayListener (com.lqr.audio), which no registry here serves:
 * what AudioPlayManager tells the screen about playing a voice message.
 */
package com.lqr.audio;

import android.net.Uri;

public interface IAudioPlayListener {

    void onStart(Uri uri);

    /** Stopped before the end (another message played, tapped again, or it failed). */
    void onStop(Uri uri);

    void onComplete(Uri uri);
}
