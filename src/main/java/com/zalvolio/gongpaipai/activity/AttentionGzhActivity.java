/*
 * Shows a screen with a close button and one main layout. A long press on that layout draws it
 * into a bitmap and writes it to a fixed file in the public DCIM/Camera folder. It then asks the
 * media scanner to index that file and shows a success toast.
 */
package com.zalvolio.gongpaipai.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.util.ImageUtil;

import java.io.File;

public class AttentionGzhActivity extends BaseActivity implements View.OnClickListener{

    private LinearLayout layout;

    private String path;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isShowStatusBar()) {
            hideStatusBar();
        }
        hideActionBar();
        setContentView(R.layout.activity_attention_gzh);

        findViewById(R.id.attention_gzh_close_imgBtn).setOnClickListener(this);
        layout = findViewById(R.id.attention_gzh_ll);

        // The file name never changes, so each long-press save overwrites the previous image
        // instead of adding a new one.
        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "Camera" + File.separator + "gpp_wx_gzh.jpg";

        layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The layout is captured as currently drawn, so the saved picture matches what is
                // on screen at the moment of the press.
                ImageUtil.bitmapToFile(ImageUtil.viewToBitmap(layout), path);
                // Scanning the written file lets gallery apps list it without a full media rescan.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                showToast(R.string.save_successful);
                // Returning true consumes the long press, so no normal click is delivered after
                // it.
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
                case R.id.attention_gzh_close_imgBtn:
                    finish();
                    break;
        }
    }
}
