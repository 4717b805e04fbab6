/*
 * Parses JSON strings through one shared Gson instance: the Class overload handles plain types,
 * and the Type overload handles generic ones such as lists.
 */
package com.zallatec.xqb.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Gson 解析工具。Type 版本用于 TypeToken&lt;List&lt;X&gt;&gt;(){}.getType()。
 */
public class JsonUtil {

    /**
     * Every call reuses this single instance instead of building a new Gson.
     */
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return GSON.fromJson(json, classOfT);
    }

    public static <T> T fromJson(String json, Type typeOfT) {
        return GSON.fromJson(json, typeOfT);
    }
}
