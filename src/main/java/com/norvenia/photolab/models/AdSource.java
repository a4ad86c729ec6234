/*
 * Identifies an ad unit by provider name and id, with value equality on both fields.
 */
package com.norvenia.photolab.models;

import android.text.TextUtils;

public class AdSource {
    public static final String FB_PROVIDER = "facebook";
    public static final String ADMOB_PROVIDER = "admob";

    public final String adsProvider;
    public final String adsId;

    public AdSource(String adsProvider, String adsId) {
        this.adsProvider = adsProvider;
        this.adsId = adsId;
    }

    /**
     * Valid only with a non-empty id and a provider exactly equal to facebook or admob, so "AdMob"
     * or an empty id fails.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(adsId) && (FB_PROVIDER.equals(adsProvider) || ADMOB_PROVIDER.equals(adsProvider));
    }

    /**
     * Both fields are compared null-safely, and hashCode combines the same two as 31 * idHash +
     * providerHash, so equal sources hash alike. toString renders provider(id).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        AdSource adSource = (AdSource) o;

        if (!TextUtils.equals(adsId, adSource.adsId))
            return false;

        return TextUtils.equals(adsProvider, adSource.adsProvider);
    }

    @Override
    public int hashCode() {
        int result = adsId != null ? adsId.hashCode() : 0;
        result = 31 * result + (adsProvider != null ? adsProvider.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return adsProvider + "(" + adsId + ")";

    }
}
