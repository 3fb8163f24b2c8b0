/*
 * Wraps the Alibaba Cloud OSS Android SDK. initOSSClient builds a client that gets temporary
 * credentials from a token endpoint, and upload sends one local file to a fixed bucket without
 * blocking. Progress arrives as a whole percent and success as a public object URL, both through
 * an OSSSingleCallback. initOSSClient must run before upload, because oss is null until then.
 */
package com.zalvolio.gongpaipai.oss;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OSSManager {

    private static final String END_POINT = "https://cdn.upload.example";
    private static final String TOKEN_HOST = "https://api.upload.example/client/file/appProtect";
    private static final String BUCKET_NAME = "gongpaipai";
    private Context context;

    private OSS oss;
    private SimpleDateFormat simpleDateFormat;

    private OSSAsyncTask ossAsyncTask;

    public OSSManager(Context context) {
        this.context = context;
    }

    public void initOSSClient() {
        // The provider asks TOKEN_HOST for security tokens whenever the SDK needs credentials.
        OSSAuthCredentialsProvider credentialProvider = new OSSAuthCredentialsProvider(TOKEN_HOST);
        ClientConfiguration conf = new ClientConfiguration();
        // Connection and socket timeouts of 15000 ms, up to 8 requests at once, and 2 retries
        // after an error.
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxConcurrentRequest(8);
        conf.setMaxErrorRetry(2);

        oss = new OSSClient(context, END_POINT, credentialProvider, conf);
        simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
    }

    public void upload(final String urlFileName, String filePath,
                       final OSSSingleCallback ossSingleCallback) {
        // An empty key or path makes this a no-op: no task starts and the callback never hears
        // back.
        if (!TextUtils.isEmpty(urlFileName) && !TextUtils.isEmpty(filePath)) {

            // urlFileName becomes the object key inside BUCKET_NAME.
            PutObjectRequest put = new PutObjectRequest(BUCKET_NAME, urlFileName, filePath);
            put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                @Override
                public void onProgress(PutObjectRequest request, long currentSize,
                                       long totalSize) {
                    // For example, 512 of 2048 bytes gives 25.0, which becomes 25 when cut down to
                    // an int.
                    double progress = currentSize * 1.0 / totalSize * 100;
                    int p = Double.valueOf(progress).intValue();

                    if (ossSingleCallback != null) {
                        ossSingleCallback.onProgress(p);
                    }
                }
            });
            // The returned task replaces any earlier one, so cancel() reaches only the latest
            // upload.
            ossAsyncTask = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request,
                                      PutObjectResult result) {
                    Date date = new Date();
                    date.setTime(System.currentTimeMillis());
                    // The public URL is built from bucket and key alone, with no signature.
                    String url = oss.presignPublicObjectURL(BUCKET_NAME, urlFileName);
                    if (ossSingleCallback != null) {
                        ossSingleCallback.onSuccess(url);
                    }
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientExcepion,
                                      ServiceException serviceException) {
                    // 请求异常
                    if (clientExcepion != null) {
                        // 本地异常如网络异常等
                        clientExcepion.printStackTrace();
                    }
                    if (serviceException != null) {
                        // 服务异常
                        serviceException.printStackTrace();
                    }
                    // Client and service errors end the same way, as one onFailed call that
                    // carries no detail.
                    if (ossSingleCallback != null) {
                        ossSingleCallback.onFailed();
                    }
                }
            });
        }

    }

    public void cancel() {
        if (ossAsyncTask != null) {
            ossAsyncTask.cancel();
        }
    }

}
