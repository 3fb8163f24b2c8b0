/*
 * Stand-in for GSYVideoPlayer's base player view (com.shuyu.gsyvideoplayer.video.base), which
 * no registry here serves. A plain stand-in: it decodes and renders nothing. It keeps the video
 * it was set up with and whether it plays, shows the thumbnail view it is given, and
 * releaseAllVideos() stops every player.
 */
package com.shuyu.gsyvideoplayer.video.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class GSYVideoPlayer extends FrameLayout {

    private static final List<GSYVideoPlayer> PLAYERS = new ArrayList<>();

    protected String url;
    protected String title;
    protected boolean playing;
    private final FrameLayout thumbContainer;
    private boolean thumbPlay;

    public GSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbContainer = new FrameLayout(context);
        addView(thumbContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Stops every player. */
    public static void releaseAllVideos() {
        for (GSYVideoPlayer player : new ArrayList<>(PLAYERS)) {
            player.release();
        }
    }

    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        this.title = title;
        return url != null && url.length() > 0;
    }

    /** Starts playing what setUp named. */
    public void startPlayLogic() {
        if (url == null || url.length() == 0) {
            return;
        }
        playing = true;
        if (!PLAYERS.contains(this)) {
            PLAYERS.add(this);
        }
        onStateChanged();
    }

    /** Whether tapping the thumbnail starts playing. */
    public void setThumbPlay(boolean thumbPlay) {
        this.thumbPlay = thumbPlay;
        thumbContainer.setClickable(thumbPlay);
        thumbContainer.setOnClickListener(thumbPlay ? new OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayLogic();
            }
        } : null);
    }

    public void setThumbImageView(View view) {
        thumbContainer.removeAllViews();
        thumbContainer.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected void release() {
        playing = false;
        PLAYERS.remove(this);
        onStateChanged();
    }

    /** Playing state changed: update what the view shows. */
    protected abstract void onStateChanged();
}
