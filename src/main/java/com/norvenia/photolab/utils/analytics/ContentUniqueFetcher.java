package com.norvenia.photolab.utils.analytics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Ids a views collector has already reported in this process, per key (feed, tab, category), so
 * each content view is reported once.
 */
public class ContentUniqueFetcher {

    public final HashMap<Object, Set<Object>> uniqueIds = new HashMap<>();

    /**
     * The set for the key, created when missing.
     */
    synchronized Set<Object> idsFor(Object key) {
        Set<Object> ids = uniqueIds.get(key);
        if (ids == null) {
            ids = new HashSet<>();
            uniqueIds.put(key, ids);
        }
        return ids;
    }
}
