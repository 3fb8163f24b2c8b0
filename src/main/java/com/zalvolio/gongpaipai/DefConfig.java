package com.zalvolio.gongpaipai;

import com.zalvolio.gongpaipai.model.ShootScale;

/**
 * 默认配置
 */
public class DefConfig {

    /**
     * 拍摄画面比例的默认值（偏好 shoot_scale 未设置时），3:4
     */
    public static final int SHOOT_SCALE = ShootScale.SCALE_3_4.getValue();

    /**
     * 水印缩放倍数，按 watermark_zoom_index 取值，下标 0 为默认（1.0x），缩放按钮依次循环
     */
    public static final float[] WATERMARK_ZOOM_ARRAY = {1.0f, 1.2f, 1.5f};

    /**
     * 横幅文字缩放倍数，按 banner_zoom_index 取值，下标 0 为默认（1.0x）
     */
    public static final float[] BANNER_ZOOM_ARRAY = {1.0f, 1.2f, 1.5f};
}
