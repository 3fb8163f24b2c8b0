/*
 * Sends an image file or a link to QQ through the Tencent SDK instance created at construction.
 * Both share methods run the same guard sequence: SDK present, input present, QQ installed. At the
 * first failure they show a long toast and return early. Otherwise they fill a Bundle with the
 * string keys the SDK reads and hand it to shareToQQ with the caller's listener, which receives
 * the outcome. The shareType argument only picks the cflag value, and any value other than TYPE_QQ
 * is treated as the space target.
 */
package com.zalvolio.gongpaipai.handler;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.util.FileSizeUtil;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.File;

/**
 * QQ分享文件处理者
 */
public class QQShareHandler {

    private Context context;
    private Tencent tencent;
    public static final int TYPE_QQ = 1;
    public static final int TYPE_QZONE = 2;

    public QQShareHandler(Context context) {
        this.context = context;
        // The instance is kept for every later call, and each share method tests it for null
        // before using it.
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
    }

    /**
     * 分享纯图片
     * @param activity
     * @param listener
     * @param path
     */
    public void shareImage(Activity activity, IUiListener listener, String path, int shareType) {
        if (tencent == null) {
            Toast.makeText(context, R.string.share_failed, Toast.LENGTH_LONG).show();
            return;
        }

        if (TextUtils.isEmpty(path)) {
            Toast.makeText(context, R.string.file_path_error, Toast.LENGTH_LONG).show();
            return;
        }

        // The path is checked on disk before sizing, so a missing file gets its own message rather
        // than a size result.
        if(!new File(path).exists()) {
            Toast.makeText(context, R.string.file_path_not_exists, Toast.LENGTH_LONG).show();
            return;
        }

        // Files whose size, as FileSizeUtil reports it with mode 3, is above 10 are refused before
        // QQ installation is checked.
        double size = FileSizeUtil.getFileOrFilesSize(path, 3);
        if (size > 10) {
            Toast.makeText(context, R.string.file_too_big, Toast.LENGTH_LONG).show();
            return;
        }

        if (!tencent.isQQInstalled(context)) {
            Toast.makeText(context, R.string.qq_not_installed_hint, Toast.LENGTH_LONG).show();
            return;
        }

        Bundle params = new Bundle();
        // Image shares use req_type 5 and pass the local path, whereas shareUrl uses 1 with a
        // target URL, title and summary.
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", path);
        params.putString("appName", activity.getString(R.string.app_name));
        if (shareType == TYPE_QQ) {
            //分享好友
            params.putInt("cflag", 2);
        } else {
            //分享空间
            params.putInt("cflag", 1);
        }

        // Nothing is returned here; success or failure reaches the caller only through listener.
        tencent.shareToQQ(activity, params, listener);
    }


    /**
     * 分享网址
     * @param activity
     * @param url
     * @param shareType
     */
    public void shareUrl(Activity activity, IUiListener listener, String url, int shareType) {
        if (tencent == null) {
            Toast.makeText(context, R.string.share_failed, Toast.LENGTH_LONG).show();
            return;
        }

        if (TextUtils.isEmpty(url)) {
            Toast.makeText(context, R.string.share_url_error, Toast.LENGTH_LONG).show();
            return;
        }

        if (!tencent.isQQInstalled(context)) {
            Toast.makeText(context, R.string.qq_not_installed_hint, Toast.LENGTH_LONG).show();
            return;
        }

        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("targetUrl", url);
        params.putString("title", activity.getString(R.string.share_url_title));
        params.putString("summary", activity.getString(R.string.share_url_subtitle));
        params.putString("appName", activity.getString(R.string.app_name));
        if (shareType == TYPE_QQ) {
            //分享好友
            params.putInt("cflag", 2);
        } else {
            //分享空间
            params.putInt("cflag", 1);
        }

        tencent.shareToQQ(activity, params, listener);
    }
}
