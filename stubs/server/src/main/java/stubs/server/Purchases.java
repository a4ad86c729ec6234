/*
 * Stands in for the purchase-check server (client/PurchaseAPI, purchases.service.example):
 * GET /api/androidpublisher/applications/{packageName}/subscriptions/{subscriptionId}/tokens/{token}.
 * This stand-in holds no purchases, so every token is unknown: 404 (PurchaseAPI.ERROR_CODE_NOT_FOUND), i.e. no
 * subscription exists and the app stays unpaid. The Date header is sent as the client reads it.
 */
package stubs.server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Purchases {

    private static final Pattern PATH = Pattern.compile(
            "(?:/api)?/androidpublisher/applications/([^/]+)/subscriptions/([^/]+)/tokens/([^/]+)");

    private final StubServer server;

    Purchases(StubServer server) {
        this.server = server;
    }

    void handle(Http h) throws IOException {
        Matcher m = PATH.matcher(h.path);
        if (!"GET".equals(h.method) || !m.matches()) {
            throw new Http.Status(404, "no such purchase call: " + h.method + " " + h.path);
        }
        server.log("purchases: package=" + m.group(1) + " subscription=" + m.group(2) + " -> not found (unpaid)");
        JsonObject error = new JsonObject();
        error.addProperty("error", "no subscription for this purchase token");
        h.json(404, error.toString());
    }
}
