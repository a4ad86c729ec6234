package com.norvenia.photolab.utils.analytics;

import java.util.HashSet;

/**
 * A {@link ListCollector} that takes each id once for the life of the process.
 */
public class UniqueListCollector extends ListCollector {

    private final HashSet<String> seen = new HashSet<>();

    @Override
    public void add(SendResolver resolver, String id) {
        synchronized (seen) {
            if (id == null || !seen.add(id)) return;
        }
        super.add(resolver, id);
    }
}
