/*
 * Lets the user pick a picture, shows it letterboxed in an ImageView, lays a watermark panel and a
 * tag image over it, and on save draws the same overlays onto the full-size picture file. onCreate
 * builds the tag styles and opens the picker. onActivityResult loads the chosen path through
 * displayImage, and the bottom buttons then add the overlays. Both overlay builders compare the
 * loaded bitmap's size with the ImageView's size to find the letterbox gap and set scaleMode.
 * SaveImageAsyncTask later reads scaleMode, the overlay views and the inherited watermark settings
 * to compose the output. A tap on the watermark opens its editor, and a swipe moves it to another
 * corner.
 */
package com.zalvolio.gongpaipai.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.DefConfig;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.TagStyleAdapter;
import com.zalvolio.gongpaipai.handler.GestureDirectionHandler;
import com.zalvolio.gongpaipai.model.ShootMode;
import com.zalvolio.gongpaipai.model.TagItem;
import com.zalvolio.gongpaipai.model.WatermarkEdit;
import com.zalvolio.gongpaipai.model.WatermarkEditId;
import com.zalvolio.gongpaipai.util.DpSpPxUtil;
import com.zalvolio.gongpaipai.util.ImageUtil;
import com.zalvolio.gongpaipai.util.StringUtil;
import com.zalvolio.gongpaipai.widget.AlignedTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A null watermarkView or tagImageView means that overlay is absent. The add methods set them, and
 * a newly loaded picture clears both, so each overlay exists at most once per picture.
 */
