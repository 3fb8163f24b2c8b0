/*
 * Pages through every watermark file the application reports, opening at the file whose name
 * matches the "file_name" extra. Each page's fragment calls onSingleDel to have its file removed.
 * The activity deletes the file from disk, sets RESULT_OK, triggers a media scan, reloads the list
 * from the application and rebuilds the pager. Once no files remain, it finishes instead. The
 * current page index is kept in pagerPosition, which the page listener updates and initViewPager
 * reads.
 */
package com.zalvolio.gongpaipai.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.ImagePagerAdapter;
import com.zalvolio.gongpaipai.listener.FileSingleDelListener;
import com.zalvolio.gongpaipai.model.FileItem;
import com.zalvolio.gongpaipai.util.FileUtil;
import com.zalvolio.gongpaipai.widget.ImageViewPager;

import java.io.File;
import java.util.List;

public class ImagePagerActivity extends BaseActivity implements FileSingleDelListener {

    /**
     * Reloaded from the application after every delete, not edited in place.
     */
    private List<FileItem> fileItems;

    private static final String STATE_POSITION = "STATE_POSITION";

    private ImageViewPager viewPager;

    private TextView indicatorTextView;

    private int pagerPosition;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isShowStatusBar()) {
            hideStatusBar();
        }
        hideActionBar();
        setContentView(R.layout.activity_image_pager);

        viewPager = findViewById(R.id.image_pager_viewpager);
        indicatorTextView = findViewById(R.id.image_pager_indicator_txt);

        String watermarkTitle = getIntent().getStringExtra("file_name");

        // With a null or empty list the pager is never set up, so the screen shows no pages.
        fileItems = app.getAllWatermarkFiles();
        if (fileItems != null && fileItems.size() > 0) {
            pagerPosition = getSelectPosition(watermarkTitle);
            // A saved position takes precedence over the name lookup, so recreation keeps the page
            // the user had reached.
            if (savedInstanceState != null) {
                pagerPosition = savedInstanceState.getInt(STATE_POSITION);
            }
            initViewPager();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, viewPager.getCurrentItem());
    }

    @Override
    public void onSingleDel(String path) {
        FileUtil.deleteFile(new File(path));
        showToast(R.string.delete_successful);
        // RESULT_OK tells the launching screen that at least one file was deleted here.
        setResult(RESULT_OK);

        // 通知系统更新媒体库
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));

        fileItems = app.getAllWatermarkFiles();
        if (fileItems == null || fileItems.size() == 0) {
            finish();
            return;
        }
        // Example: with three files and index 2 on screen, deleting it leaves two files; 2 >= 2,
        // so the pager restarts at index 0.
        if (pagerPosition >= fileItems.size()) {
            pagerPosition = 0;
        }
        initViewPager();
    }

    private void initViewPager() {
        // Each call installs a fresh adapter and listener, which is how the pager picks up the
        // reloaded list.
        viewPager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager(), fileItems));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pagerPosition = position;
                // The indicator is 1-based: position 0 of 3 files reads "1 / 3".
                indicatorTextView.setText((position + 1) + " / " + viewPager.getAdapter().getCount());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewPager.setCurrentItem(pagerPosition);
        // The text is set directly because setCurrentItem may not trigger onPageSelected.
        indicatorTextView.setText((pagerPosition + 1) + " / " + viewPager.getAdapter().getCount());
    }

    private int getSelectPosition (String watermarkTitle) {
        // The first item whose name equals the title wins; with no match the pager opens at index
        // 0.
        for (int i = 0; i < fileItems.size(); i++) {
            FileItem item = fileItems.get(i);
            if (item.getName().equals(watermarkTitle)) {
                return i;
            }
        }
        return 0;
    }
}
