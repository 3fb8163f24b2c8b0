/*
 * Downloads a URL to a file on an OkHttp background thread, reports progress and the result to a
 * listener, and asks the media scanner to index the finished file. A single lazily created
 * instance shares one OkHttpClient. The listener runs on OkHttp's thread, so callers must switch
 * to the main thread before touching views.
 */
package com.zalvolio.gongpaipai.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 文件下载：把 url 的内容写入 saveDir/fileName。回调在下载线程中执行。
 */
public class DownloadUtil {

    private static DownloadUtil downloadUtil;
    private final OkHttpClient okHttpClient;

    private DownloadUtil() {
        okHttpClient = new OkHttpClient();
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized DownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    /**
     * @param context  下载完成后用它通知媒体库
     * @param url      下载地址
     * @param saveDir  保存目录
     * @param fileName 保存的文件名
     * @param listener 下载进度与结果
     */
    public void download(Context context, String url, String saveDir, String fileName, final OnDownloadListener listener) {
        // The callback keeps only the application context, which it uses for the media-scan
        // broadcast.
        final Context appContext = context.getApplicationContext();
        final File file = new File(saveDir, fileName);
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                // A non-2xx status or a missing body counts as failure; the response is closed
                // before returning.
                if (!response.isSuccessful() || body == null) {
                    response.close();
                    listener.onDownloadFailed();
                    return;
                }
                File dir = file.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                // contentLength is -1 when the server sends no length, and progress is then never
                // reported.
                long total = body.contentLength();
                long sum = 0;
                byte[] buf = new byte[8192];
                try (InputStream is = body.byteStream(); OutputStream fos = new FileOutputStream(file)) {
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        if (total > 0) {
                            // Computed in long before narrowing: 4096 of 8192 bytes gives 50. It
                            // is reported for every chunk, so the same percentage can repeat.
                            listener.onDownloading((int) (sum * 100 / total));
                        }
                    }
                    fos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    // 不留下不完整的文件
                    file.delete();
                    listener.onDownloadFailed();
                    return;
                } finally {
                    // Closes the response on success and on failure alike.
                    response.close();
                }
                // 通知系统更新媒体库
                appContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                // Success is reported after the scan broadcast, still on the download thread.
                listener.onDownloadSuccess();
            }
        });
    }

    public interface OnDownloadListener {

        void onDownloadSuccess();

        /**
         * @param progress 已下载的百分比，0-100
         */
        void onDownloading(int progress);

        void onDownloadFailed();
    }
}
