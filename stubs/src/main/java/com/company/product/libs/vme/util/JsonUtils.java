// Stand-in for the maker's VME client library.
package com.company.product.libs.vme.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

/** JSON reading and writing of manager payloads. */
public final class JsonUtils {

    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private JsonUtils() {
    }

    /** The JSON text as the given type; null for null or empty text. */
    public static <T> T fromJson(String json, Class<T> type) {
        if (null == json || json.isBlank()) {
            return null;
        }
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }
}
