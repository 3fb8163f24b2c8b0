/*
 * Displays one local photo or video thumbnail full screen with pinch zoom, taking a FileItem from
 * the fragment arguments. Once the host activity is attached and the arguments are read,
 * onActivityCreated wires up the zoom helper and the play button and starts an ImageLoader load
 * from the file path. Both the success and the failure callbacks end in imageLoadEnd, which hides
 * the spinner and shows the play button only for video items. Taps on the photo are forwarded to
 * the host activity, and the play button opens VideoPlayerActivity on the same path.
 */
package com.zalvolio.gongpaipai.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.zalvolio.gongpaipai.activity.VideoPlayerActivity;
import com.zalvolio.gongpaipai.listener.PhotoClickListener;
import com.zalvolio.gongpaipai.model.FileItem;
import com.zalvolio.gongpaipai.model.ShootMode;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 放大展示图片Fragment(本地)
 */
public class ImageDetailLocalFragment extends Fragment implements View.OnClickListener {

    private GPPApplication app;
    private View contentView;
    private ProgressBar progressBar;
    private ImageView imageView;
    private ImageButton playImageButton;

    private PhotoViewAttacher photoViewAttacher;
    private PhotoClickListener photoClickListener;

    private FileItem fileItem;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement PhotoClickListener, or this cast throws
        // ClassCastException when the fragment attaches.
        photoClickListener = (PhotoClickListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments fileItem stays null, yet onActivityCreated and onClick read its path,
        // so callers must pass "file_item".
        if (getArguments() != null)
            fileItem = (FileItem) getArguments().getSerializable("file_item");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached and returned again if the view is recreated, so the lookups
        // in onActivityCreated always run against the same hierarchy.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_image_detail_local, container, false);
        }
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        app = (GPPApplication) getActivity().getApplication();
        progressBar = (ProgressBar) contentView.findViewById(R.id.image_detail_local_progressBar);
        imageView = (ImageView) contentView.findViewById(R.id.image_detail_local_img);
        // Wraps the ImageView to add zoom and pan, and supplies the tap callback used to forward
        // clicks to the host.
        photoViewAttacher = new PhotoViewAttacher(imageView);
        photoViewAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                if (photoClickListener != null)
                    photoClickListener.onPhotoClick();
            }
        });
        playImageButton = (ImageButton) contentView.findViewById(R.id.image_detail_local_play_imgBtn);
        playImageButton.setOnClickListener(this);

        // The file scheme prefix makes ImageLoader read the path from local storage instead of the
        // network.
        ImageLoader.getInstance().displayImage("file://" + fileItem.getPath(), imageView, getDisplayImageOptions(), new SimpleImageLoadingListener() {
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_detail_local_play_imgBtn:
                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                intent.putExtra("video_path", fileItem.getPath());
                startActivity(intent);
                break;
        }
    }

    /**
     * ImageLoader加载图片完成执行该方法
     */
    private void imageLoadEnd() {
        progressBar.setVisibility(View.GONE);
        // Recomputing the attacher here makes zoom and fit follow the size of the newly set image
        // rather than the placeholder's.
        photoViewAttacher.update();
        if (fileItem.getShootMode() == ShootMode.VIDEO) {
            playImageButton.setVisibility(View.VISIBLE);
        } else {
            playImageButton.setVisibility(View.GONE);
        }
    }

    /**
     * ImageLoader配置信息
     */
    private DisplayImageOptions getDisplayImageOptions() {
        // The failure image also serves as the loading placeholder. Caching is off, so each
        // display decodes the file again. NONE_SAFE keeps the original size unless the image is
        // too large to draw.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.fail_img)
                .showImageOnFail(R.mipmap.fail_img)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .imageScaleType(ImageScaleType.NONE_SAFE)
                .build();
        return options;
    }
}
