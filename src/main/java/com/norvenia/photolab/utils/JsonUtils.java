/*
 * Holds Gson helpers, presently one serializer that writes Boolean values as the numbers 1 and 0.
 */
package com.norvenia.photolab.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

@SuppressWarnings("unused")
public class JsonUtils {
    public static class BooleanToIntSerializer implements JsonSerializer<Boolean> {

        private static volatile BooleanToIntSerializer instance;

        @Override
        public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context) {
            // A null Boolean becomes a JSON null, while true becomes 1 and false becomes 0.
            if (src == null) {
                return JsonNull.INSTANCE;
            } else {
                return new JsonPrimitive(src ? 1 : 0);
            }
        }

        /**
         * Lazily creates one shared instance through double-checked locking; the volatile field
         * makes the new instance visible to other threads.
         */
        public static BooleanToIntSerializer getInstance() {
            if (instance == null) {
                synchronized (BooleanToIntSerializer.class) {
                    if (instance == null) {
                        instance = new BooleanToIntSerializer();
                    }
                }
            }
            return instance;
        }
    }
}
