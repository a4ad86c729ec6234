/*
 * Stands in for the analytics events server (analytics/vmanalytics/VMNorveniaAnalyticProvider, sent by
 * AnalyticsWrapper.sendRequest): GET events.example/?event_num[i]=N&event[i]=name&params[i][key]=value...&<common
 * device params>. Each batch is parsed into its events, logged, and kept (last 1000) for /_stub/analytics.
 */
package stubs.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Analytics {

    private static final Pattern EVENT = Pattern.compile("event\\[(\\d+)]");
    private static final Pattern EVENT_NUM = Pattern.compile("event_num\\[(\\d+)]");
    private static final Pattern PARAM = Pattern.compile("params\\[(\\d+)]\\[(.*)]");

    /** One received event. */
    static final class Event {
        long num;
        String name;
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, String> common;
    }

    private final StubServer server;
    private final LinkedList<Event> received = new LinkedList<>();

    Analytics(StubServer server) {
        this.server = server;
    }

    void handle(Http h) throws IOException {
        if (!"GET".equals(h.method) && !"POST".equals(h.method)) {
            throw new Http.Status(405, "GET");
        }
        TreeMap<Integer, Event> events = new TreeMap<>();
        Map<String, String> common = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : h.query.entrySet()) {
            String key = e.getKey();
            String value = e.getValue().get(0);
            Matcher m;
            if ((m = EVENT_NUM.matcher(key)).matches()) {
                events.computeIfAbsent(Integer.parseInt(m.group(1)), i -> new Event()).num = parseLong(value);
            } else if ((m = EVENT.matcher(key)).matches()) {
                events.computeIfAbsent(Integer.parseInt(m.group(1)), i -> new Event()).name = value;
            } else if ((m = PARAM.matcher(key)).matches()) {
                events.computeIfAbsent(Integer.parseInt(m.group(1)), i -> new Event()).params.put(m.group(2), value);
            } else {
                common.put(key, value);
            }
        }
        List<String> names = new ArrayList<>();
        for (Event ev : events.values()) {
            if (ev.name == null) {
                throw new Http.Status(400, "event without name");
            }
            ev.common = common;
            names.add(ev.num + ":" + ev.name + ev.params);
        }
        synchronized (received) {
            received.addAll(events.values());
            while (received.size() > 1000) {
                received.removeFirst();
            }
        }
        server.log("analytics: " + events.size() + " event(s) " + names + " app_id=" + common.get("app_id"));
        h.text(200, "OK " + events.size());
    }

    String receivedJson() {
        synchronized (received) {
            return new Gson().toJson(received);
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
