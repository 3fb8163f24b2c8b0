/*
 * Sends GET, form, JSON and multipart upload requests through one shared OkHttp client and turns
 * each outcome into exactly one callback. Every request carries the stored session cookie, a fixed
 * clientId header and, when given, a token header. Public methods build the request body, then the
 * GET path or okHttpPost enqueues the call. OkHttp's background callbacks go through
 * doOkHttpResponse or doOkHttpFailure, which classify the result and post it through a Handler, so
 * HttpCallBack methods run on the thread that first created the singleton. A Set-Cookie value from
 * a successful response is saved under the "session" preference and replayed as the cookie header
 * on later requests.
 */
package com.zalvolio.gongpaipai.http;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class HttpClient {

    protected static final String TAG = "GPP";

    private static final int CONNECT_TIMEOUT = 60;
    private static final int READ_TIMEOUT = 60;
    private static final int WRITE_TIMEOUT = 60;

    private OkHttpClient okHttpClient;
    private Handler httpHandler;
    private GPPApplication app;

    /**
     * new Handler() binds to the Looper of the calling thread, so the first getInstance call must
     * come from a thread with a Looper, normally the main thread, or this constructor throws. The
     * context's application object must be a GPPApplication, or the cast fails.
     */
    private HttpClient(Context context) {
        httpHandler = new Handler();
        app = (GPPApplication)context.getApplicationContext();
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS) // 连接超时
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS) // 读取超时
                .writeTimeout(WRITE_TIMEOUT,TimeUnit.SECONDS) // 写入超时
                .dns(new ApiDns())
                .build();
    }

    /**
     * volatile so the double-checked lock in getInstance publishes a fully built client to other
     * threads.
     */
    private static volatile HttpClient instance;

    /**
     * 获取请求实例
     */
    public static HttpClient getInstance(Context context) {
        // Only the first call's context is used; later calls return the same instance and ignore
        // their argument.
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient(context);
                }
            }
        }
        return instance;
    }

    /**
     * Sends an asynchronous GET, with params turned into the query string. Exceptions while
     * building the request are caught and reported as HttpError(-1) through the handler, never
     * thrown to the caller. One example is a null key or value, which URLEncoder rejects.
     */
    public void get(String url, String token, Map<String, String> params, final HttpCallBack callBack) {
        try {
            LogUtil.i(TAG, "Get url: " + url);
            LogUtil.i(TAG, "Token: " + (TextUtils.isEmpty(token) ? "" : "***"));
            LogUtil.i(TAG, "Params: " + GsonUtil.objToJson(params));
            // Each entry is appended as key=value& in map iteration order, with keys and values
            // URL-encoded. For example, url "/list" with {page=1, size=20} becomes
            // "/list?page=1&size=20".
            if(params != null && params.size() > 0) {
                StringBuffer urlparams = new StringBuffer(url);
                urlparams.append('?');
                for(Map.Entry<String, String> entry : params.entrySet()){
                    urlparams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    urlparams.append('=');
                    urlparams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    urlparams.append('&');
                }
                // Drops the trailing '&' left by the loop; the size check guarantees at least one
                // entry, so this character is always '&'.
                urlparams.deleteCharAt(urlparams.length() - 1);
                url = urlparams.toString();
            }
            // Empty when no session has been stored yet; the cookie header is still added, with an
            // empty value.
            String sesseion = app.getPreferenceHandler().getString("session", "");
            Request.Builder builder = new Request.Builder()
                    .addHeader("cookie", sesseion)
                    .url(url);
            builder.method("GET", null);
            // Same fixed clientId and conditional token header as okHttpPost; keep both paths in
            // step when changing headers.
            builder.header("clientId", "3");
            if(!TextUtils.isEmpty(token)) {
                builder.header("token", token);
            }
            Request request = builder.build();
            // enqueue returns at once, and both callbacks run on an OkHttp worker thread, which is
            // why results are forwarded through the handler instead of being delivered directly.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    doOkHttpFailure(e.getMessage(), callBack);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    doOkHttpResponse(response, callBack);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            doOkHttpFailure(e.getMessage(), callBack);
        }
    }

    /**
     * Form-encoded POST. The overload is chosen by the argument's static type. A Map-typed
     * argument lands here and a String is sent verbatim as JSON. Anything else, including a Map
     * held in an Object variable, is serialized by Gson.
     */
    public void post(String url, String token, Map<String, String> params, final HttpCallBack callBack) {
        try {
            LogUtil.i(TAG, "Post url: " + url);
            LogUtil.i(TAG, "Token: " + (TextUtils.isEmpty(token) ? "" : "***"));
            LogUtil.i(TAG, "Params: " + GsonUtil.objToJson(params));
            FormBody.Builder builder = new FormBody.Builder();
            if(params != null && params.size() > 0) {
                for(Map.Entry<String, String> entry : params.entrySet()){
                    // FormBody.Builder rejects a null name or value; the exception is caught below
                    // and becomes HttpError(-1).
                    builder.add(entry.getKey(), entry.getValue());
                }
            }
            okHttpPost(url, token, builder.build(), callBack);
        } catch (Exception e) {
            e.printStackTrace();
            doOkHttpFailure(e.getMessage(), callBack);
        }
    }

    /**
     * Whatever Gson produces for params becomes an application/json UTF-8 body.
     */
    public void post(String url, String token, Object params, final HttpCallBack callBack) {
        try {
            LogUtil.i(TAG, "Post url: " + url);
            LogUtil.i(TAG, "Token: " + (TextUtils.isEmpty(token) ? "" : "***"));
            LogUtil.i(TAG, "Params: " + GsonUtil.objToJson(params));
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), GsonUtil.objToJson(params));
            okHttpPost(url, token, body, callBack);
        } catch (Exception e) {
            e.printStackTrace();
            doOkHttpFailure(e.getMessage(), callBack);
        }
    }

    /**
     * params must already be JSON text; it is sent unchanged and also logged in full.
     */
    public void post(String url, String token, String params, final HttpCallBack callBack) {
        try {
            LogUtil.i(TAG, "Post url: " + url);
            LogUtil.i(TAG, "Token: " + (TextUtils.isEmpty(token) ? "" : "***"));
            LogUtil.i(TAG, "Params: " + params);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params);
            okHttpPost(url, token, body, callBack);
        } catch (Exception e) {
            e.printStackTrace();
            doOkHttpFailure(e.getMessage(), callBack);
        }
    }

    /**
     * The image and video single-path variants wrap the path in a one-element array and reuse the
     * array overload of uploadFile. uploadVoice is the only one that calls the single-path
     * overload.
     */
    public void uploadImage(String url, String token, Map<String, String> params, String path, final HttpCallBack callBack) {
        uploadFile(url, token, params, new String[]{path}, MediaType.parse("image/jpg"), callBack);
    }

    public void uploadVideo(String url, String token, Map<String, String> params, String path, final HttpCallBack callBack) {
        uploadFile(url, token, params, new String[]{path}, MediaType.parse("video/mp4"), callBack);
    }

    public void uploadImage(String url, String token, Map<String, String> params, String[] paths, final HttpCallBack callBack) {
        uploadFile(url, token, params, paths, MediaType.parse("image/jpg"), callBack);
    }

    public void uploadVoice(String url, String token, Map<String, String> params, String path, final HttpCallBack callBack) {
        uploadFile(url, token, params, path, MediaType.parse("audio/voice"), callBack);
    }

    /**
     * Builds a multipart form: each param becomes a text part, then the file follows as a part
     * named "file" carrying its own file name and the given media type.
     */
    public void uploadFile(String url, String token, Map<String, String> params, String path, MediaType type, final HttpCallBack callBack) {
        try {
            LogUtil.i(TAG, "Post url: " + url);
            LogUtil.i(TAG, "Token: " + (TextUtils.isEmpty(token) ? "" : "***"));
            LogUtil.i(TAG, "Params: " + GsonUtil.objToJson(params));
            LogUtil.i(TAG, "Path: " + path);
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if(params != null && params.size() > 0) {
                for(Map.Entry<String, String> entry : params.entrySet()){
                    builder.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }
            File file = new File(path);
            RequestBody body = RequestBody.create(type, file);
            builder.addFormDataPart("file", file.getName(), body);
            RequestBody requestBody = builder.build();
            okHttpPost(url, token, requestBody, callBack);
        } catch (Exception e) {
            e.printStackTrace();
            doOkHttpFailure(e.getMessage(), callBack);
        }
    }

    /**
     * Works like the single-path version, but every path adds another part under the same "file"
     * field name, in array order. With no params and no paths the builder has no parts, so
     * MultipartBody.Builder.build throws and the caller receives HttpError(-1).
     */
    public void uploadFile(String url, String token, Map<String, String> params, String[] paths, MediaType type, final HttpCallBack callBack) {
        try {
            LogUtil.i(TAG, "Post url: " + url);
            LogUtil.i(TAG, "Token: " + (TextUtils.isEmpty(token) ? "" : "***"));
            LogUtil.i(TAG, "Params: " + GsonUtil.objToJson(params));
            LogUtil.i(TAG, "Path: " + GsonUtil.objToJson(paths));
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if(params != null && params.size() > 0) {
                for(Map.Entry<String, String> entry : params.entrySet()){
                    builder.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }
            if(paths != null && paths.length > 0) {
                for(String path : paths) {
                    File file = new File(path);
                    RequestBody body = RequestBody.create(type, file);
                    builder.addFormDataPart("file", file.getName(), body);
                }
            }
            RequestBody requestBody = builder.build();
            okHttpPost(url, token, requestBody, callBack);
        } catch (Exception e) {
            e.printStackTrace();
            doOkHttpFailure(e.getMessage(), callBack);
        }
    }

    /**
     * Shared POST sender. It has no try/catch of its own, so each caller wraps it and maps any
     * builder exception to HttpError(-1).
     */
    private void okHttpPost(String url, String token, RequestBody body, final HttpCallBack callBack) {
        String sesseion = app.getPreferenceHandler().getString("session", "");
        Request.Builder builder = new Request.Builder();
        builder.addHeader("cookie", sesseion);
        builder.header("clientId", "3");
        if(!TextUtils.isEmpty(token)) {
            builder.header("token", token);
        }
        Request request = builder.post(body).url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                doOkHttpFailure(e.getMessage(), callBack);
            }

            @Override
            public void onResponse(Call call, Response response) {
                doOkHttpResponse(response, callBack);
            }
        });
    }

    /**
     * Transport failures and request-building failures all collapse to code -1; the message goes
     * only to the log, never to the callback.
     */
    private void doOkHttpFailure(String message, HttpCallBack back) {
        LogUtil.e(TAG, message);
        sendFailureMessage(new HttpError(-1), back);
    }

    /**
     * Posts to the handler's thread; with a null callback the result is dropped.
     */
    private void sendFailureMessage(final HttpError httpError, final HttpCallBack httpCallBack) {
        httpHandler.post(new Runnable() {
            @Override
            public void run() {
                if(httpCallBack != null) {
                    httpCallBack.onHttpFailure(httpError);
                }
            }
        });
    }

    /**
     * Runs on the OkHttp worker thread, so reading the body here stays off the handler thread. It
     * reports -2 for a non-2xx status, for a body that is not the expected JSON, or for a success
     * without "data". Otherwise it reports the server's own code and msg.
     */
    private void doOkHttpResponse(Response response, HttpCallBack back) {
        if(response != null && response.isSuccessful()) {
            try {
                // Headers.get returns the last Set-Cookie value when several are present, so only
                // that one is kept.
                String setCookie = response.headers().get("Set-Cookie");
                if(!TextUtils.isEmpty(setCookie)) {
                    // keep only the name=value part of the cookie
                    int end = setCookie.indexOf(";");
                    // For example, "SESSION=abc; Path=/; HttpOnly" stores "SESSION=abc"; a value
                    // without ';' is stored whole.
                    String session = end >= 0 ? setCookie.substring(0, end) : setCookie;
                    // Writes only on change, so repeating the same cookie does not rewrite the
                    // preference.
                    if (!session.equals(app.getPreferenceHandler().getString("session", ""))) {
                        app.getPreferenceHandler().putValue("session", session);
                    }
                }
                // string() reads the whole body and may be called only once; the non-2xx branch
                // reads it instead, never both.
                String result = response.body().string();
                LogUtil.i(TAG, "Result data: " + result);
                JSONObject jo = new JSONObject(result);
                // All three fields are required. A missing or mistyped success, code or msg throws
                // JSONException, which becomes -2 even for a 2xx status.
                boolean success = jo.getBoolean("success");
                int code = jo.getInt("code");
                String msg = jo.getString("msg");
                // Both conditions must hold. {"success":true,"code":500,"msg":"x"} yields
                // HttpError(500, "x"), and success false with code 200 yields HttpError(200, msg).
                if(success && code == 200) {
                    if(jo.has("data")) {
                        // getString coerces non-string values, so an object or array under "data"
                        // arrives as its JSON text.
                        String data = jo.getString("data");
                        sendSuccessMessage(data, back);
                    } else {
                        sendFailureMessage(new HttpError(-2), back);
                    }
                } else {
                    sendFailureMessage(new HttpError(code, msg), back);
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendFailureMessage(new HttpError(-2), back);
            }
        } else {
            // The body is read only for logging; a read failure is printed and does not change the
            // -2 result.
            if(response != null) {
                try {
                    LogUtil.e(TAG, response.code() + " = " + response.body().string());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sendFailureMessage(new HttpError(-2), back);
        }
    }

    /**
     * Delivers the data string on the handler's thread; as with failures, a null callback is
     * skipped.
     */
    private void sendSuccessMessage(final String data, final HttpCallBack httpCallBack) {
        httpHandler.post(new Runnable() {
            @Override
            public void run() {
                if(httpCallBack != null) {
                    httpCallBack.onHttpSuccess(data);
                }
            }
        });
    }
}
