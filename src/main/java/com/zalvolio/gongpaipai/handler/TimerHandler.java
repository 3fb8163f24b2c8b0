/*
 * Counts down from time / stepTime to 0 on a java.util.Timer thread, reporting each remaining
 * count to an OnTimerListener. It stops itself one tick after reaching 0. isCancel and isPause
 * hold the state. start builds a fresh Timer only when the countdown is neither running nor
 * paused, pause makes ticks skip without counting, and stop cancels so a later start begins again
 * from the full count. Tick callbacks and the self-triggered stop run on the timer thread, not the
 * caller's.
 */
package com.zalvolio.gongpaipai.handler;

import com.zalvolio.gongpaipai.listener.OnTimerListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 计时器处理者
 */
public class TimerHandler {

    private Timer timer;
    private TimerTask timerTask;
    private int time;
    private int delayTime;
    private int stepTime;
    private int number = 0;
    private boolean isCancel = true;
    private boolean isPause = false;
    private OnTimerListener onTimerListener;
    private boolean isDaemon;

    public TimerHandler(int time, int delayTime, int stepTime, OnTimerListener onTimerListener, boolean isDaemon) {
        this.time = time;
        this.delayTime = delayTime;
        this.stepTime = stepTime;
        this.onTimerListener = onTimerListener;
        this.isDaemon = isDaemon;
    }

    /**
     * A cancelled Timer cannot be reused, so each fresh start builds a new Timer and task and
     * resets number. stepTime must be positive: 0 leaves number unchanged, and Timer.schedule
     * rejects a non-positive period.
     */
    private void init() {
        if (stepTime != 0) {
            number = time / stepTime;
        }
        timer = new Timer(isDaemon);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (!isPause) {
                    // With time 3000 and stepTime 1000, ticks report 3, 2, 1 and 0, and the fifth
                    // tick sees -1 and stops.
                    if (number < 0) {
                        stop();
                    } else {
                        if (onTimerListener != null) {
                            onTimerListener.onExecute(number);
                        }
                    }
                    number--;
                }
            }
        };
    }

    /**
     * 开始
     */
    public void start() {
        if (!isPause && isCancel) {
            init();
        }
        // onStart fires on every call, including a resume or a call while already running, with
        // the current count.
        if (onTimerListener != null) {
            onTimerListener.onStart(number);
        }

        if (isPause) {
            isPause = false;
        } else {
            if (isCancel) {
                isCancel = false;
                timer.schedule(timerTask, delayTime, stepTime);
            }
        }
    }

    /**
     * 暂停
     */
    public void pause() {
        if (!isPause && !isCancel) {
            if (onTimerListener != null) {
                onTimerListener.onPause();
            }
            isPause = true;
        }
    }

    /**
     * 停止
     */
    public void stop() {
        if (timer != null) {
            if (onTimerListener != null) {
                onTimerListener.onStop();
            }
            isCancel = true;
            isPause = false;
            timer.cancel();
        }
    }

    /**
     * 销毁
     */
    public void destroy() {
        if (timer != null) {
            isCancel = true;
            timer.cancel();
            timer = null;
        }
    }
}
