/*
 * Builds one Gson, lazily, and shares it across threads, with two adapters. The Content adapter
 * uses the JSON "type" key to choose the subclass when reading, and adds that key back when
 * writing. The LocalizedString adapter accepts either a bare string or an object of language
 * codes, and always writes an object. Content.classOf and Content.typeOf must agree on the type
 * names; otherwise a written Content would read back as a plain one.
 */
package com.norvenia.photolab.models.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Shared Gson for the config JSON and for the JSON stored in the config tables. Content is read
 * and written with its "type" key, which picks the Content subclass.
 */
public class Helper {

    /**
     * Volatile makes the double-checked locking below publish a fully built Gson, so no thread
     * sees a half-made instance.
     */
    private static volatile Gson sGson;

    public static Gson getGson() {
        if (sGson == null) {
            synchronized (Helper.class) {
                if (sGson == null) {
                    // Only the first caller that finds sGson null under the lock builds it; every
                    // later call returns the same instance.
                    sGson = new GsonBuilder()
                            .registerTypeAdapter(Content.class, new ContentAdapter())
                            .registerTypeAdapter(LocalizedString.class, new LocalizedStringAdapter())
                            .create();
                }
            }
        }
        return sGson;
    }

    /**
     * An unknown type gives a plain Content that carries only its id.
     */
    private static class ContentAdapter implements JsonDeserializer<Content>, JsonSerializer<Content> {
        @Override
        public Content deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null || !json.isJsonObject()) {
                return null;
            }
            JsonObject object = json.getAsJsonObject();
            JsonElement type = object.get(Content.KEY_TYPE);
            // A missing type, a non-primitive type or an unknown name all make classOf return
            // null, so the plain-Content branch below handles them.
            Class<? extends Content> cls = Content.classOf(type != null && type.isJsonPrimitive() ? type.getAsString() : null);
            if (cls != null) {
                // Deserializing as the concrete subclass keeps Gson from coming back to this
                // adapter, which is registered for Content.class exactly.
                return context.deserialize(json, cls);
            }
            // For example, {"type":"video","id":7} becomes a plain Content with id 7, and every
            // other key is dropped.
            Content content = new Content();
            JsonElement id = object.get("id");
            if (id != null && id.isJsonPrimitive()) {
                content.id = id.getAsInt();
            }
            return content;
        }

        @Override
        public JsonElement serialize(Content src, Type typeOfSrc, JsonSerializationContext context) {
            String type = Content.typeOf(src);
            if (type == null) {
                // A plain Content would come back here through context.serialize.
                JsonObject object = new JsonObject();
                object.addProperty("id", src.id);
                return object;
            }
            // Serializing as the runtime class uses Gson's reflective writer, and the type key is
            // then added to its fields so the next read picks the same subclass.
            JsonElement json = context.serialize(src, src.getClass());
            if (json.isJsonObject()) {
                json.getAsJsonObject().addProperty(Content.KEY_TYPE, type);
            }
            return json;
        }
    }

    /**
     * A plain string stands for the same text in every language.
     */
    private static class LocalizedStringAdapter implements JsonDeserializer<LocalizedString>, JsonSerializer<LocalizedString> {
        @Override
        public LocalizedString deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            LocalizedString result = new LocalizedString();
            if (json.isJsonPrimitive()) {
                // A bare string such as "Hi" becomes {"default":"Hi"}, and getLocalized falls back
                // to it.
                result.put(Localized.KEY_DEFAULT, json.getAsString());
            } else if (json.isJsonObject()) {
                for (java.util.Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                    JsonElement value = entry.getValue();
                    // Values that are nested objects, arrays or null are skipped, not rejected.
                    if (value != null && value.isJsonPrimitive()) {
                        result.put(entry.getKey(), value.getAsString());
                    }
                }
            } else {
                // Only arrays reach this branch, because null, primitives and objects are handled
                // above.
                throw new JsonParseException("localized string expected: " + json);
            }
            return result;
        }

        @Override
        public JsonElement serialize(LocalizedString src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            for (java.util.Map.Entry<String, String> entry : src.entrySet()) {
                object.add(entry.getKey(), entry.getValue() == null ? null : new JsonPrimitive(entry.getValue()));
            }
            return object;
        }
    }
}
