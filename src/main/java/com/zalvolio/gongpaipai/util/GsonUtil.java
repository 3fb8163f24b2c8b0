/*
 * Wraps one shared Gson instance, reused on every call, for parsing single objects and lists and
 * for serializing.
 */
package com.zalvolio.gongpaipai.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON 工具（Gson）。解析失败、空串或 "null" 都返回 null，调用方按"没有数据"处理。
 * 序列化保留 null 值：请求里显式放入的 null（如 user/update 的 defaultTeamId）要发给服务器，用来清空该项。
 */
public class GsonUtil {

    private static final Gson gson = new GsonBuilder().serializeNulls().create();

    public static <T> T parserJsonToBean(String json, Class<T> cls) {
        // Null or blank input returns null without calling Gson.
        if (json == null || json.trim().length() == 0) {
            return null;
        }
        try {
            return gson.fromJson(json, cls);
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    /**
     * 描述：解析 JSON 数组，返回可修改的 ArrayList。
     */
    public static <T> List<T> parserJsonToBeans(String json, Class<T> cls) {
        if (json == null || json.trim().length() == 0) {
            return null;
        }
        try {
            // getParameterized builds ArrayList<cls> at run time, because the generic T is erased.
            // Without it, Gson would fill the list with maps instead of cls objects.
            return gson.fromJson(json, TypeToken.getParameterized(ArrayList.class, cls).getType());
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    public static String objToJson(Object obj) {
        // A null argument serializes to the text "null".
        return gson.toJson(obj);
    }
}
