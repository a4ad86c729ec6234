/*
 * Collects an event's key/value pairs as strings through a fluent builder. The builder's build
 * hands back the very object it filled, and VMAnalyticManager later reads that object's
 * package-private map.
 */
package com.norvenia.analytics.vmanalytics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values of one analytics event, in insertion order. Null values are left out, so callers
 * can put optional fields unconditionally.
 */
public final class EventParams {

    /**
     * Package-private so VMAnalyticManager can read the pairs directly; a repeated key replaces
     * the value but keeps its first position.
     */
    final LinkedHashMap<String, String> values = new LinkedHashMap<>();

    private EventParams() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder newBuilder() {
        return builder();
    }

    public Map<String, String> asMap() {
        // A read-only view, not a copy.
        return Collections.unmodifiableMap(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }

    public static final class Builder {
        /**
         * The params being built; {@link #build()} returns this same object.
         */
        public final EventParams params = new EventParams();

        private Builder() {
        }

        public Builder put(String key, Object value) {
            if (key != null && value != null) {
                // Every value is stored as text: putInt("count", 3) stores "3", and putBoolean
                // gives "true" or "false"; a null key or value is silently dropped.
                params.values.put(key, String.valueOf(value));
            }
            return this;
        }

        public Builder putString(String key, String value) {
            return put(key, value);
        }

        public Builder putInt(String key, int value) {
            return put(key, value);
        }

        public Builder putLong(String key, long value) {
            return put(key, value);
        }

        public Builder putBoolean(String key, boolean value) {
            return put(key, value);
        }

        public Builder putObject(String key, Object value) {
            return put(key, value);
        }

        public EventParams build() {
            // Later puts on this builder still change the returned params.
            return params;
        }
    }
}
