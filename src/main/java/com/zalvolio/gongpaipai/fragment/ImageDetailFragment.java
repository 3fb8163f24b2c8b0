/*
 * Shows one watermark file, taken from the "file_item" argument, as a zoomable image. ImageLoader
 * loads it from the file path while a progress bar is visible. PhotoViewAttacher adds zoom, closes
 * the host activity on a tap and opens a bottom share dialog on a long press. Video items also get
 * a play button that opens VideoPlayerActivity. The dialog's buttons lead back to onClick, which
 * either shares through the application's wx or qq handlers or passes a delete request to the host
 * through FileSingleDelListener.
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
import com.zalvolio.gongpaipai.listener.FileSingleDelListener;
import com.zalvolio.gongpaipai.model.FileItem;
import com.zalvolio.gongpaipai.model.ShootMode;
import com.zalvolio.gongpaipai.widget.BottomDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Description: 图片数据片段（包含水印文件视频文件）
 */
public class ImageDetailFragment extends Fragment implements View.OnClickListener{

    private GPPApplication app;

    private View contentView;

    private ProgressBar progressBar;

    private ImageView imageView;

    private ImageButton playImageButton;

    /**
     * Created over imageView in onActivityCreated; it handles the image's touch events, so the tap
     * and long-press listeners are set on it.
     */
    private PhotoViewAttacher photoViewAttacher;

    private FileItem fileItem;

    private FileSingleDelListener fileSingleDelListener;

