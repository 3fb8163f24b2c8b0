/*
 * Shows the watermark files that app.getAllWatermarkFiles() returns in a swipeable pager, opening
 * at the file named by the intent extra "file_name" or at a position saved before the activity was
 * recreated. The field pagerPosition tracks the page on screen: the page-change listener updates
 * it, and the delete and share buttons use it to index fileItems. After a confirmed delete the
 * list is fetched again and the adapter is rebuilt, or the screen closes when no files remain. A
 * tap on the photo shows or hides the controls, and initBottomFunc shows the share buttons only
 * for items whose shoot mode is PICTURE.
 */
package com.zalvolio.gongpaipai.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.ImagePagerLocalAdapter;
import com.zalvolio.gongpaipai.listener.PhotoClickListener;
import com.zalvolio.gongpaipai.model.FileItem;
import com.zalvolio.gongpaipai.model.ShootMode;
import com.zalvolio.gongpaipai.util.FileUtil;
import com.zalvolio.gongpaipai.widget.ImageViewPager;

import java.io.File;
import java.util.List;

public class ImagePagerLocalActivity extends BaseActivity implements View.OnClickListener, PhotoClickListener {

    /**
     * Bundle key under which onSaveInstanceState stores the current page; onCreate reads it back.
     */
    private static final String STATE_POSITION = "STATE_POSITION";

    private ImageViewPager viewPager;
    private TextView indicatorTextView;
    private ImageButton closeImageButton, wxImageButton, circleImageButton, qqImageButton, qzoneImageButton;
    private LinearLayout bottomLayout;

