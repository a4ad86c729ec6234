/*
 * Part of the stand-in server (see StubServer): the web pages that the config names, under the host web.example —
 * the web banners (settings.goprobanner.url = {server}/web.example/goprobanner, read by the app's
 * WebBannerPreloaderService: HEAD on the url with ?placement=P answers the placement's banner id in the header
 * banner_id and its version in ETag, or 204 when the placement has none; GET {url}/id/ID answers the page) and the
 * pages of the web and hackathon tabs. The data file's "pages" section holds each page's HTML by path, "banners"
 * the banner id of each placement.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Pages {

    static final String HOST = "web.example";
    private static final String BANNERS = "/goprobanner";

    private final StubServer server;

    Pages(StubServer server) {
        this.server = server;
    }

    void handle(Http h) throws IOException {
        if (!"GET".equals(h.method) && !"HEAD".equals(h.method)) {
            throw new Http.Status(405, "GET or HEAD");
        }
        if (BANNERS.equals(h.path)) {
            String placement = h.query("placement");
            JsonElement id = section("banners").get(placement == null ? "" : placement);
            server.log("banner: " + h.method + " placement=" + placement + " -> " + id);
            if (id == null) {
                h.send(204, null, null, null);
                return;
            }
            byte[] page = page(BANNERS + "/id/" + id.getAsString());
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("banner_id", id.getAsString());
            headers.put("ETag", "\"" + Images.md5Hex(page).substring(0, 12) + "\"");
            h.send(200, "text/html; charset=utf-8", page, headers);
            return;
        }
        h.send(200, "text/html; charset=utf-8", page(h.path), null);
    }

    private byte[] page(String path) {
        JsonElement html = section("pages").get(path);
        if (html == null) {
            throw new Http.Status(404, "no page at " + path);
        }
        return html.getAsString().getBytes(StandardCharsets.UTF_8);
    }

    private JsonObject section(String name) {
        JsonObject o = server.data.root.getAsJsonObject(name);
        return o == null ? new JsonObject() : o;
    }
}
