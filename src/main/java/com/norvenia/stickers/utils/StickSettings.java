package com.norvenia.stickers.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Switches of the sticker collection, kept in the "stick_settings" preferences. Each has a
 * default used until it is set.
 */
public class StickSettings {
    private static final String PREFS = "stick_settings";

    public static final String REMOTE_STICKERS_ENABLED = "remote_stickers_enabled";
    public static final String DOWNLOADED_STICKERS_ENABLED = "downloaded_stickers_enabled";
    public static final String DOWNLOAD_ENABLED = "download_enabled";
    public static final String PAID_PACKS_ENABLED = "paid_packs_enabled";
    public static final String USE_PRO_PACK = "use_pro_pack";
    public static final String LOAD_PAID_UP = "load_paid_up";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Sticker groups may be served from the sticker CDN.
     */
    public static boolean isRemoteStickersEnabled(Context context) {
        return prefs(context).getBoolean(REMOTE_STICKERS_ENABLED, true);
    }

    /**
     * Stickers already downloaded to local files are used.
     */
    public static boolean isDownloadedStickersEnabled(Context context) {
        return prefs(context).getBoolean(DOWNLOADED_STICKERS_ENABLED, true);
    }

    /**
     * Stickers that are not local yet may be downloaded.
     */
    public static boolean isDownloadEnabled(Context context) {
        return prefs(context).getBoolean(DOWNLOAD_ENABLED, true);
    }

    /**
     * Paid groups are listed.
     */
    public static boolean arePaidPacksEnabled(Context context) {
        return prefs(context).getBoolean(PAID_PACKS_ENABLED, true);
    }

    /**
     * Paid groups are sold together as the pro pack instead of one by one.
     */
    public static boolean useProPack(Context context) {
        return prefs(context).getBoolean(USE_PRO_PACK, false);
    }

    /**
     * A paid group whose purchase is recorded is downloaded directly.
     */
    public static boolean canLoadPaidUp(Context context) {
        return prefs(context).getBoolean(LOAD_PAID_UP, true);
    }
}
