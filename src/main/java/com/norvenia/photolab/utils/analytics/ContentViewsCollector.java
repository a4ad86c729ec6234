package com.norvenia.photolab.utils.analytics;

import java.util.ArrayDeque;

/**
 * Gathers the ids of content shown on a screen and reports them in one event through the screen's
 * {@link SendResolver}. An id is reported once per key in the process; ids arriving while the
 * collector is inactive are ignored.
 *
 * @param <K> key the ids are grouped under (feed type, tab or category)
 * @param <V> id type
 */
public class ContentViewsCollector<K, V> {

    public final String name;
    /**
     * Ids collected and not yet sent.
     */
    public final ArrayDeque<V> pendingIds = new ArrayDeque<>();

    private final SendResolver resolver;
    private volatile boolean active;

    public ContentViewsCollector(String name, SendResolver resolver, boolean active) {
        this.name = name;
        this.resolver = resolver;
        this.active = active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void add(K key, V id) {
        if (!active || id == null) return;
        ContentUniqueFetcher fetcher = AnalyticsWrapper.getUniqueFetcher(name);
        synchronized (fetcher) {
            if (!fetcher.idsFor(key).add(id)) return;
        }
        synchronized (pendingIds) {
            pendingIds.add(id);
        }
    }

    public void collect(K key, V id) {
        add(key, id);
    }

    /**
     * Hands the pending ids, comma-separated, to the resolver and clears them. Nothing is sent
     * when no id is pending.
     */
    public void send() {
        StringBuilder sb = new StringBuilder();
        synchronized (pendingIds) {
            if (pendingIds.isEmpty()) return;
            for (V id : pendingIds) {
                if (sb.length() > 0) sb.append(',');
                sb.append(id);
            }
            pendingIds.clear();
        }
        resolver.appendAnalyticsParams(sb);
    }

    public void flush() {
        send();
    }

    public interface SendResolver {
        /**
         * Sends the content-views event for the given comma-separated ids.
         */
        void appendAnalyticsParams(StringBuilder ids);
    }
}
