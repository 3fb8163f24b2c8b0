/*
 * Stand-in for LQRAudio's AudioRecordManager (com.lqr.audio), which no registry here serves:
 * records a voice message with the framework's MediaRecorder while the button is held, and tells
 * the IAudioRecordListener what to show (recording, cancel, too short, seconds left, loudness)
 * and which file to send.
 */
package com.lqr.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecordManager {

    private static final String TAG = "AudioRecordManager";
    private static final long MIN_DURATION_MS = 1000;
    private static final int COUNTDOWN_SECONDS = 10;
    private static final long POLL_MS = 150;

    private static AudioRecordManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private IAudioRecordListener listener;
    private int maxVoiceDuration = 60;
    private String audioSavePath;

    private MediaRecorder recorder;
    private FileOutputStream output;
    private File audioFile;
    private long startTime;
    private boolean recording;
    private boolean willCancel;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!recording) {
                return;
            }
            long elapsed = SystemClock.elapsedRealtime() - startTime;
            if (elapsed >= maxVoiceDuration * 1000L) {
                // longest allowed message: keep what was recorded
                finish(false);
                return;
            }
            int left = (int) ((maxVoiceDuration * 1000L - elapsed + 999) / 1000);
            if (listener != null) {
                if (left <= COUNTDOWN_SECONDS && !willCancel) {
                    listener.setTimeoutTipView(left);
                }
                listener.onAudioDBChanged(loudness());
            }
            handler.postDelayed(this, POLL_MS);
        }
    };

    private AudioRecordManager() {
    }

    /**
     * The library keeps the context it is given, but this stub ignores it.
     */
    public static synchronized AudioRecordManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioRecordManager();
        }
        return instance;
    }

    /** In seconds. */
    public void setMaxVoiceDuration(int maxVoiceDuration) {
        this.maxVoiceDuration = maxVoiceDuration;
    }

    /** Folder the recordings go to. */
    public void setAudioSavePath(String audioSavePath) {
        this.audioSavePath = audioSavePath;
    }

    public void setAudioRecordListener(IAudioRecordListener listener) {
        this.listener = listener;
    }

    public void startRecord() {
        if (recording) {
            return;
        }
        audioFile = new File(audioSavePath, System.currentTimeMillis() + ".aac");
        try {
            output = new FileOutputStream(audioFile);
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(output.getFD());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot record", e);
            releaseRecorder();
            audioFile.delete();
            return;
        }
        recording = true;
        willCancel = false;
        startTime = SystemClock.elapsedRealtime();
        if (listener != null) {
            listener.initTipView();
            listener.setRecordingTipView();
            listener.onStartRecord();
        }
        handler.postDelayed(poll, POLL_MS);
    }

    /** The finger left the button: releasing now cancels. */
    public void willCancelRecord() {
        if (recording && !willCancel) {
            willCancel = true;
            if (listener != null) {
                listener.setCancelTipView();
            }
        }
    }

    /** The finger is back on the button. */
    public void continueRecord() {
        if (recording && willCancel) {
            willCancel = false;
            if (listener != null) {
                listener.setRecordingTipView();
            }
        }
    }

    /** The button was released: cancel, reject as too short, or hand the file on. */
    public void stopRecord() {
        if (recording) {
            finish(willCancel);
        }
    }

    /** Frees the recorder; a recording still running is dropped. */
    public void destroyRecord() {
        if (recording) {
            finish(true);
        }
        releaseRecorder();
    }

    private void finish(boolean cancel) {
        recording = false;
        handler.removeCallbacks(poll);
        long duration = SystemClock.elapsedRealtime() - startTime;
        boolean saved = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when no audio was captured yet
            saved = false;
        }
        releaseRecorder();
        if (cancel || !saved || duration < MIN_DURATION_MS) {
            audioFile.delete();
            if (!cancel && listener != null) {
                listener.setAudioShortTipView();
                // let the "too short" tip be seen
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!recording && listener != null) {
                            listener.destroyTipView();
                        }
                    }
                }, 1000);
            } else if (listener != null) {
                listener.destroyTipView();
            }
            return;
        }
        if (listener != null) {
            listener.destroyTipView();
            listener.onFinish(Uri.fromFile(audioFile), (int) (duration / 1000));
        }
    }

    private int loudness() {
        int amplitude = 0;
        try {
            amplitude = recorder.getMaxAmplitude();
        } catch (RuntimeException e) {
            Log.w(TAG, "no amplitude", e);
        }
        // 20·log10(amplitude/100): silence 0, speech about 20 to 40, loudest about 50
        return amplitude > 100 ? (int) (20 * Math.log10(amplitude / 100.0)) : 0;
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                Log.w(TAG, "close", e);
            }
            output = null;
        }
    }
}
