/*
 * Converts watermark, banner and project lists to and from JSON array text, and splits
 * content-option text into an array. The watermark and banner pairs write the same seven fields
 * per entry and read them back, mapping the stored numeric id onto the matching enum constant.
 * Builders return null for a null or empty list, and parsers return null for empty text. A
 * JSONException in any builder or parser is printed and yields null rather than a partial result.
 */
package com.zalvolio.gongpaipai.handler;

import android.text.TextUtils;

import com.zalvolio.gongpaipai.model.BannerEdit;
import com.zalvolio.gongpaipai.model.BannerEditId;
import com.zalvolio.gongpaipai.model.WatermarkEdit;
import com.zalvolio.gongpaipai.model.WatermarkEditId;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHandler {
    /**
     * Each entry becomes one object with keys id, editable, check, title, content, contentList and
     * contentFormatIndex; id holds the enum's numeric id, and contentList holds the string from
     * getContentListStr.
     */
    public String buildWatermarkData(List<WatermarkEdit> watermarkEditList){
        if(watermarkEditList != null && watermarkEditList.size() > 0) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (WatermarkEdit watermarkEdit : watermarkEditList) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", watermarkEdit.getId().getId());
                    jsonObject.put("editable", watermarkEdit.isEditable());
                    jsonObject.put("check", watermarkEdit.isCheck());
                    jsonObject.put("title", watermarkEdit.getTitle());
                    jsonObject.put("content", watermarkEdit.getContent());
                    jsonObject.put("contentList", watermarkEdit.getContentListStr());
                    jsonObject.put("contentFormatIndex", watermarkEdit.getContentFormatIndex());
                    jsonArray.put(jsonObject);
                }

                return jsonArray.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Every key written by buildWatermarkData is required: a missing key throws JSONException,
     * which discards the whole list and returns null. The text "[]" gives an empty list, not null.
     */
    public List<WatermarkEdit> parseWatermarkData(String json){
        if(!TextUtils.isEmpty(json)) {
            try {
                List<WatermarkEdit> watermarkEditList = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    int id = jsonObject.getInt("id");
                    boolean editable = jsonObject.getBoolean("editable");
                    boolean check = jsonObject.getBoolean("check");
                    String title = jsonObject.getString("title");
                    String content = jsonObject.getString("content");

                    // Ids with no matching constant become UNKNOWN through findWatermarkEditId.
                    WatermarkEdit watermarkEdit = new WatermarkEdit(findWatermarkEditId(id), editable, check, title, content);
                    watermarkEdit.setContentList(jsonObject.getString("contentList"));
                    watermarkEdit.setContentFormatIndex(jsonObject.getInt("contentFormatIndex"));
                    // An entry with empty content is never left checked, whatever was stored.
                    if(TextUtils.isEmpty(watermarkEdit.getContent())){
                        watermarkEdit.setCheck(false);
                    }
                    watermarkEditList.add(watermarkEdit);
                }

                return watermarkEditList;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Linear search over the enum constants; the first whose getId equals id is returned.
     */
    private static WatermarkEditId findWatermarkEditId(int id){
        WatermarkEditId[] watermarkEditIds = WatermarkEditId.values();
        for(WatermarkEditId watermarkEditId : watermarkEditIds){
            if(id == watermarkEditId.getId()){
                return watermarkEditId;
            }
        }

        return WatermarkEditId.UNKNOWN;
    }

    /**
     * Wraps each name in an object under "name"; for example A and B give
     * [{"name":"A"},{"name":"B"}].
     */
    public String buildProjectData(List<String> projectList){
        if(projectList != null && projectList.size() > 0) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (String projectItem : projectList) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", projectItem);
                    jsonArray.put(jsonObject);
                }

                return jsonArray.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads back the "name" of each object in order; an element without it throws, and the method
     * returns null.
     */
    public List<String> parseProjectData(String json){
        if(!TextUtils.isEmpty(json)) {
            try {
                List<String> projectList = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    projectList.add(jsonObject.getString("name"));
                }

                return projectList;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Writes the same seven keys as buildWatermarkData, taken from BannerEdit.
     */
    public String buildBannerData(List<BannerEdit> bannerEditList){
        if(bannerEditList != null && bannerEditList.size() > 0) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (BannerEdit bannerEdit : bannerEditList) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", bannerEdit.getId().getId());
                    jsonObject.put("editable", bannerEdit.isEditable());
                    jsonObject.put("check", bannerEdit.isCheck());
                    jsonObject.put("title", bannerEdit.getTitle());
                    jsonObject.put("content", bannerEdit.getContent());
                    jsonObject.put("contentList", bannerEdit.getContentListStr());
                    jsonObject.put("contentFormatIndex", bannerEdit.getContentFormatIndex());
                    jsonArray.put(jsonObject);
                }

                return jsonArray.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Mirrors parseWatermarkData: all keys are required, unknown ids become BannerEditId.UNKNOWN,
     * and empty content clears check.
     */
    public List<BannerEdit> parseBannerData(String json){
        if(!TextUtils.isEmpty(json)) {
            try {
                List<BannerEdit> bannerEditList = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    int id = jsonObject.getInt("id");
                    boolean editable = jsonObject.getBoolean("editable");
                    boolean check = jsonObject.getBoolean("check");
                    String title = jsonObject.getString("title");
                    String content = jsonObject.getString("content");

                    BannerEdit bannerEdit = new BannerEdit(findBannerEditId(id), editable, check, title, content);
                    bannerEdit.setContentList(jsonObject.getString("contentList"));
                    bannerEdit.setContentFormatIndex(jsonObject.getInt("contentFormatIndex"));
                    if(TextUtils.isEmpty(bannerEdit.getContent())){
                        bannerEdit.setCheck(false);
                    }
                    bannerEditList.add(bannerEdit);
                }

                return bannerEditList;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns the first BannerEditId whose getId equals id, or UNKNOWN if none does.
     */
    private static BannerEditId findBannerEditId(int id){
        BannerEditId[] bannerEditIds = BannerEditId.values();
        for(BannerEditId bannerEditId : bannerEditIds){
            if(id == bannerEditId.getId()){
                return bannerEditId;
            }
        }

        return BannerEditId.UNKNOWN;
    }

    /**
     * ["a","b"] and a,b both give {"a","b"}; in the comma form, String.split drops trailing empty
     * items, so "a,b," also gives two.
     */
    public String[] parseContentData(String json){
        if(!TextUtils.isEmpty(json)) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                String[] contents = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    contents[i] = jsonArray.getString(i);
                }
                return contents;
            } catch (JSONException e) {
                // not a JSON array: treat as comma-separated text
                return json.split(",");
            }
        }

        return null;
    }
}