public class EditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the picture picker, whose result carries the chosen file path in the
     * system_pic_path extra.
     */
    private static final int REQUEST_CODE_SYSTEM_PIC = 1000;
    /**
     * Request code for the watermark editor opened by tapping the watermark. A successful result
     * may carry watermark_edit_time.
     */
    private static final int REQUEST_CODE_WATERMARK_EDIT = 1001;
    private static final int REQUEST_CODE_EDIT = 1003;

    private TextView saveTextView;
    private RelativeLayout contentLayout;
    private ImageView imageView;
    private ProgressBar progressBar;
    private LinearLayout bottomLayout;

    private LinearLayout watermarkView;
    private ImageView tagImageView;
    private Dialog tagDialog;
    /**
     * Set from the tapped grid position, so it indexes tagItemList directly. It is also reported
     * when saving.
     */
    private int tagStyleIndex; // selected style index

    /**
     * Filled once in onCreate and shared by the dialog adapter, the tag ImageView and the save
     * task.
     */
    private List<TagItem> tagItemList; // tag item list
    /**
     * Becomes true after the first successful load and never goes back. It decides whether a
     * cancelled picker closes the activity.
     */
    private boolean selectPicFlog = false; // true if select the pic
    /**
     * Taken from the project-name row on each rebuild. If that row is unchecked, the last value
     * stays and is still passed to saveShootRecordData on save.
     */
    private String projectName;
    private LinearLayout projectNameLayout;
    private TextView projectNameContentTextView; // show project name view
    /**
     * Time chosen in the watermark editor. It is reapplied to the TIME row on every rebuild,
     * including rebuilds caused by swipes.
     */
    private String selectTimeStr;
    private String imagePath;
    /**
     * Size of the bitmap returned by the image loader, compared with the ImageView's size to work
     * out how the picture is letterboxed.
     */
    private int loadedImageWidth, loadedImageHeight;
    /**
     * Written by addWatermarkView and addTagView. SaveImageAsyncTask reads it to choose which
     * dimension gives the screen-to-file ratio.
     */
    private int scaleMode = 1; // scale horizontal and vertical mode of scale image view
    private static final int SCALE_MODE_WIDTH = 1; // scale horizontal
    private static final int SCALE_MODE_HEIGHT = 2; // scale Vertical
    /**
     * Multiplier applied to the watermark's width, text size and title word width, derived in
     * addWatermarkView.
     */
    private float watermarkZoom; // watermark zoom
    /**
     * Touch start in the watermark view's own coordinates, recorded on ACTION_DOWN and compared on
     * ACTION_UP.
     */
    private float watermarkViewTouchStartX = 0;
    private float watermarkViewTouchStartY = 0;
    /**
     * Rows of the current watermark in display order, rebuilt by refreshWatermarkView and read by
     * setAllWatermarkLayoutPadding.
     */
    private List<LinearLayout> watermarkLayoutList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_edit);

        // Must run before any watermark is built, because addWatermarkView and
        // refreshWatermarkView read the inherited setting fields. onActivityResult calls it again
        // after the editor returns.
        initWatermarkSPValue();

        findViewById(R.id.edit_back_imgBtn).setOnClickListener(this);
        saveTextView = (TextView) findViewById(R.id.edit_save_txt);
        saveTextView.setOnClickListener(this);
        contentLayout = (RelativeLayout) findViewById(R.id.edit_rv);
        imageView = (ImageView) findViewById(R.id.edit_img);
        imageView.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.edit_progressBar);
        bottomLayout = (LinearLayout) findViewById(R.id.edit_bottom_ll);
        findViewById(R.id.edit_bottom_watermark_imgBtn).setOnClickListener(this);
        findViewById(R.id.edit_bottom_tag_imgBtn).setOnClickListener(this);

        // init tag item
        tagItemList = new ArrayList<>();
        tagItemList.add(new TagItem(R.mipmap.img_tag_style_1, R.string.tag_style_1));
        tagItemList.add(new TagItem(R.mipmap.img_tag_style_2, R.string.tag_style_2));
        tagItemList.add(new TagItem(R.mipmap.img_tag_style_3, R.string.tag_style_3));
        tagItemList.add(new TagItem(R.mipmap.img_tag_style_4, R.string.tag_style_4));
        tagItemList.add(new TagItem(R.mipmap.img_tag_style_5, R.string.tag_style_5));
        tagItemList.add(new TagItem(R.mipmap.img_tag_style_6, R.string.tag_style_6));
        tagItemList.add(new TagItem(R.mipmap.img_tag_style_7, R.string.tag_style_7));
        tagItemList.add(new TagItem(R.mipmap.img_tag_style_8, R.string.tag_style_8));
        tagItemList.add(new TagItem(R.mipmap.img_tag_style_9, R.string.tag_style_9));
        tagItemList.add(new TagItem(R.mipmap.img_tag_style_10, R.string.tag_style_10));

        // The picker opens straight away. If it returns nothing before any picture has loaded,
        // onActivityResult closes the activity.
        openSystemPic();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_back_imgBtn:
                finish();
                break;

            case R.id.edit_img:
                openSystemPic();
                break;

            case R.id.edit_bottom_watermark_imgBtn:
                // A second tap does nothing while a watermark exists. Save is only shown once some
                // overlay has been added.
                if (watermarkView == null) {
                    saveTextView.setVisibility(View.VISIBLE);
                    addWatermarkView(null);
                }
                break;

            case R.id.edit_bottom_tag_imgBtn:
                showTagDialog();
                break;

            case R.id.edit_save_txt:
                // The save runs in the background. The three calls below run at once, without
                // waiting, so they happen even if the save later fails.
                new SaveImageAsyncTask().execute();

                app.getuMengEventHandler().tagStyle(tagStyleIndex);
                app.getuMengEventHandler().pictureOutputInfo(0, ShootMode.EDIT, null);
                // projectName is whatever the last watermark rebuild left, possibly null if no
                // watermark was ever built.
                app.saveShootRecordData(projectName, ShootMode.EDIT);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SYSTEM_PIC) {
            // The path comes from the system_pic_path extra. A non-empty path is loaded and the
            // method returns, skipping the close check below.
            if (resultCode == RESULT_OK && data != null) {
                imagePath = data.getStringExtra("system_pic_path");

                if (!TextUtils.isEmpty(imagePath)) {
                    displayImage(imagePath);
                    return;
                }
            }
            // A cancel, missing data or empty path closes the activity only if no picture has ever
            // loaded. Cancelling a later re-pick keeps the current picture.
            if (!selectPicFlog)
                finish();
        } else if (requestCode == REQUEST_CODE_WATERMARK_EDIT) {
            if (resultCode == RESULT_OK) {
                // Sets this activity's own result to OK as soon as the watermark was edited, even
                // if the user then leaves without saving.
                setResult(RESULT_OK);
                // The old watermark is removed and rebuilt from the settings reloaded below. Its
                // corner comes from the inherited location field.
                contentLayout.removeView(watermarkView);
                if (data != null) {
                    // Without data the previous selectTimeStr is reused.
                    selectTimeStr = data.getStringExtra("watermark_edit_time");
                }
                initWatermarkSPValue();
                addWatermarkView(selectTimeStr);
            }
        }
    }

    private void openSystemPic() {
        startActivityForResult(new Intent(this, SystemPicActivity.class), REQUEST_CODE_SYSTEM_PIC);
    }

    private void displayImage(String inputPath) {
        ImageLoader.getInstance().loadImage("file://" + inputPath, new ImageSize(imageView.getWidth(), imageView.getHeight()), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                progressBar.setVisibility(View.VISIBLE);
                // Hiding the bottom bar during a load keeps the user from adding overlays before
                // the new image's size is known.
                bottomLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // selectPicFlog and the current overlays are left untouched on failure.
                progressBar.setVisibility(View.GONE);

                showToast(R.string.image_loading_failed);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                // A null bitmap is handled like a load failure.
                if (loadedImage == null) {
                    progressBar.setVisibility(View.GONE);
                    showToast(R.string.image_loading_failed);
                } else {
                    selectPicFlog = true;
                    // These sizes drive every later placement calculation, so they must be
                    // recorded before any overlay is added.
                    loadedImageWidth = loadedImage.getWidth();
                    loadedImageHeight = loadedImage.getHeight();
                    imageView.setImageBitmap(loadedImage);
                    progressBar.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    // Existing overlays are removed because their offsets and zoom were worked out
                    // for the previous picture's aspect ratio.
                    contentLayout.removeView(watermarkView);
                    contentLayout.removeView(tagImageView);
                    watermarkView = null;
                    tagImageView = null;
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds the watermark panel, places it in a corner of the visible picture and fills it with
     * rows. The selectTimeStr parameter overrides the TIME row when it is non-empty.
     */
    private void addWatermarkView(String selectTimeStr) {
        watermarkView = new LinearLayout(this);
        watermarkView.setOrientation(LinearLayout.VERTICAL);
        watermarkView.setGravity(Gravity.LEFT);
        // Bitmap-to-view ratios per axis. The smaller ratio's axis is the one where the picture
        // leaves a gap, assuming the picture is fitted whole inside the view.
        float selectViewWidth = loadedImageWidth * 1.0f / imageView.getWidth();
        float selectViewHeight = loadedImageHeight * 1.0f / imageView.getHeight();
        // Starting zoom is taken from the configured table at the inherited zoom index.
        watermarkZoom = DefConfig.WATERMARK_ZOOM_ARRAY[watermarkZoomIndex];
        // For a picture narrower than the view's shape, zoom shrinks by the ratio quotient. For
        // example, a 1000x2000 bitmap in a 1080x1440 view gives 0.926/1.389, so zoom is multiplied
        // by about 0.667.
        if (selectViewWidth < selectViewHeight) {
            watermarkZoom = watermarkZoom * selectViewWidth / selectViewHeight;

        }
        // For a landscape bitmap, zoom is multiplied by the view's width over its height. A
        // 1080x1440 view gives 0.75.
        if (loadedImageWidth > loadedImageHeight) {
            watermarkZoom = watermarkZoom * imageView.getWidth() / imageView.getHeight();
        }
        // the layout params of water mark view
        int watermarkWidthPx = getResources().getDimensionPixelSize(R.dimen.watermark_width);
        // The width is truncated to whole pixels, and the height wraps whatever rows are added.
        int ratioWatermarkWidth = Float.valueOf(watermarkWidthPx * watermarkZoom).intValue();
        RelativeLayout.LayoutParams watermarkParams = new RelativeLayout.LayoutParams(
                ratioWatermarkWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int textMarginPx = getResources().getDimensionPixelSize(R.dimen.watermark_text_margin);
        // Picture fills the view's height and leaves side gaps. Location indexes 0 to 3 select a
        // corner, and any other index adds no rule or translation, leaving the panel at the
        // layout's top left.
        if (selectViewWidth <= selectViewHeight) { // scale horizontal
            scaleMode = SCALE_MODE_WIDTH;
            // Example: a 1000x2000 bitmap in a 1080x1440 view gives |1080 − 1000/1.389| / 2 =
            // |1080 − 720| / 2 = 180 px of gap on each side.
            float distance = Math.abs(imageView.getWidth() - loadedImageWidth / selectViewHeight) / 2; // horizontal distance
            if (watermarkLocationIndex == 0) { // left bottom
                watermarkParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                watermarkParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // Translations push the panel inward from the parent edge by the gap plus the
                // margin. Right and bottom corners use negative values.
                watermarkView.setTranslationX(distance + textMarginPx);
                watermarkView.setTranslationY(-textMarginPx);
            } else if (watermarkLocationIndex == 1) { // left top
                watermarkParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                watermarkParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                watermarkView.setTranslationX(distance + textMarginPx);
                watermarkView.setTranslationY(textMarginPx);
            } else if (watermarkLocationIndex == 2) { // right top
                watermarkParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                watermarkParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                watermarkView.setTranslationX(-distance - textMarginPx);
                watermarkView.setTranslationY(textMarginPx);
            } else if (watermarkLocationIndex == 3) { // right bottom
                watermarkParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                watermarkParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                watermarkView.setTranslationX(-distance - textMarginPx);
                watermarkView.setTranslationY(-textMarginPx);
            }
        } else if (selectViewWidth > selectViewHeight) { // scale longitudinal
            scaleMode = SCALE_MODE_HEIGHT;
            // Example: a 2000x1000 bitmap in a 1080x1440 view gives ratios 1.852 and 0.694, and a
            // gap of |1440 − 1000/1.852| / 2 = |1440 − 540| / 2 = 450 px.
            float distance = Math.abs(imageView.getHeight() - loadedImageHeight / selectViewWidth) / 2; // vertical distance
            if (watermarkLocationIndex == 0) { // left bottom
                watermarkParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                watermarkParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                watermarkView.setTranslationX(textMarginPx);
                watermarkView.setTranslationY(-distance - textMarginPx);
            } else if (watermarkLocationIndex == 1) { // left top
                watermarkParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                watermarkParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                watermarkView.setTranslationX(textMarginPx);
                watermarkView.setTranslationY(distance + textMarginPx);
            } else if (watermarkLocationIndex == 2) { // right top
                watermarkParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                watermarkParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                watermarkView.setTranslationX(-textMarginPx);
                watermarkView.setTranslationY(distance + textMarginPx);
            } else if (watermarkLocationIndex == 3) { // right bottom
                watermarkParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                watermarkParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                watermarkView.setTranslationX(-textMarginPx);
                watermarkView.setTranslationY(-distance - textMarginPx);
            }
        }
        // The panel must be attached and the field set before refreshWatermarkView adds rows to
        // it.
        contentLayout.addView(watermarkView, watermarkParams);
        watermarkView.setOnTouchListener(watermarkViewTouchListener);
        refreshWatermarkView(selectTimeStr);
    }

    /**
     * Rebuilds the rows from getWatermarkData, chooses the background and padding from the
     * inherited background index, and shows a hint when nothing is checked.
     */
    private void refreshWatermarkView(String selectTimeStr) {
        List<WatermarkEdit> watermarkEditList = getWatermarkData();
        boolean hasShowContent = false;
        // forget the project name views of the previous watermark
        projectNameLayout = null;
        projectNameContentTextView = null;
        if (watermarkEditList != null && watermarkEditList.size() > 0) {
            // Only the TIME item in this fresh list gets the chosen time. An empty string keeps
            // the stored content.
            if (!TextUtils.isEmpty(selectTimeStr)) {
                for (int i = 0; i < watermarkEditList.size(); i++) {
                    if (watermarkEditList.get(i).getId() == WatermarkEditId.TIME) {
                        watermarkEditList.get(i).setContent(selectTimeStr);
                    }
                }
            }
            watermarkLayoutList = new ArrayList<LinearLayout>();
            LinearLayout linearLayout;
            // Text size and word width scale with watermarkZoom, so the rows shrink or grow
            // together with the panel width.
            float textSizePx = getResources().getDimensionPixelSize(R.dimen.watermark_text_size) * watermarkZoom;
            int ratioWordWidth = Float.valueOf(getResources().getDimensionPixelSize(R.dimen.watermark_word_width) * watermarkZoom).intValue();
            // With left-aligned titles, every title gets the same column width, equal to the word
            // width times the longest title length. For example, a 30 px word width and a
            // four-character longest title give 120 px, so the colons line up.
            int titleWidth = ratioWordWidth * getWatermarkTitleMaxLength(watermarkBgIndex, watermarkEditList);
            if (watermarkTitleAlignIndex != 0) { // if not align left,then set wrap content
                titleWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
            // refresh watermark view
            for (WatermarkEdit item : watermarkEditList) {
                if (item.isCheck()) {
                    // The project-name row gets a title or icon only on backgrounds 0 and 1. On
                    // backgrounds 2 and 3 it holds just the content and later becomes the coloured
                    // header.
                    if (item.getId() == WatermarkEditId.PROJECT_NAME) {
                        linearLayout = newWatermarkLayout();
                        projectNameLayout = linearLayout;
                        if (watermarkBgIndex == 0 || watermarkBgIndex == 1) { // transparent background and light background
                            if (watermarkTitleAlignIndex == 1) { // icon instead of title
                                linearLayout.addView(newWatermarkIconTextView(watermarkBgIndex, watermarkFontIndex, textSizePx, watermarkZoom, item.getId()));
                            } else {
                                AlignedTextView titleTextView = newWatermarkTitleTextView(watermarkBgIndex, watermarkFontIndex, textSizePx, watermarkTitleAlignIndex); // title
                                titleTextView.setText(StringUtil.toDBC(item.getTitle()));
                                linearLayout.addView(titleTextView, new LinearLayout.LayoutParams(
                                        titleWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                                linearLayout.addView(newWatermarkColonTextView(watermarkBgIndex, watermarkFontIndex, textSizePx)); // :
                            }
                        }
                        projectName = item.getContent();
                        // Kept in a field so addWatermarkTitleViewStyle can restyle it after the
                        // rows are built.
                        projectNameContentTextView = newWatermarkContentTextView(watermarkBgIndex, watermarkFontIndex, textSizePx); // content
                        projectNameContentTextView.setText(StringUtil.toDBC(projectName));
                        linearLayout.addView(projectNameContentTextView);
                        watermarkView.addView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        watermarkLayoutList.add(linearLayout);
                    } else {
                        // Every other checked row gets an icon, or a title followed by a colon,
                        // and then its content.
                        linearLayout = newWatermarkLayout();

                        if (watermarkTitleAlignIndex == 1) { // icon instead of title
                            linearLayout.addView(newWatermarkIconTextView(watermarkBgIndex, watermarkFontIndex, textSizePx, watermarkZoom, item.getId()));
                        } else {
                            AlignedTextView titleTextView = newWatermarkTitleTextView(watermarkBgIndex, watermarkFontIndex, textSizePx, watermarkTitleAlignIndex); // title
                            titleTextView.setText(StringUtil.toDBC(item.getTitle()));
                            linearLayout.addView(titleTextView, new LinearLayout.LayoutParams(
                                    titleWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                            linearLayout.addView(newWatermarkColonTextView(watermarkBgIndex, watermarkFontIndex, textSizePx)); // :
                        }

                        TextView contentTextView = newWatermarkContentTextView(watermarkBgIndex, watermarkFontIndex, textSizePx); // content
                        contentTextView.setText(StringUtil.toDBC(item.getContent()));
                        linearLayout.addView(contentTextView);
                        watermarkView.addView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        watermarkLayoutList.add(linearLayout);
                    }

                    if (!hasShowContent)
                        hasShowContent = true;
                }
            }
        }

        if (hasShowContent) { // show content
            // Backgrounds 2 and 3 use the white panel plus a coloured header, but only when a
            // project-name row exists. Otherwise they pad like the light background.
            if (watermarkBgIndex == 1) { // light background
                watermarkView.setBackgroundResource(R.drawable.watermark_bg_white);
                setAllWatermarkLayoutPadding(false);
            } else if (watermarkBgIndex == 2) { // blue
                watermarkView.setBackgroundResource(R.drawable.watermark_bg_white);
                if (projectNameLayout == null) { // no project name
                    setAllWatermarkLayoutPadding(false);
                } else {
                    setAllWatermarkLayoutPadding(true);
                    addWatermarkTitleViewStyle(R.drawable.watermark_title_bg_blue);
                }
            } else if (watermarkBgIndex == 3) { // orange
                watermarkView.setBackgroundResource(R.drawable.watermark_bg_white);
                if (projectNameLayout == null) { // no project name
                    setAllWatermarkLayoutPadding(false);
                } else {
                    setAllWatermarkLayoutPadding(true);
                    addWatermarkTitleViewStyle(R.drawable.watermark_title_bg_orange);
                }
            } else { // transparent background
                watermarkView.setBackgroundColor(Color.TRANSPARENT);
                setAllWatermarkLayoutPadding(false);
            }
            // The inherited alpha value works as a transparency percentage. For example, 30 gives
            // 255 − 76 = 179.
            watermarkView.getBackground().setAlpha(255 - Double.valueOf(watermarkAlphaValue * 255 / 100).intValue()); // set watermark bg alpha value
        } else {
            watermarkView.setBackgroundColor(Color.TRANSPARENT);

            // With no checked items the panel stays in place and shows a white hint line instead
            // of rows.
            TextView emptyHintView = new TextView(this);
            emptyHintView.setText(R.string.watermark_empty_hint);
            int normalTextSize = getResources().getDimensionPixelSize(R.dimen.value_text_size);
            emptyHintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
            emptyHintView.setTextColor(Color.WHITE);
            watermarkView.addView(emptyHintView);
        }
    }

    /**
     * With hasProjectName the code treats index 0 as the header row, which gets its final padding
     * from addWatermarkTitleViewStyle. With three rows, row 1 gets (p, pTitle, p, 0) and row 2
     * gets (p, 0, p, p).
     */
    private void setAllWatermarkLayoutPadding(boolean hasProjectName) {
        int padding = getResources().getDimensionPixelSize(R.dimen.watermark_text_padding);
        int paddingTitle = getResources().getDimensionPixelSize(R.dimen.watermark_text_padding_top);
        if (watermarkLayoutList != null && watermarkLayoutList.size() > 0) {
            // A single row is padded on all four sides, whatever hasProjectName says.
            if (watermarkLayoutList.size() == 1) { // only one layout
                watermarkLayoutList.get(0).setPadding(padding, padding, padding, padding);
            } else {
                for (int i = 0; i < watermarkLayoutList.size(); i++) {
                    LinearLayout layout = watermarkLayoutList.get(i);
                    if (hasProjectName) { // has project name
                        if (i == 1) { // first layout after the project name, padding left, top, right
                            // With exactly two rows, row 1 is both the first after the header and
                            // the last, so it also gets bottom padding.
                            layout.setPadding(padding, paddingTitle, padding, i == watermarkLayoutList.size() - 1 ? padding : 0);
                        } else if (i == watermarkLayoutList.size() - 1) { // end layout, padding left, bottom, right
                            layout.setPadding(padding, 0, padding, padding);
                        } else { // middle layout, padding left, right
                            layout.setPadding(padding, 0, padding, 0);
                        }
                    } else { // no project name
                        if (i == 0) { // 1st layout, padding left, top, right
                            layout.setPadding(padding, padding, padding, 0);
                        } else if (i == watermarkLayoutList.size() - 1) { // end layout, padding left, bottom, right
                            layout.setPadding(padding, 0, padding, padding);
                        } else { // middle layout, padding left, right
                            layout.setPadding(padding, 0, padding, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the project-name row into a coloured header. It needs projectNameLayout to be
     * non-null, and the shown callers check this first.
     */
    private void addWatermarkTitleViewStyle(int bgRes) {
        projectNameLayout.setBackgroundResource(bgRes);
        if (watermarkBgIndex == 2 || watermarkBgIndex == 3)
            projectNameLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        else
            projectNameLayout.setGravity(Gravity.LEFT);
        int paddingPx = getResources().getDimensionPixelSize(R.dimen.watermark_text_padding);
        // Bottom padding is half the other sides. This overrides the padding set by
        // setAllWatermarkLayoutPadding, so it must run after that call.
        projectNameLayout.setPadding(paddingPx, paddingPx, paddingPx, paddingPx / 2); // set content padding
        // Uses the same transparency formula as the panel background, so the header fades together
        // with the panel.
        projectNameLayout.getBackground().setAlpha(255 - Double.valueOf(watermarkAlphaValue * 255 / 100).intValue()); // set bg alpha value

        if (projectNameContentTextView != null) {
            projectNameContentTextView.setTextColor(Color.WHITE);
            // getTextSize returns pixels, so this enlarges the current size by 3%. Each rebuild
            // creates a new view, so the increase does not compound.
            projectNameContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, projectNameContentTextView.getTextSize() * 1.03f);
            projectNameContentTextView.getPaint().setFakeBoldText(true);
        }
    }

    /**
     * Places the tag at the top right of the visible picture, using the same gap calculation as
     * addWatermarkView. It also resets scaleMode for the save task.
     */
    private void addTagView() {
        tagImageView = new ImageView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        contentLayout.addView(tagImageView, layoutParams);
        float selectViewWidth = loadedImageWidth * 1.0f / imageView.getWidth();
        float selectViewHeight = loadedImageHeight * 1.0f / imageView.getHeight();
        int tagMarginLeftRightPx = getResources().getDimensionPixelSize(R.dimen.tag_margin_lr);
        int tagMarginTopBottomPx = getResources().getDimensionPixelSize(R.dimen.tag_margin_tb);
        if (selectViewWidth <= selectViewHeight) { // scale horizontal
            scaleMode = SCALE_MODE_WIDTH;
            float distance = Math.abs(imageView.getWidth() - loadedImageWidth / selectViewHeight) / 2; // horizontal distance
            // A negative X moves left from the right edge past the side gap. With the 180 px
            // example gap, the shift is 180 px plus the margin.
            tagImageView.setTranslationX(-(distance + tagMarginLeftRightPx));
            tagImageView.setTranslationY(tagMarginTopBottomPx);
        } else if (selectViewWidth > selectViewHeight) { // scale longitudinal
            scaleMode = SCALE_MODE_HEIGHT;
            float distance = Math.abs(imageView.getHeight() - loadedImageHeight / selectViewWidth) / 2; // vertical distance
            tagImageView.setTranslationX(-tagMarginLeftRightPx);
            // In this mode the tag keeps only its side margin in X and drops below the top gap.
            tagImageView.setTranslationY(distance + tagMarginTopBottomPx);
        }
    }

    private void showTagDialog() {
        // A new dialog is built on every tap, with the grid adapter over the shared tagItemList.
        tagDialog = new Dialog(this, R.style.BlackDialog);
        View view = getLayoutInflater().inflate(R.layout.dialog_tag_layout, null);
        tagDialog.setContentView(view);
        tagDialog.setCancelable(true);
        tagDialog.setCanceledOnTouchOutside(true);
        tagDialog.show();

        GridView gridView = (GridView) tagDialog.findViewById(R.id.tag_dialog_gridView);
        gridView.setAdapter(new TagStyleAdapter(this, tagItemList));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tagDialog.dismiss();
                // The tag view is created only on the first pick for a picture. Later picks just
                // swap its image.
                if (tagImageView == null) {
                    saveTextView.setVisibility(View.VISIBLE);
                    addTagView();
                }
                tagStyleIndex = position;
                tagImageView.setImageResource(tagItemList.get(tagStyleIndex).getImgRes());
            }
        });
    }

    /**
     * On release it tells a tap from a swipe. A tap opens the watermark editor, and a swipe may
     * move the watermark to another corner by rebuilding it.
     */
    private View.OnTouchListener watermarkViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // getX and getY are relative to the watermark view, so later comparisons use
                    // only the difference.
                    watermarkViewTouchStartX = event.getX();
                    watermarkViewTouchStartY = event.getY();
                    break;

                case MotionEvent.ACTION_UP:
                    float dx = event.getX() - watermarkViewTouchStartX;
                    float dy = event.getY() - watermarkViewTouchStartY;
                    // The asin of dy over the drag length gives an angle from −90 to 90 degrees,
                    // with its sign following dy. For example, dx = 100 and dy = −100 give −45.
                    int angle = Math.round((float) (Math.asin(dy / Math.sqrt(dx * dx + dy * dy)) / Math.PI * 180));

                    // Drags up to 48 dp on both axes count as a tap. A zero-length drag gives a
                    // NaN angle, but it always takes the tap branch, so the angle is never used.
                    float moveDistance = DpSpPxUtil.dp2px(48.0F);
                    if (Math.abs(dx) > moveDistance || Math.abs(dy) > moveDistance) { // not click
                        // Each corner accepts three specific codes, each leading to one of the
                        // other corners. From 0, codes 1, 2 and 3 go to 1, 2 and 3. From 1, codes
                        // 8, 3 and 4 go to 0, 2 and 3. From 2, codes 7, 6 and 8 go to 0, 1 and 3.
                        // From 3, codes 6, 5 and 1 go to 0, 1 and 2. Other codes are ignored.
                        int locationIndex = GestureDirectionHandler.discern(dx, dy, angle);
                        if (watermarkLocationIndex == 0) {
                            if (locationIndex == 1) {
                                watermarkLocationIndex = 1;
                                // The index must change before addWatermarkView, because that
                                // method reads it to choose the corner.
                                contentLayout.removeView(watermarkView);
                                addWatermarkView(selectTimeStr);
                            } else if (locationIndex == 2) {
                                watermarkLocationIndex = 2;
                                contentLayout.removeView(watermarkView);
                                addWatermarkView(selectTimeStr);
                            } else if (locationIndex == 3) {
                                watermarkLocationIndex = 3;
                                contentLayout.removeView(watermarkView);
                                addWatermarkView(selectTimeStr);
                            }
                        } else if (watermarkLocationIndex == 1) {
                            if (locationIndex == 8) {
                                watermarkLocationIndex = 0;
                                contentLayout.removeView(watermarkView);
                                addWatermarkView(selectTimeStr);
                            } else if (locationIndex == 3) {
                                watermarkLocationIndex = 2;
                                contentLayout.removeView(watermarkView);
                                addWatermarkView(selectTimeStr);
                            } else if (locationIndex == 4) {
                                watermarkLocationIndex = 3;
                                contentLayout.removeView(watermarkView);
                                addWatermarkView(selectTimeStr);
                            }
                        } else if (watermarkLocationIndex == 2) {
                            if (locationIndex == 7) {
                                watermarkLocationIndex = 0;
                                contentLayout.removeView(watermarkView);
                                addWatermarkView(selectTimeStr);
                            } else if (locationIndex == 6) {
                                watermarkLocationIndex = 1;
                                contentLayout.removeView(watermarkView);
                                addWatermarkView(selectTimeStr);
                            } else if (locationIndex == 8) {
                                watermarkLocationIndex = 3;
                                contentLayout.removeView(watermarkView);
                                addWatermarkView(selectTimeStr);
                            }
                        } else if (watermarkLocationIndex == 3) {
                            if (locationIndex == 6) {
                                watermarkLocationIndex = 0;
                                contentLayout.removeView(watermarkView);
                                addWatermarkView(selectTimeStr);
                            } else if (locationIndex == 5) {
                                watermarkLocationIndex = 1;
                                contentLayout.removeView(watermarkView);
                                addWatermarkView(selectTimeStr);
                            } else if (locationIndex == 1) {
                                watermarkLocationIndex = 2;
                                contentLayout.removeView(watermarkView);
                                addWatermarkView(selectTimeStr);
                            }
                        }
                    } else {
                        Intent intent = new Intent(EditActivity.this, WatermarkEditActivity.class);
                        // Editor result comes back in onActivityResult under
                        // REQUEST_CODE_WATERMARK_EDIT.
                        intent.putExtra("watermark_edit_mode", 1);
                        startActivityForResult(intent, REQUEST_CODE_WATERMARK_EDIT);
                    }
                    break;
            }
            // Returning true consumes ACTION_DOWN, which Android requires before it delivers the
            // matching ACTION_UP to this listener.
            return true;
        }
    };

    /**
     * save image async task
     */
    private class SaveImageAsyncTask extends AsyncTask<String, Integer, String> {

        /**
         * View size is read on the UI thread in onPreExecute, so the background work can map view
         * pixels to file pixels.
         */
        private int imageViewWidth, imageViewHeight;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog();
            imageViewWidth = imageView.getWidth();
            imageViewHeight = imageView.getHeight();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The original file is decoded at full size rather than reusing the loader's
                // bitmap, so the output keeps the file's resolution.
                FileInputStream imageStream = new FileInputStream(imagePath);
                Bitmap tempBitmap;
                try {
                    tempBitmap = BitmapFactory.decodeStream(imageStream);
                } finally {
                    imageStream.close();
                }
                int degress = ImageUtil.readPictureDegree(imagePath);
                // A non-zero degree from the file's rotation tag rotates the bitmap before any
                // overlay is drawn.
                if (degress != 0)
                    tempBitmap = ImageUtil.rotateBitmap(tempBitmap, degress);
                int marginPx = getResources().getDimensionPixelSize(R.dimen.watermark_text_margin);
                Bitmap watermark = null, logoWatermark = null;
                if (watermarkView != null) {
                    // The on-screen panel is drawn to a bitmap and then enlarged by file pixels
                    // per view pixel. For example, a 4000-wide file in a 1080-wide view gives a
                    // ratio of 3.70, turning a 300x200 panel into 1111x740.
                    Bitmap watermarkBitmap = ImageUtil.viewToBitmap(watermarkView);
                    if (scaleMode == SCALE_MODE_HEIGHT) { // scale height
                        float ratio = tempBitmap.getWidth() * 1.0f / imageViewWidth;
                        float dstWidthFloat = watermarkBitmap.getWidth() * ratio;
                        float dstHeightFloat = watermarkBitmap.getHeight() * ratio;
                        watermark = ImageUtil.scaleBitmap(watermarkBitmap, Float.valueOf(dstWidthFloat).intValue(),
                                Float.valueOf(dstHeightFloat).intValue());
                    } else { // scale width
                        // When the picture fills the view's height, the height ratio gives the
                        // same scale instead.
                        float ratio = tempBitmap.getHeight() * 1.0f / imageViewHeight;
                        float dstWidthFloat = watermarkBitmap.getWidth() * ratio;
                        float dstHeightFloat = watermarkBitmap.getHeight() * ratio;
                        watermark = ImageUtil.scaleBitmap(watermarkBitmap, Float.valueOf(dstWidthFloat).intValue(),
                                Float.valueOf(dstHeightFloat).intValue());
                    }
                    // A panel taller than the image minus two margins is scaled down uniformly so
                    // that it fits.
                    int maxHeight = tempBitmap.getHeight() - marginPx * 2;
                    if (watermark.getHeight() > maxHeight) {
                        float ratio = maxHeight * 1.0f / watermark.getHeight();
                        watermark = ImageUtil.scaleBitmap(watermark, ratio);
                    }
                }
                if (tagImageView != null) {
                    // The tag is drawn from its image resource rather than from the on-screen
                    // view, scaled by the same screen-to-file ratio.
                    Bitmap logoBitmap = ((BitmapDrawable) getResources().getDrawable(tagItemList.get(tagStyleIndex).getImgRes())).getBitmap();
                    if (scaleMode == SCALE_MODE_HEIGHT) { // scale height
                        float ratio = tempBitmap.getWidth() * 1.0f / imageViewWidth;
                        float dstWidthFloat = logoBitmap.getWidth() * ratio;
                        float dstHeightFloat = logoBitmap.getHeight() * ratio;
                        logoWatermark = ImageUtil.scaleBitmap(logoBitmap, Float.valueOf(dstWidthFloat).intValue(),
                                Float.valueOf(dstHeightFloat).intValue());
                    } else { // scale width
                        float ratio = tempBitmap.getHeight() * 1.0f / imageViewHeight;
                        float dstWidthFloat = logoBitmap.getWidth() * ratio;
                        float dstHeightFloat = logoBitmap.getHeight() * ratio;
                        logoWatermark = ImageUtil.scaleBitmap(logoBitmap, Float.valueOf(dstWidthFloat).intValue(),
                                Float.valueOf(dstHeightFloat).intValue());
                    }
                }
                if (tempBitmap != null) {
                    Bitmap tagBitmap = null;
                    if (watermark != null) {
                        // The watermark goes in the corner given by the inherited location index,
                        // with the text margin as its offset.
                        if (watermarkLocationIndex == 0) {
                            tagBitmap = ImageUtil.createWaterMaskLeftBottom(tempBitmap, watermark, marginPx, marginPx);
                        } else if (watermarkLocationIndex == 1) {
                            tagBitmap = ImageUtil.createWaterMaskLeftTop(tempBitmap, watermark, marginPx, marginPx);
                        } else if (watermarkLocationIndex == 2) {
                            tagBitmap = ImageUtil.createWaterMaskRightTop(tempBitmap, watermark, marginPx, marginPx);
                        } else if (watermarkLocationIndex == 3) {
                            tagBitmap = ImageUtil.createWaterMaskRightBottom(tempBitmap, watermark, marginPx, marginPx);
                        }
                        // The tag is then drawn at the top right over the already watermarked
                        // bitmap, so it sits above the watermark where they overlap.
                        if (logoWatermark != null) {
                            tagBitmap = ImageUtil.createWaterMaskRightTop(tagBitmap, logoWatermark,
                                    getResources().getDimensionPixelSize(R.dimen.tag_margin_lr),
                                    getResources().getDimensionPixelSize(R.dimen.tag_margin_tb));
                        }
                    } else if (logoWatermark != null) {
                        tagBitmap = ImageUtil.createWaterMaskRightTop(tempBitmap, logoWatermark,
                                getResources().getDimensionPixelSize(R.dimen.tag_margin_lr),
                                getResources().getDimensionPixelSize(R.dimen.tag_margin_tb));
                    }
                    // A null result here means there were no overlays, and the task returns null,
                    // which onPostExecute reports as a failed save.
                    if (tagBitmap != null) {
                        // Output goes to the path the application object gives for picture mode.
                        String outPath = app.getTagFilePath(ShootMode.PICTURE);
                        ImageUtil.bitmapToFile(tagBitmap, outPath);
                        return outPath;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            dismissLoadingDialog();
            if (!TextUtils.isEmpty(result)) {
                // The scan broadcast lets the media library index the new file.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(result))));
                showToast(R.string.save_successful);

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The caller receives the saved file path under the path key, and the activity
                // then closes.
                bundle.putString("path", result);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // On failure the activity stays open, so the user can try again.
                showToast(R.string.save_failed);
            }
        }
    }
}
