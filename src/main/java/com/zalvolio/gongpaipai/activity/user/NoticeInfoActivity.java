/*
 * Shows one notice passed in through the launching intent: the nickname, title and publish time
 * fill text views, and the notice body is wrapped by setWebViewImage into a full HTML page and
 * shown in a WebView. After the page is filled, onCreate posts the notice id with the user token
 * to the selectVo endpoint, whose callbacks do nothing, so everything on screen comes from the
 * intent's Notice.
 */
package com.zalvolio.gongpaipai.activity.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.user.Notice;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: 通知详情页面
 */
public class NoticeInfoActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Set once in onCreate from the "notice_item" intent extra and stays null when that extra is
     * missing.
     */
    private Notice notice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_notice_info);
        TextView titleTextView = (TextView) findViewById(R.id.notice_info_title_txt);
        findViewById(R.id.notice_info_back_imgBtn).setOnClickListener(this);
        TextView noticeTitleTextView = (TextView) findViewById(R.id.notice_info_notice_title_txt);
        TextView noticeTimeTextView = (TextView) findViewById(R.id.notice_info_notice_time_txt);
        WebView contentWebView = (WebView) findViewById(R.id.notice_info_notice_content_webView);
        // 获取传递过来的通知对象
        notice = (Notice) getIntent().getSerializableExtra("notice_item");
        // With no notice a toast appears and the rest of setup, including the network call, is
        // skipped; the activity stays open with empty views.
        if (notice == null) {
            showToast(R.string.no_data);
            return;
        }
        String nickName = notice.getNickname();
        // Null or empty fields fall back to "--", so no text view is left blank.
        titleTextView.setText(TextUtils.isEmpty(nickName) ? "--" : nickName);
        String title = notice.getTitle();
        noticeTitleTextView.setText(TextUtils.isEmpty(title) ? "--" : title);
        String createTime = notice.getCreateDtm();
        createTime = TextUtils.isEmpty(createTime) ? "--" : createTime;
        // The publish_time string resource is used as a format pattern, so it must hold one
        // placeholder for the time value.
        noticeTimeTextView.setText(String.format(getString(R.string.publish_time), createTime));
        // 设置WebView
        String content = notice.getContent();
        String htmlData = TextUtils.isEmpty(content) ? "--" : content;
        WebSettings webSettings = contentWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        //不支持缩放
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDefaultTextEncodingName("UTF-8");
        // A null base URL is passed; empty content was already replaced by "--", so the WebView
        // never loads an empty body.
        contentWebView.loadDataWithBaseURL(null, setWebViewImage(htmlData), "text/html", "utf-8", null);
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(notice.getId()));
        HttpClient.getInstance(this).post("https://server.example/client/notice/selectVo", app.getUserToken(), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String result) {}

            @Override
            public void onHttpFailure(HttpError httpError) {}
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.notice_info_back_imgBtn:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Description: WebView图片适配
     */
    public static String setWebViewImage(String html) {
        // Puts the given HTML into the body unescaped and adds a viewport tag plus styles capping
        // image and table width at the screen width; for example "<p>a</p>" becomes a full
        // document whose body is "<p>a</p>".
        return "<html><head>" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> " +
                "<style>img{max-width: 100%; width:auto; height:auto;}</style>" + // 限制img高宽
                "<style>table{max-width: 100%; width:auto; height:auto;}</style>" + // 限制table高宽
                "</head><body>" + html + "</body></html>";
    }
}
