/*
 * Stand-in for LQRAudio's AudioPlayManager (com.lqr.audio), which no registry here serves: plays
 * one voice message at a time with the framework's MediaPlayer and reports start, stop and
 * completion to the IAudioPlayListener. Playing the message that is already playing stops it.
 */
package com.lqr.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

public class AudioPlayManager {

    private static final String TAG = "AudioPlayManager";
    private static AudioPlayManager instance;

    private MediaPlayer player;
    private Uri playingUri;
    private IAudioPlayListener playListener;

    private AudioPlayManager() {
    }

    public static synchronized AudioPlayManager getInstance() {
        if (instance == null) {
            instance = new AudioPlayManager();
        }
        return instance;
    }

    public void startPlay(Context context, final Uri uri, final IAudioPlayListener listener) {
        boolean same = uri != null && uri.equals(playingUri);
        stopPlay();
        if (same || uri == null) {
            return;
        }
        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        playingUri = uri;
        playListener = listener;
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (player != mediaPlayer) {
                    return;
                }
                mp.start();
                if (listener != null) {
                    listener.onStart(uri);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (player != mediaPlayer) {
                    return;
                }
                release();
                if (listener != null) {
                    listener.onComplete(uri);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w(TAG, "cannot play " + uri + ": " + what + "/" + extra);
                if (player == mediaPlayer) {
                    stopPlay();
                }
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(context.getApplicationContext(), uri);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "cannot play " + uri, e);
            stopPlay();
        }
    }

    /** Stops what is playing; its listener gets onStop. */
    private void stopPlay() {
        if (player == null) {
            return;
        }
        Uri uri = playingUri;
        IAudioPlayListener listener = playListener;
        try {
            player.stop();
        } catch (IllegalStateException e) {
            // not started yet
        }
        release();
        if (listener != null) {
            listener.onStop(uri);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        playingUri = null;
        playListener = null;
    }
}
