/*
 * Shows remote image or video URLs passed in the intent in a swipeable pager, and lets the user
 * save the current item into a download folder that app derives from the intent's project group,
 * fold and group name, and then share it. Each saved file is named by the MD5 of its URL, so an
 * item saved earlier is found by its path and not fetched again. URLs ending in .mp4 are
 * downloaded through DownloadUtil, with the videoDownloading flag refusing a second start. Other
 * URLs are decoded by ImageLoader and written out as .jpg. The share buttons send imgPath, which
 * downloadShareImage sets. The static helpers saveVideo and getVideoContentValues register a video
 * file with the MediaStore.
 */
package com.zalvolio.gongpaipai.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.ImagePagerNetAdapter;
import com.zalvolio.gongpaipai.listener.PhotoClickListener;
import com.zalvolio.gongpaipai.manager.DownloadUtil;
import com.zalvolio.gongpaipai.model.fold.Fold;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.util.ImageUtil;
import com.zalvolio.gongpaipai.util.MD5Util;
import com.zalvolio.gongpaipai.widget.ImageViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

public class ImagePagerNetActivity extends BaseActivity implements View.OnClickListener, PhotoClickListener {

    /**
     * Bundle key for the current page, written in onSaveInstanceState and read in onCreate.
     */
    private static final String STATE_POSITION = "STATE_POSITION";

