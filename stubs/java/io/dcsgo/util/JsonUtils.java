// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io.dcsgo.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JsonUtils {
    private static final Gson GSON = new Gson();

    public static Object fromStrjson(String json, Class<?> type) {
        return GSON.fromJson(json, type);
    }

    /** Re-maps an already parsed value (e.g. a gson map) onto type. */
    public static Object fromObjJson(Object value, Class<?> type) {
        return GSON.fromJson(GSON.toJsonTree(value), type);
    }

    public static JsonObject toJsonObject(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }
}
