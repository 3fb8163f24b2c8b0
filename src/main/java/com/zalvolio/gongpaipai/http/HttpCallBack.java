/*
 * Result callback: a JSON string on success, or an HttpError on failure.
 */
package com.zalvolio.gongpaipai.http;

public interface HttpCallBack {

    void onHttpSuccess(String json);

    void onHttpFailure(HttpError error);
}
