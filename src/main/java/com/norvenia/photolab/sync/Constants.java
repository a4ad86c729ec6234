/*
 * Helpers for config ids and the config URL.
 */
package com.norvenia.photolab.sync;

import android.content.Context;

import com.norvenia.photolab.utils.Utils;

public class Constants {

    public static boolean isDefaultConfig(String id){
        return id == null || id.startsWith("default");
    }

    /**
     * In test mode the fixed test URL is used as is; otherwise the URL passes through
     * Utils.resolveUrl.
     */
    public static String getConfigUrl(Context context){
        return SyncConfigService.isUseTestUrl(context)
                ? "http://testing.cfg.service.example/androidaiportraits/v1/conf.json"
                : Utils.resolveUrl(context, "https://cfg.service.example/androidaiportraits/v1/conf.json");
    }

    /**
     * Replaces everything before the first hyphen with "default". Ids that are null, one character
     * or shorter, or without a hyphen come back unchanged. Example: "v12-abc" becomes
     * "default-abc".
     */
    public static String toDefaultConfig(String id) {
        if (id == null || id.length() <= 1 || id.indexOf('-') == -1)
            return id;

        return "default" + id.substring(id.indexOf('-'), id.length());
    }
}
