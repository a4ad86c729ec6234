package com.norvenia.photolab.models.config;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

/**
 * Config value given per language: keys are language codes ("en", "pt-br", ...), with
 * "default" as an optional fallback.
 */
public class Localized<T> extends HashMap<String, T> {

    public static final String KEY_DEFAULT = "default";
    private static final String KEY_EN = "en";

    /**
     * Tries the full locale ("pt-br"), then the language ("pt"), then "en", then "default", then
     * any value. An empty map gives null.
     */
    public T getLocalized(Context context) {
        if (isEmpty()) {
            return null;
        }
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage().toLowerCase(Locale.US);
        String country = locale.getCountry().toLowerCase(Locale.US);
        T value = null;
        if (!country.isEmpty()) {
            value = get(language + "-" + country);
            if (value == null) {
                value = get(language + "_" + country);
            }
        }
        if (value == null) {
            value = get(language);
        }
        if (value == null) {
            value = get(KEY_EN);
        }
        if (value == null) {
            value = get(KEY_DEFAULT);
        }
        if (value == null) {
            for (T item : values()) {
                if (item != null) {
                    return item;
                }
            }
        }
        return value;
    }
}
