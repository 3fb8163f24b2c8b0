/*
 * Uploads a list of local files one at a time through OSSManager, acting as its per-file callback.
 * A successful upload stores its URL at the current index and calls next(), which moves on to the
 * following file or posts a done message once the index passes the end. A missing file is skipped
 * and its slot in urlArray stays null. Progress, completion and failure all go out as Handler
 * messages, so OSSCallback runs on the thread whose Looper built ossHandler.
 */
package com.zalvolio.gongpaipai.oss;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;

public class OSSHandler implements OSSSingleCallback {

    private String urlDir;
    private String[] filePathArray;
    private String[] urlArray;
    private OSSCallback callback;
    private OSSManager manager;

    public OSSHandler(Context context, String urlDir,
                      String[] filePathArray, OSSCallback callback) {
        this.urlDir = urlDir;
        this.filePathArray = filePathArray;
        this.callback = callback;
        manager = new OSSManager(context);
        manager.initOSSClient();
    }

    public void startUpload() {
        if (filePathArray == null || filePathArray.length == 0) {
            ossHandler.sendEmptyMessage(WHAT_FAILED);
            return;
        }
        // Only the array is allocated here; index is not reset, so a second call carries on from
        // where the last run ended.
        urlArray = new String[filePathArray.length];

        upload();
    }

    private void upload() {
        if (filePathArray == null || filePathArray.length == 0) {
            ossHandler.sendEmptyMessage(WHAT_FAILED);
            return;
        }

        // Only the file at index is sent, and the next one starts from onSuccess, so two uploads
        // never overlap.
        if (index < filePathArray.length) {
            File file = new File(filePathArray[index]);
            if (file.exists()) {
                manager.upload(urlDir + file.getName(), file.getPath(), this);
            } else {
                // A missing file is skipped at once, so a run of missing files recurses through
                // next().
                next();
            }
        }
    }

    private void next() {
        if (filePathArray == null || filePathArray.length == 0) {
            ossHandler.sendEmptyMessage(WHAT_FAILED);
            return;
        }

        index++;

        if (index < filePathArray.length) {
            upload();
        } else {
            ossHandler.sendEmptyMessage(WHAT_DONE);
        }
    }

    public void stopUpload() {
        if (manager != null) {
            manager.cancel();
        }
    }

    @Override
    public void onFailed() {
        // One failure ends the batch: next() is not called, so the files after it are not tried.
        ossHandler.sendEmptyMessage(WHAT_FAILED);
    }

    @Override
    public void onSuccess(String url) {
        // index still points at the file that just finished, because only next() moves it.
        urlArray[index] = url;
        next();
    }

    @Override
    public void onProgress(int progress) {

        Message msg = new Message();
        msg.what = WHAT_SINGLE_PROGRESS;
        msg.arg1 = progress;
        // arg2 is the zero-based file position and arg1 the percent; for the second of three files
        // at 40%, the callback gets (1, 3, 40).
        msg.arg2 = index;

        ossHandler.sendMessage(msg);
    }

    private static final int WHAT_FAILED = 0;
    private static final int WHAT_SINGLE_PROGRESS = 1;
    private static final int WHAT_DONE = 2;
    private int index = 0;

    public Handler ossHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case WHAT_FAILED:
                    if (callback != null) {
                        callback.onOSSFailed();
                    }
                    break;

                case WHAT_SINGLE_PROGRESS:
                    if (callback != null) {
                        callback.onProgress(msg.arg2, filePathArray.length, msg.arg1);
                    }
                    break;

                case WHAT_DONE:
                    if (callback != null) {
                        callback.onOSSDone(urlArray);
                    }
                    break;
            }
        }
    };


}
