/*
 * Displays one remote image, or a video's thumbnail, full screen with pinch zoom, using a URL from
 * the fragment arguments. For URLs ending in ".mp4" it first tries a thumbnail file named after
 * the video; if that load fails, GetVideoImageAsyncTask pulls a frame from the remote video on a
 * background thread. Other URLs are loaded directly with memory and disk caching, and successful
 * or failed loads finish in imageLoadEnd, which hides the spinner and refreshes the zoom helper.
 * Tapping the photo notifies the host activity, and the play button hands the URL to
 * NetVideoPlayerActivity and closes the current activity.
 */
package com.zalvolio.gongpaipai.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.activity.NetVideoPlayerActivity;
import com.zalvolio.gongpaipai.listener.PhotoClickListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 放大展示图片Fragment(网络)
 */
public class ImageDetailNetFragment extends Fragment implements View.OnClickListener {

    private GPPApplication app;
    private View contentView;
    private ProgressBar progressBar;
    private ImageView imageView;
    private ImageButton playImageButton;

    private PhotoViewAttacher photoViewAttacher;
    private PhotoClickListener photoClickListener;

    private String imageUrl;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement PhotoClickListener, or this cast throws
        // ClassCastException on attach.
        photoClickListener = (PhotoClickListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            imageUrl = getArguments().getString("net_image_url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached and reused if the view is recreated.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_image_detail_net, container, false);
        }
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        app = (GPPApplication) getActivity().getApplication();
        progressBar = (ProgressBar) contentView.findViewById(R.id.image_detail_net_progressBar);
        imageView = (ImageView) contentView.findViewById(R.id.image_detail_net_img);
        photoViewAttacher = new PhotoViewAttacher(imageView);
        playImageButton = (ImageButton) contentView.findViewById(R.id.image_detail_net_play_imgBtn);
        photoViewAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                if (photoClickListener != null)
                    photoClickListener.onPhotoClick();
            }
        });
        playImageButton.setOnClickListener(this);
        // Only the ".mp4" suffix, matched case-sensitively, marks a video; any other URL is
        // treated as an image.
        if (imageUrl.endsWith(".mp4")) {
            playImageButton.setVisibility(View.VISIBLE);
            // Takes the name between the last slash and the last dot, so "/media/clip01.mp4" gives
            // "clip01", which keys the local thumbnail file.
            String videoName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1, imageUrl.lastIndexOf("."));
            String videoThumbnailUrl = app.getVideoThumbnailFilePath(videoName);
            // Loads the thumbnail from local storage using the app's thumbnail options, with the
            // failure image as fallback.
            ImageLoader.getInstance().displayImage("file://" + videoThumbnailUrl, imageView, app.getThumbnailImageOptions(R.mipmap.fail_img), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // With no usable local thumbnail, a frame is grabbed from the video itself;
                    // the spinner stays up until that task calls imageLoadEnd.
                    new GetVideoImageAsyncTask().execute(imageUrl);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imageLoadEnd();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        } else {
            playImageButton.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage(imageUrl, imageView, getDisplayImageOptions(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    imageLoadEnd();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imageLoadEnd();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_detail_net_play_imgBtn:
                Intent intent = new Intent(getActivity(), NetVideoPlayerActivity.class);
                intent.putExtra("video_path", imageUrl);
                startActivity(intent);
                // The current activity is finished after the player starts, so leaving the player
                // does not return to this viewer.
                getActivity().finish();
                break;
        }
    }

    /**
     * ImageLoader加载图片完成执行该方法
     */
    private void imageLoadEnd() {
        progressBar.setVisibility(View.GONE);
        // Recomputes the zoom helper for whatever image or fallback was just set.
        photoViewAttacher.update();
    }

    /**
     * ImageLoader配置信息
     */
    private DisplayImageOptions getDisplayImageOptions() {
        // Remote images are cached in memory and on disk; resetViewBeforeLoading clears the view
        // before each load so an earlier image does not show while the new one arrives.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.fail_img)
                .showImageOnFail(R.mipmap.fail_img)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .imageScaleType(ImageScaleType.NONE_SAFE)
                .resetViewBeforeLoading(true)
                .build();
        return options;
    }

    /**
     * 从网络视频中取一帧作为缩略图
     */
    class GetVideoImageAsyncTask extends AsyncTask<String, Integer, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                // From API 14 on, the overload that takes a header map is used, which accepts
                // network URLs; the map passed is empty. Older versions use the single-argument
                // form.
                if (Build.VERSION.SDK_INT >= 14)
                    mediaMetadataRetriever.setDataSource(params[0], new HashMap<String, String>());
                else
                    mediaMetadataRetriever.setDataSource(params[0]);
                // With no time argument, the retriever picks a representative frame on its own.
                bitmap = mediaMetadataRetriever.getFrameAtTime();
            } catch (RuntimeException e) {
                bitmap = null;
            } finally {
                try {
                    // The retriever's native resources are released in every case, and an
                    // exception from release itself is ignored so the result is still returned.
                    mediaMetadataRetriever.release();
                } catch (Exception ex) {
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);
            else
                imageView.setImageResource(R.mipmap.fail_img);
            imageLoadEnd();
        }
    }
}
