/*
 * Stands in for the image search server (client/ImageSearchAPI, search.service.example): GET images/search
 * ?tab&q&count&imageContent&offset -> {value:[{thumbnailUrl, contentUrl, accentColor}], nextOffset} and GET tags?tab
 * -> [{tag}], over the images of the data file's "search_images", which this server generates and serves itself
 * (images.example/search/...).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loads the data file's "search_images" once, when the server is built, and answers every request
 * from that fixed list. For each entry it draws an 800x600 gradient picture, with the seed
 * counting up from 1 per entry. It stores that picture and a thumbnail no longer than 200 on
 * either side through the server, and keeps their URLs and the mean colour. A search keeps items
 * of the asked tab (tab "all" items always match), ranks them by query words that prefix-match a
 * tag (ties in file order), and answers the page starting at offset.
 */
final class ImageSearch {

    static final int DEFAULT_COUNT = 20;

    /** One searchable image. */
    static final class Item {
        String id;
        String tab;
        String content;
        List<String> tags = new ArrayList<>();
        String contentUrl;
        String thumbnailUrl;
        String accentColor;
    }

    private final StubServer server;
    private final List<Item> items = new ArrayList<>();

    ImageSearch(StubServer server) {
        this.server = server;
        long seed = 1;
        for (JsonElement e : server.data.array("search_images")) {
            JsonObject o = e.getAsJsonObject();
            Item item = new Item();
            item.id = o.get("id").getAsString();
            item.tab = o.has("tab") ? o.get("tab").getAsString().toLowerCase(Locale.US) : "all";
            item.content = o.has("content") ? o.get("content").getAsString().toLowerCase(Locale.US) : null;
            for (JsonElement t : o.getAsJsonArray("tags")) {
                item.tags.add(t.getAsString().toLowerCase(Locale.US));
            }
            JsonArray colors = o.getAsJsonArray("colors");
            Color top = Images.parseColor(colors.get(0).getAsString(), Color.GRAY);
            Color bottom = Images.parseColor(colors.get(colors.size() - 1).getAsString(), Color.DARK_GRAY);
            BufferedImage image = Images.sample(top, bottom, 800, 600, seed++);
            item.contentUrl = server.storeBlob("images.example", "/search/" + item.id + ".jpg",
                    new Images.Blob(Images.encode(image, "jpg", 0.9f), "image/jpeg"));
            item.thumbnailUrl = server.storeBlob("images.example", "/search/" + item.id + "_thumb.jpg",
                    new Images.Blob(Images.encode(Images.fit(image, 200), "jpg", 0.85f), "image/jpeg"));
            item.accentColor = Images.accentColor(image);
            items.add(item);
        }
    }

    void handle(Http h) throws IOException {
        if (!"GET".equals(h.method)) {
            throw new Http.Status(405, "GET");
        }
        if ("/images/search".equals(h.path)) {
            search(h);
        } else if ("/tags".equals(h.path)) {
            tags(h);
        } else {
            throw new Http.Status(404, "no such search call: " + h.path);
        }
    }

    private boolean inTab(Item item, String tab) {
        return tab == null || tab.isEmpty() || "all".equals(item.tab) || item.tab.equals(tab.toLowerCase(Locale.US));
    }

    private void search(Http h) throws IOException {
        String tab = h.query("tab");
        String q = h.query("q") == null ? "" : h.query("q").toLowerCase(Locale.US).trim();
        String imageContent = h.query("imageContent");
        int count = parseInt(h.query("count"), DEFAULT_COUNT);
        int offset = Math.max(0, parseInt(h.query("offset"), 0));
        String[] words = q.isEmpty() ? new String[0] : q.split("[\\s,]+");

        List<Item> hits = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (Item item : items) {
            if (!inTab(item, tab)) {
                continue;
            }
            if (imageContent != null && !imageContent.isEmpty() && item.content != null
                    && !item.content.equalsIgnoreCase(imageContent)) {
                continue;
            }
            int score = 0;
            for (String w : words) {
                for (String t : item.tags) {
                    if (t.startsWith(w) || w.startsWith(t)) {
                        score++;
                        break;
                    }
                }
            }
            if (words.length > 0 && score == 0) {
                continue;
            }
            int at = 0;
            while (at < hits.size() && scores.get(at) >= score) {
                at++;
            }
            hits.add(at, item);
            scores.add(at, score);
        }
        JsonArray value = new JsonArray();
        int end = Math.min(hits.size(), offset + Math.max(0, count));
        for (int i = offset; i < end; i++) {
            Item item = hits.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("thumbnailUrl", item.thumbnailUrl);
            o.addProperty("contentUrl", item.contentUrl);
            o.addProperty("accentColor", item.accentColor);
            value.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.add("value", value);
        answer.addProperty("nextOffset", Math.max(offset, end));
        answer.addProperty("totalEstimatedMatches", hits.size());
        server.log("image search: tab=" + tab + " q=" + q + " -> " + value.size() + " of " + hits.size());
        h.json(200, answer.toString());
    }

    private void tags(Http h) throws IOException {
        String tab = h.query("tab");
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Item item : items) {
            if (inTab(item, tab)) {
                for (String t : item.tags) {
                    counts.merge(t, 1, Integer::sum);
                }
            }
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
        sorted.sort((a, b) -> b.getValue() - a.getValue());
        JsonArray answer = new JsonArray();
        for (Map.Entry<String, Integer> e : sorted) {
            JsonObject o = new JsonObject();
            o.addProperty("tag", e.getKey());
            answer.add(o);
        }
        h.json(200, answer.toString());
    }

    static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
