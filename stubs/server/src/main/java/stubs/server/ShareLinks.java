/*
 * Stands in for the share-link generator (services/HackathonShareService: POST getapplink.example/generate with
 * the page's JSON params) -> {url, uuid}: the link is made from what was posted and kept, and GET on it answers
 * the posted params back.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class ShareLinks {

    private final StubServer server;
    private final Map<String, String> links = new ConcurrentHashMap<>();

    ShareLinks(StubServer server) {
        this.server = server;
    }

    void handle(Http h) throws IOException {
        if ("/generate".equals(h.path) && "POST".equals(h.method)) {
            String body = new String(h.body(), StandardCharsets.UTF_8);
            JsonElement params;
            try {
                params = new JsonParser().parse(body);
            } catch (JsonSyntaxException e) {
                throw new Http.Status(400, "JSON body expected");
            }
            if (params == null || !params.isJsonObject()) {
                throw new Http.Status(400, "JSON object expected");
            }
            // Same params, same link: the uuid is derived from what was posted.
            String uuid = UUID.nameUUIDFromBytes(params.toString().getBytes(StandardCharsets.UTF_8)).toString();
            links.put(uuid, params.toString());
            JsonObject answer = new JsonObject();
            answer.addProperty("url", server.base + "/getapplink.example/l/" + uuid);
            answer.addProperty("uuid", uuid);
            server.log("share link: " + uuid + " for " + params);
            h.json(200, answer.toString());
            return;
        }
        if (h.path.startsWith("/l/") && "GET".equals(h.method)) {
            String params = links.get(h.path.substring(3));
            if (params == null) {
                throw new Http.Status(404, "no such link");
            }
            h.json(200, params);
            return;
        }
        throw new Http.Status(404, "no such call: " + h.method + " " + h.path);
    }
}
