/*
 * Stand-in for every server the app talks to that can't be had here: the config server, the composition content
 * API, media upload, the opeapi processing server, image search, purchases, analytics events, the share-link
 * generator, the web banners and web pages, and the CDNs. One JDK HTTP server on 127.0.0.1; the app reaches it
 * through the system property aiportraits.server=http://127.0.0.1:PORT, with which photolab.utils.Utils rewrites each
 * server URL to {base}/{original host}{original path}[?query]. Requests are routed here by that first path segment.
 *
 * Start: mvn -q -f stubs/server/pom.xml compile exec:java -Dexec.args="8080"   (0 = any free port; the port is
 * printed as "stub-server listening on http://127.0.0.1:PORT"). An optional second argument names a data file to
 * use instead of the bundled server-data.json.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;

public final class StubServer {

    private final HttpServer http;
    final String base;
    final Images images = new Images();
    final Data data;
    private final ConfigServer config;
    private final ContentApi content;
    private final Processing processing;
    private final Media media;
    private final ImageSearch search;
    private final Purchases purchases;
    private final Analytics analytics;
    private final ShareLinks shareLinks;
    private final Pages pages;

    private StubServer(int port, String dataJson) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        data = new Data(dataJson, base);
        config = new ConfigServer(this);
        processing = new Processing(this);
        content = new ContentApi(this, processing);
        media = new Media(this);
        search = new ImageSearch(this);
        purchases = new Purchases(this);
        analytics = new Analytics(this);
        shareLinks = new ShareLinks(this);
        pages = new Pages(this);
        http.createContext("/", this::dispatch);
        http.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        }));
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the bundled data file. */
    public static StubServer start(int port) throws IOException {
        return start(port, null);
    }

    /** dataFile null = the bundled server-data.json. */
    public static StubServer start(int port, String dataFile) throws IOException {
        String json = dataFile != null ? new String(Files.readAllBytes(Paths.get(dataFile)), "UTF-8") : Data.bundled();
        StubServer server = new StubServer(port, json);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT — the value for the app's aiportraits.server property. */
    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = start(port, args.length > 1 ? args[1] : null);
        System.out.println("stub-server listening on " + server.baseUrl() + " (port " + server.port() + ")");
        System.out.println("point the app at it with -Daiportraits.server=" + server.baseUrl());
    }

    // ---- routing ----

    private static final java.util.Set<String> JSON_ERROR_HOSTS = new java.util.HashSet<>(java.util.Arrays.asList(
            "service.example", "staging.service.example", "backend.example", "search.service.example",
            "purchases.service.example", "testing.purchases.service.example", "api", "getapplink.example"));

    private void dispatch(HttpExchange exchange) {
        String raw = exchange.getRequestURI().getRawPath();
        String trimmed = raw.startsWith("/") ? raw.substring(1) : raw;
        int slash = trimmed.indexOf('/');
        String host = slash < 0 ? trimmed : trimmed.substring(0, slash);
        String path = slash < 0 ? "/" : trimmed.substring(slash);
        Http h = new Http(exchange, host, path);
        try {
            route(h);
        } catch (Http.Status s) {
            log(h.method + " " + raw + " -> " + s.code + " " + s.getMessage());
            if (JSON_ERROR_HOSTS.contains(host)) {
                // The clients read {"error": "..."} from error bodies (ErrorHandler.parseServerError).
                com.google.gson.JsonObject error = new com.google.gson.JsonObject();
                error.addProperty("error", s.getMessage());
                try {
                    h.json(s.code, error.toString());
                } catch (IOException | RuntimeException e) {
                    exchange.close();
                }
            } else {
                safeText(h, s.code, s.getMessage());
            }
        } catch (Throwable t) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            log(h.method + " " + raw + " -> 500 " + sw);
            safeText(h, 500, t.toString());
        }
    }

    private void route(Http h) throws IOException {
        switch (h.host) {
            case "cfg.service.example":
            case "testing.cfg.service.example":
                config.handle(h);
                return;
            case "service.example":
            case "staging.service.example":
            case "backend.example":
                content.handle(h);
                return;
            case Processing.HOST:
                processing.handle(h);
                return;
            case "media.example":
                media.handle(h);
                return;
            case "search.service.example":
                search.handle(h);
                return;
            case "purchases.service.example":
            case "testing.purchases.service.example":
                purchases.handle(h);
                return;
            case "api":
                // PurchaseAPI's path is root-relative ("/api/androidpublisher/..."), so Retrofit drops the host
                // segment of the base URL: it arrives here as /api/androidpublisher/...
                if (h.path.startsWith("/androidpublisher/")) {
                    purchases.handle(h);
                    return;
                }
                break;
            case "events.example":
                analytics.handle(h);
                return;
            case "getapplink.example":
                shareLinks.handle(h);
                return;
            case Pages.HOST:
                pages.handle(h);
                return;
            case "cdn.example":
            case "images.example":
                media.serveStoredOrPlaceholder(h);
                return;
            case "_stub":
                // Not a server of the app: lets tests and the developer see what the stand-ins received.
                if ("/analytics".equals(h.path)) {
                    h.json(200, analytics.receivedJson());
                    return;
                }
                break;
            default:
                break;
        }
        throw new Http.Status(404, "no stand-in for host " + h.host);
    }

    private static void safeText(Http h, int code, String text) {
        try {
            h.text(code, text == null ? "" : text);
        } catch (IOException | RuntimeException ignored) {
            h.exchange.close();
        }
    }

    // ---- shared ----

    /** Stores a file under host/path and answers its URL on this server. */
    String storeBlob(String host, String path, Images.Blob blob) {
        images.put("/" + host + path, blob);
        return base + "/" + host + path;
    }

    /**
     * The bytes of an image URL as this server would serve them: a URL on this server, or a server URL of the
     * app (routed like Utils does, host as first segment). Null when nothing is there; nothing is fetched
     * from elsewhere.
     */
    byte[] fetchImageBytes(String url) {
        String key;
        try {
            if (url.startsWith(base + "/")) {
                key = new URI(url.substring(base.length())).getPath();
            } else {
                URI uri = new URI(url);
                if (uri.getHost() == null) {
                    return null;
                }
                key = "/" + uri.getHost() + (uri.getPath() == null ? "" : uri.getPath());
            }
        } catch (Exception e) {
            return null;
        }
        Images.Blob blob = images.get(key);
        if (blob != null) {
            return blob.data;
        }
        if ((key.startsWith("/cdn.example/") || key.startsWith("/images.example/")) && Images.isImagePath(key)) {
            return Images.placeholder(key).data;
        }
        return null;
    }

    void log(String message) {
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        System.out.println("[stub-server " + time + "] " + message);
    }

    static <T> java.util.List<T> emptyIfNull(java.util.List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }
}
