/*
 * Wraps one shared Gson that writes and reads dates with the TimeUtils pattern, so JSON date text
 * matches TimeUtils in both directions.
 */
package com.pribevel.wechatrestore.utils.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pribevel.wechatrestore.utils.TimeUtils;

import java.lang.reflect.Type;

public class GsonUtil {
    private static final Gson gson = new GsonBuilder().setDateFormat(TimeUtils.YYYYMMDDHHMMSS).create();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * This overload serves generic targets such as List<UserProduct> built from a TypeToken, which
     * a Class cannot express.
     */
    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }
}
