/*
 * Reports app usage events to analytics through MobclickAgent. Each method builds a map of string
 * values, logs it as JSON under the GPP tag, then sends it with a fixed event name. Style events
 * read the current choices from the application's preference handler, with defaults applied when a
 * key is missing. Other events take their values straight from the caller. Numbers are stored as
 * their String.valueOf text, so every attribute goes out as a string.
 */
package com.zalvolio.gongpaipai.handler;

import android.content.Context;

import com.zalvolio.gongpaipai.DefConfig;
import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.model.BannerEdit;
import com.zalvolio.gongpaipai.model.ShootMode;
import com.zalvolio.gongpaipai.model.ShootScale;
import com.zalvolio.gongpaipai.model.WatermarkEdit;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 友盟事件统计
 */
public class UMengEventHandler {

    private Context context;
    private final static String TAG = "GPP";

    public UMengEventHandler(Context context) {
        this.context = context;
    }

    public void watermarkStyle(GPPApplication application) {
        // Nothing is logged or sent when application is null; the banner and photo frame events
        // use the same guard.
        if (application != null) {
            int bgIndex = application.getPreferenceHandler().getInt("watermark_bg_index", 0);
            int locationIndex = application.getPreferenceHandler().getInt("watermark_location_index", 0);
            // Missing preferences fall back to 0, or 50 for alpha, so a key never written still
            // produces a full set of attributes.
            int alphaValue = application.getPreferenceHandler().getInt("watermark_alpha_value", 50);
            int fontIndex = application.getPreferenceHandler().getInt("watermark_font_index", 0);
            int zoomIndex = application.getPreferenceHandler().getInt("watermark_zoom_index", 0);
            // zoomIndex must be a valid index into DefConfig.WATERMARK_ZOOM_ARRAY, otherwise the
            // lookup throws before anything is sent; the scale value, not the index, is reported.
            float textSizeScale = DefConfig.WATERMARK_ZOOM_ARRAY[zoomIndex];
            int titleAlignIndex = application.getPreferenceHandler().getInt("watermark_title_align_index", 0);

            Map<String, Object> map = new HashMap<>();
            map.put("colorIndex", String.valueOf(bgIndex));
            map.put("locationIndex", String.valueOf(locationIndex));
            map.put("alpha", String.valueOf(alphaValue));
            map.put("fontIndex", String.valueOf(fontIndex));
            map.put("textSizeScale", String.valueOf(textSizeScale));
            map.put("titleAlignIndex", String.valueOf(titleAlignIndex));
            LogUtil.i(TAG, "UMeng(watermark_style): " + GsonUtil.objToJson(map));
            MobclickAgent.onEventObject(context, "watermark_style", map);
        }
    }

    public void bannerStyle(GPPApplication application) {
        if (application != null) {
            int fontIndex = application.getPreferenceHandler().getInt("banner_font_index", 0);
            int zoomIndex = application.getPreferenceHandler().getInt("banner_zoom_index", 0);
            // As with the watermark zoom, the stored index must lie within BANNER_ZOOM_ARRAY, and
            // the looked-up value is what gets sent.
            float textSize = DefConfig.BANNER_ZOOM_ARRAY[zoomIndex];

            Map<String, Object> map = new HashMap<>();
            map.put("fontIndex", String.valueOf(fontIndex));
            map.put("textSize", String.valueOf(textSize));
            LogUtil.i(TAG, "UMeng(banner_style): " + GsonUtil.objToJson(map));
            MobclickAgent.onEventObject(context, "banner_style", map);
        }
    }

    public void photoFrameStyle(GPPApplication application) {
        if (application != null) {
            int themeIndex = application.getPreferenceHandler().getInt("photo_frame_theme_index", 0);

            Map<String, Object> map = new HashMap<>();
            map.put("themeIndex", String.valueOf(themeIndex));
            LogUtil.i(TAG, "UMeng(photo_frame_style): " + GsonUtil.objToJson(map));
            MobclickAgent.onEventObject(context, "photo_frame_style", map);
        }
    }

    public void tagStyle(int index) {
        Map<String, Object> map = new HashMap<>();
        map.put("tagIndex", String.valueOf(index));
        LogUtil.i(TAG, "UMeng(tag_style): " + GsonUtil.objToJson(map));
        MobclickAgent.onEventObject(context, "tag_style", map);
    }

    public void pictureOutputInfo(int type, ShootMode shootMode, ShootScale shootScale) {
        Map<String, Object> map = new HashMap<>();
        // type is sent under the key orientation. shootMode must be non-null because name() is
        // called on it, while a null shootScale is reported as SCALE_OTHER.
        map.put("orientation", String.valueOf(type));
        map.put("shootMode", shootMode.name());
        if (shootScale == null) {
            map.put("shootScale", "SCALE_OTHER");
        } else {
            map.put("shootScale", shootScale.name());
        }
        LogUtil.i(TAG, "UMeng(picture_output_info): " + GsonUtil.objToJson(map));
        MobclickAgent.onEventObject(context, "picture_output_info", map);
    }

    public void videoOutputInfo(int orientation, String timeDuration) {
        Map<String, Object> map = new HashMap<>();
        map.put("orientation", String.valueOf(orientation));
        // The duration string is passed through unchanged, without parsing or formatting.
        map.put("time", timeDuration);
        LogUtil.i(TAG, "UMeng(video_output_info): " + GsonUtil.objToJson(map));
        MobclickAgent.onEventObject(context, "video_output_info", map);
    }

    public void inviteFriend(String platformId) {
        Map<String, Object> map = new HashMap<>();
        // inviteFriend, shareApp and sharePicture build the same platform map and differ only in
        // the event name they send.
        map.put("platform", platformId);
        LogUtil.i(TAG, "UMeng(invite_friend): " + GsonUtil.objToJson(map));
        MobclickAgent.onEventObject(context, "invite_friend", map);
    }

    public void shareApp(String platformId) {
        Map<String, Object> map = new HashMap<>();
        map.put("platform", platformId);
        LogUtil.i(TAG, "UMeng(share_app): " + GsonUtil.objToJson(map));
        MobclickAgent.onEventObject(context, "share_app", map);
    }

    public void sharePicture(String platformId) {
        Map<String, Object> map = new HashMap<>();
        map.put("platform", platformId);
        LogUtil.i(TAG, "UMeng(share_picture): " + GsonUtil.objToJson(map));
        MobclickAgent.onEventObject(context, "share_picture", map);
    }

    public void openMonthReport() {
        LogUtil.i(TAG, "UMeng(month_report): +1");
        // Counts a single occurrence with no attributes, passing null in place of a map.
        MobclickAgent.onEventObject(context, "month_report", null);
    }

    public void chatMessage(String type) {
        Map<String, Object> map = new HashMap<>();
        // type is sent exactly as given under the key type.
        map.put("type", type);
        LogUtil.i(TAG, "UMeng(chat_message): " + GsonUtil.objToJson(map));
        MobclickAgent.onEventObject(context, "chat_message", map);
    }

    public void bannerEditSwitch(List<BannerEdit> bannerEdits) {
    }

    public void watermarkEditSwitch(List<WatermarkEdit> waterMarkEdits) {
    }

}