    private ImageViewPager viewPager;
    private TextView indicatorTextView;
    private ImageButton closeImageButton;
    private LinearLayout bottomLayout;
    /**
     * URLs from the extra "net_image_url_list"; pagerPosition indexes this array.
     */
    private String[] imgUrlArray;
    private int pagerPosition;
    /**
     * Local file for the most recent video request.
     */
    File imgFile;
    /**
     * Local path that the share buttons send. It stays null until downloadShareImage sets it.
     */
    private String imgPath;
    /**
     * MD5-based file name of the most recent video request.
     */
    String fileName;
    private Fold fold;
    private ProjectGroup projectGroup;
    private String projectGroupName;
    private LinearLayout shareLayout;
    /**
     * True from the start of a video download until it succeeds, fails or download() throws. While
     * it is true, a new video request only shows a toast.
     */
    boolean videoDownloading = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isShowStatusBar()) {
            setAndroidNativeLightStatusBar(false);
        } else {
            hideStatusBar();
        }
        setContentView(R.layout.activity_image_pager_net);
        viewPager = (ImageViewPager) findViewById(R.id.image_pager_net_viewpager);
        indicatorTextView = (TextView) findViewById(R.id.image_pager_net_indicator_txt);
        closeImageButton = (ImageButton) findViewById(R.id.image_pager_net_close_imgBtn);
        bottomLayout = (LinearLayout) findViewById(R.id.image_pager_net_bottom_lv);

        findViewById(R.id.image_pager_net_download_imgBtn).setOnClickListener(this);
        findViewById(R.id.image_pager_net_share_imgBtn).setOnClickListener(this);
        shareLayout = (LinearLayout) findViewById(R.id.image_pager_net_share_lv);
        findViewById(R.id.image_pager_net_share_wx_imgBtn).setOnClickListener(this);
        findViewById(R.id.image_pager_net_share_circle_imgBtn).setOnClickListener(this);
        findViewById(R.id.image_pager_net_share_qq_imgBtn).setOnClickListener(this);
        findViewById(R.id.image_pager_net_share_qzone_imgBtn).setOnClickListener(this);
        closeImageButton.setOnClickListener(this);

        projectGroupName = getIntent().getStringExtra("project_group_name");
        imgUrlArray = getIntent().getExtras().getStringArray("net_image_url_list");
        // Falls back to page 0 when the caller gave no position.
        pagerPosition = getIntent().getIntExtra("net_image_position", 0);
        projectGroup = (ProjectGroup) getIntent().getSerializableExtra("projectGroup");
        fold = (Fold) getIntent().getSerializableExtra("fold");


        // With a null or empty array no adapter is set and the pager stays empty.
        if (imgUrlArray != null && imgUrlArray.length > 0) {
            if (savedInstanceState != null) {
                pagerPosition = savedInstanceState.getInt(STATE_POSITION);
            }

            initViewPager();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_pager_net_close_imgBtn:
                finish();
                break;

            case R.id.image_pager_net_download_imgBtn:
                downloadShareImage(false);
                break;

            // Saves the file first; the share panel appears once a local copy exists.
            case R.id.image_pager_net_share_imgBtn:
                //先下载分享图片
                downloadShareImage(true);
                break;

            // Each share button sends imgPath, the last file saved or found for sharing. The
            // second argument picks between the two targets of the same handler, 1 for one button
            // and 2 for the other.
            case R.id.image_pager_net_share_wx_imgBtn:
                // 微信分享文件路径
                app.getWxHandler().shareImage(imgPath, 1);
                app.getuMengEventHandler().sharePicture("WeChat");

                break;

            case R.id.image_pager_net_share_circle_imgBtn:

                app.getWxHandler().shareImage(imgPath, 2);
                app.getuMengEventHandler().sharePicture("Wechat Moments");
                break;

            case R.id.image_pager_net_share_qq_imgBtn:
                app.getQqShareHandler().shareImage(this,null,imgPath, 1);
                app.getuMengEventHandler().sharePicture("QQ");

                break;
            case R.id.image_pager_net_share_qzone_imgBtn:
                app.getQqShareHandler().shareImage(this,null,imgPath, 2);
                app.getuMengEventHandler().sharePicture("Qzone");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, viewPager.getCurrentItem());
    }

    @Override
    public void onPhotoClick() {
        closeImageButton.setVisibility(closeImageButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        bottomLayout.setVisibility(bottomLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        // Any tap on the photo also closes the share panel, so it never stays open while the
        // controls are toggled.
        shareLayout.setVisibility(View.GONE);
    }


    private void initViewPager() {
        viewPager.setAdapter(new ImagePagerNetAdapter(getSupportFragmentManager(), imgUrlArray));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                pagerPosition = i;
                // Hides the share panel on a page change, because imgPath still refers to the
                // previous item.
                shareLayout.setVisibility(View.GONE);

                indicatorTextView.setText((i + 1) + " / " + viewPager.getAdapter().getCount());
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        viewPager.setCurrentItem(pagerPosition);
        // The indicator counts from 1. It is set here directly as well as in onPageSelected.
        indicatorTextView.setText((pagerPosition + 1) + " / " + viewPager.getAdapter().getCount());
    }

    /**
     * @param isShare 是否显示分享面板
     */
    private void downloadShareImage(boolean isShare) {
        // The folder, including any missing parents, is created before any file is checked or
        // written in it.
        File file = new File(app.getDownloadFolder(projectGroup,fold,projectGroupName));
        if (!file.exists()) {
            file.mkdirs();
        }
        // A URL ending in ".mp4" is treated as a video and anything else as an image. The check is
        // case-sensitive, so ".MP4" takes the image branch.
        if(imgUrlArray[pagerPosition].endsWith(".mp4")){
            fileName=MD5Util.getMD5String(imgUrlArray[pagerPosition]) + ".mp4";
            // The same URL always maps to the same file name, which lets the exists() check below
            // find an earlier download.
            final String videoPath = file.getPath() + File.separator + MD5Util.getMD5String(imgUrlArray[pagerPosition]) + ".mp4";
            imgFile = new File(videoPath);
            // An existing file is not downloaded again: either the share panel opens or a toast
            // shows where the file already is.
            if(imgFile.exists()){
                imgPath = videoPath;
                if (isShare){
                    closeImageButton.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.GONE);
                    shareLayout.setVisibility(View.VISIBLE);
                }else {
                    showToast(getString(R.string.exists)+":"+imgPath);
                }
            }else {
               // There is one flag for the whole activity, so a second video request, even for
               // another page, is refused while a download runs.
               if(videoDownloading){
                   showToast("视频正在下载");
                   return;
               }else {
                   showToast("视频下载开始");
               }
               videoDownloading = true;

                try {
                    // Both callbacks post their work with runOnUiThread, so the views and the flag
                    // are changed on the UI thread.
                    DownloadUtil.get().download(this,imgUrlArray[pagerPosition], file.getPath(), MD5Util.getMD5String(imgUrlArray[pagerPosition]) + ".mp4", new DownloadUtil.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    videoDownloading = false;
                                    if (isShare){
                                        // imgPath is updated only when sharing; a plain download
                                        // leaves it unchanged.
                                        imgPath = videoPath;
                                        closeImageButton.setVisibility(View.GONE);
                                        bottomLayout.setVisibility(View.GONE);
                                        shareLayout.setVisibility(View.VISIBLE);
                                    }
                                    showToast(getString(R.string.download_to)+":"+videoPath);
                                    Toast.makeText(ImagePagerNetActivity.this,"下载成功",Toast.LENGTH_SHORT).show();
                                }

                            });
                        }
                        @Override
                        public void onDownloading(int progress) {

                        }
                        @Override
                        public void onDownloadFailed() {
                            //下载失败回调
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    videoDownloading = false;
                                    Toast.makeText(ImagePagerNetActivity.this,"下载失败",Toast.LENGTH_SHORT).show();
                                }

                            });
                        }
                    });

                } catch (Exception e) {
                    // An exception thrown by download() itself clears the flag, so the user can
                    // start again.
                    videoDownloading = false;
                    e.printStackTrace();
                }
            }
        }else {
            // imgPath is set before the image is saved. imagePath is a fixed copy for the
            // callback, because imgPath may change before loading completes.
            imgPath = file.getPath() + File.separator + MD5Util.getMD5String(imgUrlArray[pagerPosition]) + ".jpg";
            final String imagePath = imgPath;

            File file1 = new File(imgPath);
            if(file1.exists()){
                if (isShare){
                    closeImageButton.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.GONE);
                    shareLayout.setVisibility(View.VISIBLE);
                }else {
                    showToast(getString(R.string.exists)+":"+imgPath);
                }
            }else {
                // Fetches and decodes the URL into a bitmap. Errors only produce a toast, and no
                // file is written.
                ImageLoader.getInstance().loadImage(imgUrlArray[pagerPosition], new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        showToast(getString(R.string.download_failed));
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // The decoded bitmap is written to imagePath before the success toast and
                        // before the share panel is shown.
                        ImageUtil.bitmapToFile(bitmap, imagePath);
                        showToast(getString(R.string.download_to)+":"+imagePath);
                        //保存成功后是否打开分享面板
                        if (isShare){
                            // Sets imgPath again to this request's path, in case another request
                            // changed it while loading ran.
                            imgPath = imagePath;
                            closeImageButton.setVisibility(View.GONE);
                            bottomLayout.setVisibility(View.GONE);
                            shareLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            }
        }

    }

    // 要保存的视频
    public static void saveVideo(Context context, File videoFile) {
        // Inserts a row for videoFile into the external video table using getVideoContentValues,
        // then broadcasts a media-scan request for the uri the insert returned.
        ContentResolver localContentResolver = context.getContentResolver();

        // The same timestamp is used for the taken, modified and added columns (the last two in seconds).
        long dataTaken = System.currentTimeMillis();
        ContentValues localContentValues = getVideoContentValues(context, videoFile, dataTaken);
        Uri localUri = localContentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, localContentValues);
        context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri));
    }

    /**
     * ContentValues necessary value
     * @param context Media Context.
     * @param videoFile Media file
     * @param paramLong Media file taken time
     */
    public static ContentValues getVideoContentValues(Context context, File videoFile, long paramLong){
        // Title and display name are both the file name, and the MIME type is always video/mp4.
        // With paramLong 5000123 ms, DATE_TAKEN stores 5000123 while DATE_MODIFIED and DATE_ADDED
        // store 5000 seconds.
        ContentValues localContentValues = new ContentValues();
        localContentValues.put(MediaStore.Video.Media.TITLE, videoFile.getName());
        localContentValues.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName());
        localContentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        localContentValues.put(MediaStore.Video.Media.DATE_TAKEN, Long.valueOf(paramLong));
        localContentValues.put(MediaStore.Video.Media.DATE_MODIFIED, Long.valueOf(paramLong / 1000));
        localContentValues.put(MediaStore.Video.Media.DATE_ADDED, Long.valueOf(paramLong / 1000));
        // DATA holds the absolute path. SIZE is the file's length in bytes at the time of this
        // call, and File.length() gives 0 for a missing file.
        localContentValues.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
        localContentValues.put(MediaStore.Video.Media.SIZE, Long.valueOf(videoFile.length()));
        return localContentValues;
    }
}
