package com.huawei.hadoop.om.common.utils;

import com.google.gson.Gson;

/**
 * JsonUtil class.
 *
 */
public class JsonUtil {
    /**
     * One Gson instance is shared by every call. Gson is thread-safe once built, so concurrent
     * callers need no locking.
     */
    private static Gson json = new Gson();

    /**
     * Object to Json.
     * 
     * @param obj
     *            object
     * @return json string
     */
    public static <T> String object2Json(T obj) {
        return json.toJson(obj);
    }

    /**
     * Json to Object.
     * 
     * @param jsonStr
     *            Json string
     * @param classOfT
     *            class type
     * @return object
     */
    public static <T> T json2Object(String jsonStr, Class classOfT) {
        return (T) json.fromJson(jsonStr, classOfT);
    }
}
