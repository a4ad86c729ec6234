/*
 * Wraps one ad settings entry; isRandom reports whether an entry's type is "random" in any letter
 * case, and false for null.
 */
package com.norvenia.photolab.ads;

import com.norvenia.photolab.models.config.Settings;

public class AdSettingsWrapper {
    public final Settings.Ads.AdSettings settings;

    AdSettingsWrapper(Settings.Ads.AdSettings settings) {
        this.settings = settings;
    }

    public static boolean isRandom(Settings.Ads.AdSettings adSettings) {
        return adSettings != null && "random".equalsIgnoreCase(adSettings.type);
    }
}
