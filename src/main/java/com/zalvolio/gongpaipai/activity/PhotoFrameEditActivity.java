/*
 * Previews the photo frame watermark in a vertical and a horizontal layout and lets the user
 * choose the frame theme. onCreate loads the watermark entries and the saved font, zoom and theme
 * indexes, joins the text of the checked entries into one multi-line string, then calls
 * initPreviewEffect. The theme dialog changes themeIndex, redraws the preview and saves the
 * choice. initPreviewEffect reads every one of these fields, so it must run after they are loaded.
 */
package com.zalvolio.gongpaipai.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.DefConfig;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.model.WatermarkEdit;

import java.util.List;

/**
 * 功能描述：相框编辑Activity
 * </p>
 */

public class PhotoFrameEditActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Only the entries whose isCheck() is true add text to the preview.
     */
    private List<WatermarkEdit> watermarkEditList;


    /**
     * Starts empty because onCreate appends to it with +=.
     */
    private String watermarkText = "";

    /**
     * Font and zoom indexes read from preferences; the zoom index is used directly on
     * DefConfig.WATERMARK_ZOOM_ARRAY, so it must be within that array's bounds.
     */
    private int watermarkFontIndex;
    private int watermarkZoomIndex;
    private String[] themeArray;
    /**
     * Indexes themeArray for the label and picks the colours in initPreviewEffect.
     */
    private int themeIndex;


    private LinearLayout verticalLayout;
    private LinearLayout horizontalLayout;
    private TextView verticalTextView;
    private TextView horizontalTextView;
    private TextView themeTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);

        setContentView(R.layout.activity_photo_frame_edit);
        watermarkEditList = getWatermarkData();
        // Each index falls back to 0 when nothing has been saved.
        watermarkFontIndex = app.getPreferenceHandler().getInt("watermark_font_index", 0);
        watermarkZoomIndex = app.getPreferenceHandler().getInt("watermark_zoom_index", 0);

        themeIndex = app.getPreferenceHandler().getInt("photo_frame_theme_index", 0);
        themeArray = getResources().getStringArray(R.array.photo_frame_theme_array);

        findViewById(R.id.photo_frame_edit_back_imgBtn).setOnClickListener(this);

        verticalLayout = (LinearLayout) findViewById(R.id.photo_frame_edit_vertical_ll);
        verticalTextView=(TextView)findViewById(R.id.photo_frame_edit_vertical_txt);
        horizontalLayout = (LinearLayout) findViewById(R.id.photo_frame_edit_horizontal_ll);
        horizontalTextView=(TextView)findViewById(R.id.photo_frame_edit_horizontal_txt);


        findViewById(R.id.photo_frame_edit_theme_ll).setOnClickListener(this);
        themeTextView=(TextView)findViewById(R.id.photo_frame_edit_theme_txt);

        // Each checked entry adds its text plus a newline: two checked entries A and B give
        // "A\nB\n", and the trailing newline is cut to give "A\nB". The isEmpty guard skips the
        // cut when nothing is checked, where substring(0, -1) would throw.
        if (watermarkEditList != null && watermarkEditList.size() > 0) {
            for (WatermarkEdit we : watermarkEditList) {
                if (we.isCheck()) {
                    watermarkText += getWatermarkText(we.getTitle(), we.getContent()) + "\n";
                }
            }
            if (!TextUtils.isEmpty(watermarkText)) {
                watermarkText = watermarkText.substring(0, watermarkText.length() - 1);
            }
        }

        initPreviewEffect();
    }

    @Override
    public void onClick(View v) {


        switch (v.getId()) {
            case R.id.photo_frame_edit_back_imgBtn:

                finish();
                break;
            case R.id.photo_frame_edit_theme_ll:

                showThemeDialog();
                break;
        }
    }


    private void initPreviewEffect() {


        // Both text views are hidden when no entry is checked.
        if (!TextUtils.isEmpty(watermarkText)) {
            verticalTextView.setVisibility(View.VISIBLE);
            horizontalTextView.setVisibility(View.VISIBLE);
        } else {
            verticalTextView.setVisibility(View.GONE);
            horizontalTextView.setVisibility(View.GONE);
        }
        verticalTextView.setText(watermarkText);
        horizontalTextView.setText(watermarkText);

        // Themes 0 and 2 use black text and theme 1 uses white; any other index leaves the colours
        // as they already were.
        if (themeIndex == 0) {

            verticalLayout.setBackgroundColor(ActivityCompat.getColor(this, R.color.photo_frame_theme_1));
            horizontalLayout.setBackgroundColor(ActivityCompat.getColor(this, R.color.photo_frame_theme_1));
            verticalTextView.setTextColor(Color.BLACK);
            horizontalTextView.setTextColor(Color.BLACK);

        } else if (themeIndex == 1) {

            verticalLayout.setBackgroundColor(ActivityCompat.getColor(this, R.color.photo_frame_theme_2));
            horizontalLayout.setBackgroundColor(ActivityCompat.getColor(this, R.color.photo_frame_theme_2));
            verticalTextView.setTextColor(Color.WHITE);
            horizontalTextView.setTextColor(Color.WHITE);

        } else if (themeIndex == 2) {

            verticalLayout.setBackgroundColor(ActivityCompat.getColor(this, R.color.photo_frame_theme_3));
            horizontalLayout.setBackgroundColor(ActivityCompat.getColor(this, R.color.photo_frame_theme_3));
            verticalTextView.setTextColor(Color.BLACK);
            horizontalTextView.setTextColor(Color.BLACK);
        }
        // A null typeface leaves the views' current font in place.
        Typeface typeface = getFontTypeface(watermarkFontIndex);
        if (typeface != null) {
            verticalTextView.setTypeface(typeface);
            horizontalTextView.setTypeface(typeface);
        }
        float f = DefConfig.WATERMARK_ZOOM_ARRAY[watermarkZoomIndex];
        // Size equals the base dimension in pixels times the zoom factor, e.g. 30 px × 1.5 = 45
        // px; COMPLEX_UNIT_PX stops the already converted value from being scaled a second time.
        verticalTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.photo_frame_watermark_text_size) * f);
        horizontalTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.photo_frame_watermark_text_size) * f);
        // The saved theme index must be within the theme string array, or this throws.
        themeTextView.setText(themeArray[themeIndex]);
    }


    private void showThemeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The current theme is preselected in the single-choice list.
        builder.setSingleChoiceItems(themeArray, this.themeIndex, new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The dialog closes, then the new theme is applied to the preview, saved under the
                // same key onCreate reads, and reported through the app's event handler.
                dialog.dismiss();

                themeIndex = which;
                initPreviewEffect();
                app.getPreferenceHandler().putValue("photo_frame_theme_index", themeIndex);
                app.getuMengEventHandler().photoFrameStyle(app);

            }
        });

        builder.create().show();
    }


}
