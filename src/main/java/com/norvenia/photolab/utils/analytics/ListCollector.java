package com.norvenia.photolab.utils.analytics;

import java.util.HashMap;

/**
 * Gathers ids per resolver and hands them over, comma-separated, when flushed.
 */
public class ListCollector {

    private final HashMap<SendResolver, StringBuilder> pending = new HashMap<>();

    public void add(SendResolver resolver, String id) {
        if (resolver == null || id == null) return;
        synchronized (pending) {
            StringBuilder sb = pending.get(resolver);
            if (sb == null) {
                sb = new StringBuilder();
                pending.put(resolver, sb);
            } else {
                sb.append(',');
            }
            sb.append(id);
        }
    }

    /**
     * Sends and clears what was collected for the resolver; nothing is sent when it is empty.
     */
    public void flush(SendResolver resolver) {
        StringBuilder sb;
        synchronized (pending) {
            sb = pending.remove(resolver);
        }
        if (sb != null && sb.length() > 0) {
            resolver.onSend(new StringBuilder[]{sb});
        }
    }

    public interface SendResolver {
        void onSend(StringBuilder[] result);
    }
}
