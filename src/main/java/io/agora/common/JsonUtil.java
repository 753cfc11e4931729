/*
 * Wraps one shared Gson instance for reading and writing JSON, plus a check that a reply is an
 * object or array.
 */
package io.agora.common;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Gson helpers. parse throws only unchecked Gson exceptions.
 */
public class JsonUtil {
    private static final Gson GSON = new Gson();

    /**
     * Only a JSON object or array counts; a bare word such as an error text does not.
     */
    public static boolean isValidJsonString(String str) {
        try {
            // Malformed text throws a JsonParseException subclass, which the catch below turns
            // into false.
            JsonElement element = JsonParser.parseString(str);
            return element.isJsonObject() || element.isJsonArray();
        } catch (JsonParseException e) {
            return false;
        }
    }

    public static <T> T parse(String json, Class<T> clazz) {
        // The one GSON instance is reused for every call; Gson instances may be shared between
        // threads.
        return GSON.fromJson(json, clazz);
    }

    public static String stringify(Object obj) {
        return GSON.toJson(obj);
    }
}
