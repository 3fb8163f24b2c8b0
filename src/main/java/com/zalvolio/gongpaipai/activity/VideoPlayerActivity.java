/*
 * Plays a local video whose path comes in the "video_path" intent extra. With no path it shows a
 * toast and leaves the player idle. Once the player is prepared, playback starts and an info
 * listener clears the view's background for one info code. Completion or an error closes the
 * activity, and tapping the video toggles the close button.
 */
package com.zalvolio.gongpaipai.activity;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;

public class VideoPlayerActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton closeImageButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar is either kept with dark icons off or hidden, depending on the base class
        // setting.
        if (isShowStatusBar()) {
            setAndroidNativeLightStatusBar(false);
        } else {
            hideStatusBar();
        }

        setContentView(R.layout.activity_video_player);
        VideoView videoView = findViewById(R.id.video_player_videoView);
        videoView.setOnClickListener(this);
        closeImageButton = findViewById(R.id.video_player_close_imgBtn);
        closeImageButton.setOnClickListener(this);
        String videoPath = getIntent().getStringExtra("video_path");
        // TextUtils.isEmpty treats both null and "" as missing.
        if (TextUtils.isEmpty(videoPath)) {
            showToast(R.string.video_path_empty);
        } else {
            videoView.setVideoPath(videoPath);
            MediaController mediaController = new MediaController(this);
            videoView.setMediaController(mediaController);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // The info listener can only be attached here, because the MediaPlayer
                    // instance is first available in onPrepared.
                    mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
                            if (i == 3) {
                                videoView.setBackgroundColor(Color.TRANSPARENT);
                            }
                            // Every info code is reported as handled, not only the one that clears
                            // the background.
                            return true;
                        }
                    });
                    // Playback starts only after preparation, so start is never called on an
                    // unprepared player.
                    videoView.start();
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    finish();
                }
            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    showToast(R.string.video_play_error);
                    finish();
                    // Returning true marks the error as handled, so the view shows no dialog of
                    // its own.
                    return true;
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_player_close_imgBtn:
                finish();
                break;
            case R.id.video_player_videoView:
                // Each tap on the video flips the close button between visible and gone.
                closeImageButton.setVisibility(closeImageButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
        }
    }
}
