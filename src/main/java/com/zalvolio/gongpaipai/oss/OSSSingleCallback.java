/*
 * Outcome of one file upload: its URL, a failure, or the percent done.
 */
package com.zalvolio.gongpaipai.oss;

public interface OSSSingleCallback {
    void onSuccess(String url);
    void onFailed();
    void onProgress(int progress);
}
