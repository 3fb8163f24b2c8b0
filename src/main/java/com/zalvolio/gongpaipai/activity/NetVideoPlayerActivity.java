/*
 * Plays the video whose path comes in the "video_path" intent extra in a standard GSY player, with
 * an image cover over the player. The cover is loaded first from a cached thumbnail file named
 * after the video's base name. If that load fails, GetVideoImageAsyncTask takes a frame from the
 * video on a background thread and uses it instead. Playback is set up and started at the end of
 * onCreate whatever happens with the cover. onDestroy restores the orientation, clears player
 * callbacks and releases all players.
 */
package com.zalvolio.gongpaipai.activity;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

import java.util.HashMap;

/**
 * 功能描述：网络视频播放Activity
 * </p>
 */

public class NetVideoPlayerActivity extends BaseActivity implements View.OnClickListener {
    StandardGSYVideoPlayer mVideoView;
    boolean isPlay = false;
    OrientationUtils orientationUtils;
    private ImageButton closeImageButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the status bar shown it gets dark icons; otherwise it is hidden, so the player
        // fills the screen.
        if (isShowStatusBar()) {

            setAndroidNativeLightStatusBar(false);
        } else {
            hideStatusBar();
        }

        setContentView(R.layout.activity_net_video_player);
        mVideoView = (StandardGSYVideoPlayer) findViewById(R.id.net_video_player_videoView);


        String path = getIntent().getStringExtra("video_path");
        // With an empty path only a toast is shown; orientationUtils then stays null, which the
        // fullscreen handler and onDestroy check for.
        if (TextUtils.isEmpty(path)) {
            showToast(R.string.video_path_empty);
        } else {


            orientationUtils = new OrientationUtils(this, mVideoView);
            // Automatic rotation is off, touch gestures are on, and the fullscreen button is
            // hidden.
            mVideoView.setRotateViewAuto(false);
            mVideoView.setIsTouchWiget(true);
            mVideoView.getFullscreenButton().setVisibility(View.GONE);

            // Takes the text between the last '/' and the last '.', e.g. "/sdcard/v/clip01.mp4"
            // gives "clip01"; a path with no '.' after its last '/' makes substring throw
            // StringIndexOutOfBoundsException.
            String fileName = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
            String videoImgPath = app.getVideoThumbnailFilePath(fileName);

            // Declared final so the listener can hand this view to the player once the image has
            // loaded.
            final ImageView imageView = new ImageView(NetVideoPlayerActivity.this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final String videoPath = path;
            ImageLoader.getInstance()
                    .displayImage("file://" + videoImgPath, imageView, getDisplayImageOptions(), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // When no cached thumbnail can be loaded, a frame is taken from the
                            // video itself in the background.
                            GetVideoImageAsyncTask getVideoImageAsyncTask = new GetVideoImageAsyncTask();
                            getVideoImageAsyncTask.execute(videoPath);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The cover is only attached after the cached image has loaded into
                            // imageView.
                            mVideoView.setThumbPlay(true);

                            mVideoView.setThumbImageView(imageView);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });

        }

        mVideoView.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mVideoView.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rotation is applied only when orientationUtils exists; the full-screen window
                // opens either way.
                if (orientationUtils != null) {
                    orientationUtils.resolveByClick();
                }
                mVideoView.startWindowFullscreen(NetVideoPlayerActivity.this, true, true);
            }
        });


        // Runs even after the empty-path toast; startPlayLogic begins playback of what setUp
        // configured.
        mVideoView.setUp(path, true, "");
        mVideoView.startPlayLogic();
    }

    private DisplayImageOptions getDisplayImageOptions() {
        // The same fallback image is shown while loading and on failure; NONE_SAFE keeps the
        // original size unless the bitmap would be too large to display.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.fail_img)
                .showImageOnFail(R.mipmap.fail_img)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .imageScaleType(ImageScaleType.NONE_SAFE)
                .resetViewBeforeLoading(true)
                .build();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_player_videoView:


                closeImageButton.setVisibility(closeImageButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;

            case R.id.video_player_close_imgBtn:

                finish();

                break;

        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // orientationUtils is only created when a video path was given
        if (orientationUtils != null) {
            // Returns to portrait before the players are released.
            orientationUtils.backToProtVideo();
        }
        // The callback is cleared before all videos are released, so no player event reaches this
        // destroyed activity.
        mVideoView.setStandardVideoAllCallBack(null);
        GSYVideoPlayer.releaseAllVideos();
        if (orientationUtils != null) {
            orientationUtils.releaseListener();
        }
    }

    /**
     * Takes the video path as its only parameter and yields a frame bitmap, or null when retrieval
     * fails.
     */
    class GetVideoImageAsyncTask extends AsyncTask<String, Integer, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap b = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // From API 14 the overload with a header map is used, which also accepts network
                // URLs; older devices use the plain path form.
                if (Build.VERSION.SDK_INT >= 14) {
                    retriever.setDataSource(params[0], new HashMap<String, String>());
                } else {
                    retriever.setDataSource(params[0]);
                }
                // Without a time argument the retriever picks a frame itself; a RuntimeException
                // from a bad source leaves b null.
                b = retriever.getFrameAtTime();
            } catch (RuntimeException e) {

            } finally {
                try {
                    // Release sits in finally so the retriever's resources are freed on success
                    // and on failure alike.
                    retriever.release();
                } catch (Exception e) {
                    // Ignore failures while cleaning up.
                }
            }
            return b;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null frame leaves the player with no cover.
            if (bitmap != null) {
                mVideoView.setThumbPlay(true);

                ImageView imageView1 = new ImageView(NetVideoPlayerActivity.this);
                imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView1.setImageBitmap(bitmap);
                mVideoView.setThumbImageView(imageView1);

            }
        }
    }

}
