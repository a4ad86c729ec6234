/*
 * Part of the stand-in server (see StubServer): the data file (src/main/resources/server-data.json, or the file
 * named on the command line) that seeds the stand-ins — the config the config server serves, the processing
 * templates, and the users, docs, comments, community effects and search images of the content API. Every
 * "{server}" in it becomes this server's base URL, so all URLs it hands out are on this server.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class Data {

    final JsonObject root;

    Data(String json, String base) {
        JsonElement parsed = new JsonParser().parse(json.replace("{server}", base));
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("data file must hold a JSON object");
        }
        root = parsed.getAsJsonObject();
    }

    static String bundled() throws IOException {
        try (InputStream in = Data.class.getResourceAsStream("/server-data.json")) {
            if (in == null) {
                throw new IOException("server-data.json missing from the class path");
            }
            return new String(Http.readAll(in), StandardCharsets.UTF_8);
        }
    }

    JsonObject config() {
        return root.getAsJsonObject("config");
    }

    /** The processing op of a template legacyId (section "templates"), or null if there is none. */
    JsonObject template(String legacyId) {
        JsonObject templates = root.getAsJsonObject("templates");
        JsonElement t = templates == null ? null : templates.get(legacyId);
        return t != null && t.isJsonObject() ? t.getAsJsonObject() : null;
    }

    /** The config effect with this id, or null. */
    JsonObject effect(long id) {
        JsonArray effects = config().getAsJsonArray("effects");
        if (effects != null) {
            for (JsonElement e : effects) {
                if (e.getAsJsonObject().get("id").getAsLong() == id) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    JsonArray array(String name) {
        JsonArray a = root.getAsJsonArray(name);
        return a == null ? new JsonArray() : a;
    }
}
