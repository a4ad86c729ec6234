/*
 * Holds a setting's current and previous values plus a change callback. valuesDiffer reports a
 * change only when the first value is non-null and unequal to the second.
 */
package com.norvenia.photolab.utils;

public class ConfigurationChangeListener {
    public String currentValue, previousValue;
    public final ConfigurationChangeListener.Callback callback;

    public ConfigurationChangeListener(ConfigurationChangeListener.Callback callback) {
        this.callback = callback;
    }

    public static boolean valuesDiffer(String v1, String v2) {
        return v1 != null && !Utils.areEqual(v1, v2);
    }

    public interface Callback {

        void onChanged();

    }
}
