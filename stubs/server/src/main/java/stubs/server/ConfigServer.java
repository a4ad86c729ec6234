/*
 * Stands in for the config server (sync/Constants: cfg.service.example/androidaiportraits/v1/conf.json), read by
 * sync/SyncConfigService: HEAD answers the header config_id only; GET answers the config JSON of the data file
 * (gzip when asked with Accept-Encoding: gzip) with the same config_id header. The id is derived from the
 * config's content, so a changed data file gives a new id; rules.version carries the same id.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

final class ConfigServer {

    static final String HEADER_CONFIG_ID = "config_id";

    private final StubServer server;
    private final String configId;
    private final byte[] body;

    ConfigServer(StubServer server) {
        this.server = server;
        JsonObject config = server.data.config().deepCopy();
        String content = new Gson().toJson(config);
        configId = "conf-" + Images.md5Hex(content.getBytes(StandardCharsets.UTF_8)).substring(0, 12);
        JsonObject rules = config.has("rules") ? config.getAsJsonObject("rules") : new JsonObject();
        rules.addProperty("version", configId);
        config.add("rules", rules);
        body = new Gson().toJson(config).getBytes(StandardCharsets.UTF_8);
    }

    void handle(Http h) throws IOException {
        if (!h.path.endsWith("/conf.json")) {
            throw new Http.Status(404, "no config at " + h.path);
        }
        if (!"GET".equals(h.method) && !"HEAD".equals(h.method)) {
            throw new Http.Status(405, "GET or HEAD");
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put(HEADER_CONFIG_ID, configId);
        headers.put("ETag", "\"" + configId + "\"");
        String ifNoneMatch = h.header("If-None-Match");
        if (ifNoneMatch != null && ifNoneMatch.replace("\"", "").equals(configId)) {
            h.send(304, null, null, headers);
            return;
        }
        byte[] out = body;
        String encoding = h.header("Accept-Encoding");
        if (encoding != null && encoding.toLowerCase().contains("gzip")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
                gz.write(body);
            }
            out = bytes.toByteArray();
            headers.put("Content-Encoding", "gzip");
        }
        server.log("config: " + h.method + " " + configId + " lang=" + h.query("lang") + " country=" + h.query("country"));
        h.send(200, "application/json; charset=utf-8", out, headers);
    }

    String configId() {
        return configId;
    }
}
