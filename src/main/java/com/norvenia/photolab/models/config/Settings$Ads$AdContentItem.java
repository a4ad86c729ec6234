package com.norvenia.photolab.models.config;

import android.content.Context;

import com.norvenia.photolab.models.AdModel;
import com.norvenia.photolab.models.AdScrollModel;
import com.norvenia.photolab.models.AdSource;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.utils.Utils;

import static com.norvenia.photolab.utils.Utils.isTextEmpty;

/**
 * One ad entry from config. Only "ads" and "ads_scroll" types produce content, and both need a
 * provider, an id and a valid AdSource.
 */
public class Settings$Ads$AdContentItem {
    public int id;
    public String adsId;
    public String adsProvider;
    /**
     * can be 'ads' or 'ads_scroll'
     */
    public String type;

    public TypedContent getTypedContent(Context context) {
        // Any empty field gives null rather than a partial model.
        if (isTextEmpty(adsId) || isTextEmpty(adsProvider) || isTextEmpty(type)) {
            return null;
        }
        final boolean ads = "ads".equals(type);
        // "ads_scroll" is used only when Utils.isPortGridNarrow is true; otherwise it gives null.
        if (ads || ("ads_scroll".equals(type) && Utils.isPortGridNarrow(context))) {
            final AdSource adSource = new AdSource(adsProvider, adsId);
            if (!adSource.isValid()) {
                return null;
            }
            // Config ads carry id -1.
            return ads ? new AdModel(-1L, adSource) : new AdScrollModel(-1L, adSource);
        }
        return null;
    }
}