    /**
     * The share dialog currently or most recently shown, kept so onClick and onDestroy can dismiss
     * it.
     */
    private BottomDialog shareDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement FileSingleDelListener; any other activity makes this cast throw
        // ClassCastException during attach.
        fileSingleDelListener = (FileSingleDelListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments fileItem stays null, and later calls to fileItem.getPath() need
            // it, so the fragment must be built with this "file_item" key, as
            // ImagePagerAdapter.getItem does.
            fileItem = (FileItem) getArguments().getSerializable("file_item");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_image_detail, container, false);
        }

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        app = (GPPApplication) getActivity().getApplication();
        progressBar = contentView.findViewById(R.id.image_detail_progressBar);
        imageView = contentView.findViewById(R.id.image_detail_img);
        playImageButton = contentView.findViewById(R.id.image_detail_play_imgBtn);

        photoViewAttacher = new PhotoViewAttacher(imageView);
        photoViewAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // A single tap on the photo closes the whole host activity, not just this page.
                getActivity().finish();
            }
        });
        photoViewAttacher.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showShareDialog();
                return true;
            }
        });

        playImageButton.setOnClickListener(this);

        ImageLoader.getInstance().displayImage("file://" + fileItem.getPath(), imageView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed load ends the same way as a successful one: the spinner hides and the
                // play button is still decided, leaving the image empty.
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
                case R.id.image_detail_play_imgBtn:
                    Intent playIntent = new Intent(getActivity(), VideoPlayerActivity.class);
                    playIntent.putExtra("video_path", fileItem.getPath());
                    startActivity(playIntent);
                    break;
                case R.id.share_dialog_del_wx_imgBtn:
                    // Each dialog button dismisses the dialog before acting, so it does not stay
                    // open over whatever that action shows next.
                    if (shareDialog != null && shareDialog.isShowing()) {
                        shareDialog.dismiss();
                    }
                    // The two wx buttons differ only in the final argument, 1 here and 2 for the
                    // circle button; the qq pair below follows the same pattern.
                    app.getWxHandler().shareImage(fileItem.getPath(), 1);
                    break;
                case R.id.share_dialog_del_circle_imgBtn:
                    if (shareDialog != null && shareDialog.isShowing()) {
                        shareDialog.dismiss();
                    }
                    app.getWxHandler().shareImage(fileItem.getPath(), 2);
                    break;
                case R.id.share_dialog_del_qq_imgBtn:
                    if (shareDialog != null && shareDialog.isShowing()) {
                        shareDialog.dismiss();
                    }
                    app.getQqShareHandler().shareImage(getActivity(), null, fileItem.getPath(), 1);
                    break;
                case R.id.share_dialog_del_qzone_imgBtn:
                    if (shareDialog != null && shareDialog.isShowing()) {
                        shareDialog.dismiss();
                    }
                    app.getQqShareHandler().shareImage(getActivity(), null, fileItem.getPath(), 2);
                    break;
                case R.id.share_dialog_del_del_imgBtn:
                    if (shareDialog != null && shareDialog.isShowing()) {
                        shareDialog.dismiss();
                    }
                    // Deletion is left to the host; in ImagePagerActivity that deletes the file
                    // and rebuilds the pager.
                    if (fileSingleDelListener != null) {
                        fileSingleDelListener.onSingleDel(fileItem.getPath());
                    }
                    break;
        }
    }

    @Override
    public void onDestroy() {
        // Dismissing the dialog before destruction keeps its window from outliving the activity,
        // which Android reports as a leaked window.
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }
        shareDialog = null;
        super.onDestroy();
    }

    private void imageLoadEnd () {
        progressBar.setVisibility(View.GONE);
        // update() makes the attacher recompute its zoom matrix for the newly loaded drawable.
        photoViewAttacher.update();
        // The play button's visibility is decided only once loading ends: it is shown for VIDEO
        // items and hidden otherwise.
        if (fileItem.getShootMode() == ShootMode.VIDEO) {
            playImageButton.setVisibility(View.VISIBLE);
        } else {
            playImageButton.setVisibility(View.GONE);
        }
    }

    private void showShareDialog () {
        // A dialog that is still showing is closed first, so repeated long presses never stack
        // dialogs.
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }
        shareDialog = new BottomDialog(getActivity(), R.style.ActionSheetDialogStyle);
        View shareDialogView = getLayoutInflater().inflate(R.layout.dialog_share_del_layout, null);
        shareDialog.setContentView(shareDialogView);
        shareDialog.setCancelable(true);
        shareDialog.setCanceledOnTouchOutside(true);
        shareDialog.show();

        ImageButton wxShareImgBtn = (ImageButton) shareDialogView.findViewById(R.id.share_dialog_del_wx_imgBtn);
        ImageButton wxCircleShareImgBtn = (ImageButton) shareDialogView.findViewById(R.id.share_dialog_del_circle_imgBtn);
        ImageButton qqShareImgBtn = (ImageButton) shareDialogView.findViewById(R.id.share_dialog_del_qq_imgBtn);
        ImageButton qzoneShareImgBtn = (ImageButton) shareDialogView.findViewById(R.id.share_dialog_del_qzone_imgBtn);
        ImageButton singleDelImgBtn = (ImageButton) shareDialogView.findViewById(R.id.share_dialog_del_del_imgBtn);
        wxShareImgBtn.setOnClickListener(this);
        wxCircleShareImgBtn.setOnClickListener(this);
        qqShareImgBtn.setOnClickListener(this);
        qzoneShareImgBtn.setOnClickListener(this);
        singleDelImgBtn.setOnClickListener(this);
        // Non-PICTURE items, such as videos, have the four share buttons set to INVISIBLE.
        // INVISIBLE keeps their space, so the delete button stays in place, and delete is the only
        // usable action.
        if (fileItem.getShootMode() == ShootMode.PICTURE) {
            wxShareImgBtn.setVisibility(View.VISIBLE);
            qqShareImgBtn.setVisibility(View.VISIBLE);
            wxCircleShareImgBtn.setVisibility(View.VISIBLE);
            qzoneShareImgBtn.setVisibility(View.VISIBLE);
        } else {
            wxShareImgBtn.setVisibility(View.INVISIBLE);
            qqShareImgBtn.setVisibility(View.INVISIBLE);
            wxCircleShareImgBtn.setVisibility(View.INVISIBLE);
            qzoneShareImgBtn.setVisibility(View.INVISIBLE);
        }
    }
}