    /**
     * Index into fileItems of the page on screen; every button handler uses it as that index, so
     * it has to stay below fileItems.size().
     */
    private int pagerPosition;
    /**
     * List the adapter was built from; it is replaced after each delete so indices keep matching
     * the pages.
     */
    private List<FileItem> fileItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isShowStatusBar()) {
            setAndroidNativeLightStatusBar(false);
        } else {
            hideStatusBar();
        }
        setContentView(R.layout.activity_image_pager_local);
        viewPager = (ImageViewPager) findViewById(R.id.image_pager_local_viewpager);
        indicatorTextView = (TextView) findViewById(R.id.image_pager_local_indicator_txt);
        closeImageButton = (ImageButton) findViewById(R.id.image_pager_local_close_imgBtn);
        bottomLayout = (LinearLayout) findViewById(R.id.image_pager_local_bottom_lv);
        wxImageButton = (ImageButton) findViewById(R.id.image_pager_local_share_wx_imgBtn);
        circleImageButton = (ImageButton) findViewById(R.id.image_pager_local_share_circle_imgBtn);
        qqImageButton = (ImageButton) findViewById(R.id.image_pager_local_share_qq_imgBtn);
        qzoneImageButton = (ImageButton) findViewById(R.id.image_pager_local_share_qzone_imgBtn);

        findViewById(R.id.image_pager_local_share_del_imgBtn).setOnClickListener(this);
        closeImageButton.setOnClickListener(this);
        wxImageButton.setOnClickListener(this);
        circleImageButton.setOnClickListener(this);
        qqImageButton.setOnClickListener(this);
        qzoneImageButton.setOnClickListener(this);

        // Compared with FileItem.getName() to choose the first page, so this is the file's name as
        // the list reports it.
        String path = getIntent().getStringExtra("file_name");


        this.fileItems = app.getAllWatermarkFiles();

        // With a null or empty list no adapter is set and the pager stays empty.
        if (fileItems != null && fileItems.size() > 0) {
            pagerPosition = getSelectPosition(path);

            // A saved position overrides the intent's file, so a recreated activity keeps the page
            // the user had swiped to.
            if (savedInstanceState != null) {
                pagerPosition = savedInstanceState.getInt(STATE_POSITION);
            }

            initViewPager();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_pager_local_close_imgBtn:
                finish();
                break;

            // The file is deleted only after the user confirms; the cancel button has no listener
            // and only closes the dialog.
            case R.id.image_pager_local_share_del_imgBtn:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.delete);
                builder.setMessage(R.string.delete_hint);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FileUtil.deleteFile(new File(fileItems.get(pagerPosition).getPath()));

                        showToast(R.string.delete_successful);

                        // RESULT_OK tells the calling screen that the set of files has changed.
                        ImagePagerLocalActivity.this.setResult(RESULT_OK);
                        // Asks the media scanner to rescan the deleted file's uri. This still
                        // reads the old list, so it must run before fileItems is replaced below.
                        ImagePagerLocalActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(new File(fileItems.get(pagerPosition).getPath()))));

                        fileItems = app.getAllWatermarkFiles();
                        if (fileItems == null || fileItems.size() == 0) {
                            finish();
                        } else {
                            // If the last page was deleted, the index falls back to 0. For
                            // example, at position 4 in a list now 4 long, the index would
                            // otherwise point past the end.
                            if (pagerPosition >= fileItems.size()) {
                                pagerPosition = 0;
                            }
                            initViewPager();
                        }
                    }
                });
                builder.create().show();
                break;

            // Each share button sends the current item's path. The second argument picks between
            // the two targets of the same handler, 1 for one button and 2 for the other. A named
            // share event is recorded after each call.
            case R.id.image_pager_local_share_wx_imgBtn:
                // 微信分享文件路径
                app.getWxHandler().shareImage(fileItems.get(pagerPosition).getPath(), 1);
                app.getuMengEventHandler().sharePicture("WeChat");
                break;

            case R.id.image_pager_local_share_circle_imgBtn:
                app.getWxHandler().shareImage(fileItems.get(pagerPosition).getPath(), 2);
                app.getuMengEventHandler().sharePicture("Wechat Moments");
                break;
            case R.id.image_pager_local_share_qq_imgBtn:
                app.getQqShareHandler().shareImage(this,null,fileItems.get(pagerPosition).getPath(), 1);
                app.getuMengEventHandler().sharePicture("QQ");
                break;
            case R.id.image_pager_local_share_qzone_imgBtn:
                app.getQqShareHandler().shareImage(this,null,fileItems.get(pagerPosition).getPath(), 2);
                app.getuMengEventHandler().sharePicture("Qzone");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pager's own current item, which onCreate later restores into pagerPosition.
        outState.putInt(STATE_POSITION, viewPager.getCurrentItem());

    }


    @Override
    public void onPhotoClick() {
        // The close button and the bottom bar flip together on each tap. The next line writes its
        // test with != but has the same effect.
        closeImageButton.setVisibility(closeImageButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        bottomLayout.setVisibility(bottomLayout.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
    }


    private void initViewPager() {
        // A new adapter is built from the current fileItems on every call; this is how the pager
        // picks up the list after a delete.
        viewPager.setAdapter(new ImagePagerLocalAdapter(getSupportFragmentManager(), fileItems));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                pagerPosition = i;

                // The indicator counts from 1: page index 2 of 5 pages reads "3 / 5".
                indicatorTextView.setText((i + 1) + " / " + viewPager.getAdapter().getCount());
                initBottomFunc();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // The indicator and buttons are also set here directly, so they are correct even when no
        // page change is reported for this item.
        viewPager.setCurrentItem(pagerPosition);
        indicatorTextView.setText((pagerPosition + 1) + " / " + viewPager.getAdapter().getCount());
        initBottomFunc();
    }

    /**
     * Linear search for an exact name match. It returns the first match, or 0 when nothing
     * matches, including when path is null.
     */
    private int getSelectPosition(String path) {
        for (int i = 0; i < fileItems.size(); i++) {
            if (fileItems.get(i).getName().equals(path)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 根据模式戳查看按钮的启用禁用
     */
    private void initBottomFunc() {
        // INVISIBLE rather than GONE hides sharing for non-picture items while keeping the bottom
        // bar's layout unchanged.
        if (fileItems.get(pagerPosition).getShootMode() == ShootMode.PICTURE) {
            wxImageButton.setVisibility(View.VISIBLE);
            qqImageButton.setVisibility(View.VISIBLE);
            circleImageButton.setVisibility(View.VISIBLE);
            qzoneImageButton.setVisibility(View.VISIBLE);
        } else {
            wxImageButton.setVisibility(View.INVISIBLE);
            qqImageButton.setVisibility(View.INVISIBLE);
            circleImageButton.setVisibility(View.INVISIBLE);
            qzoneImageButton.setVisibility(View.INVISIBLE);
        }
    }
}
