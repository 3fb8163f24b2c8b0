/*
 * Shows a web page whose address comes from the "url" intent extra, with JavaScript enabled. Each
 * non-empty page title reported by the web view goes into the header, and the back button closes
 * the screen.
 */
package com.zalvolio.gongpaipai.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.widget.ProgressWebView;

public class BrowserActivity extends BaseActivity implements View.OnClickListener {

    // UI
    private ProgressWebView webView;
    private TextView titleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_browser);
        findViewById(R.id.browser_back_imgBtn).setOnClickListener(this);
        titleTextView = findViewById(R.id.browser_title_txt);
        webView = findViewById(R.id.browser_webView);
        // Enabled before any load, so pages that need scripts run from the first load.
        webView.getSettings().setJavaScriptEnabled(true);
        String url = getIntent().getStringExtra("url");
        // With no url extra, nothing is loaded and the page stays blank.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        webView.setOnWebViewTitleCallBack(new ProgressWebView.OnWebViewTitleCallBack() {

            @Override
            public void onTitleCallBack(String title) {
                // Empty titles are skipped so the header keeps its last text.
                if(!TextUtils.isEmpty(title)) {
                    titleTextView.setText(title);
                }
            }

        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.browser_back_imgBtn:
                finish();
                break;
            default:
                break;
        }
    }
}
