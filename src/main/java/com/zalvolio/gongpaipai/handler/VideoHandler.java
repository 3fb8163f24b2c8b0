/*
 * Reads a local video's duration in milliseconds through MediaMetadataRetriever. It returns 0 when
 * the path is empty, does not end in lower-case .mp4, or cannot be read or parsed.
 */
package com.zalvolio.gongpaipai.handler;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

/**
 * 视频处理者
 */
public class VideoHandler {

    /**
     * 获取本地视频时长
     * @param videoPath 本地视频路径
     */
    public static int getLocalVideoDuration(String videoPath) {
        int duration = 0;
        if (!TextUtils.isEmpty(videoPath) && videoPath.endsWith(".mp4")) {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            try {
                media.setDataSource(videoPath);
                duration = Integer.parseInt(media
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
                duration = 0;
                e.printStackTrace();
            } finally {
                try {
                    // Released in finally so the retriever's resources are freed whether parsing
                    // succeeded or threw.
                    media.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return duration;
    }
}
