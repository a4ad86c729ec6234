package com.norvenia.photolab.models.config;

import android.content.Context;

import com.norvenia.photolab.utils.Utils;

/**
 * Text given per language. The database keeps it as the JSON from getJson.
 */
public class LocalizedString extends Localized<String> {

    public String getJson() {
        return Helper.getGson().toJson(this, LocalizedString.class);
    }

    /**
     * Localizes a value stored by getJson. Text that is not a JSON object is returned as it is.
     */
    public static String getLocalized(Context context, String json) {
        if (Utils.isTextEmpty(json) || json.trim().charAt(0) != '{') {
            return json;
        }
        try {
            LocalizedString localized = Helper.getGson().fromJson(json, LocalizedString.class);
            return localized != null ? localized.getLocalized(context) : null;
        } catch (Throwable e) {
            e.printStackTrace();
            return json;
        }
    }
}
