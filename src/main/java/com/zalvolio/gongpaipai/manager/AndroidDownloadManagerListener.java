/*
 * Three callbacks: a preparation hook, success with a path string, and failure with a Throwable.
 */
package com.zalvolio.gongpaipai.manager;

public interface AndroidDownloadManagerListener {
    void onPrepare();

    void onSuccess(String path);

    void onFailed(Throwable e);
}
