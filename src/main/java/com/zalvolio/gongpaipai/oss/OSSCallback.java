/*
 * Reports batch upload progress per file, the final URLs, or failure.
 */
package com.zalvolio.gongpaipai.oss;

public interface OSSCallback {
    void onOSSDone(String[] imgOSS);
    void onProgress(int shotIndex, int totalShot, int progress);
    void onOSSFailed();
}
