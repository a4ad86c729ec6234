/*
 * Base for typed content items: an id plus an optional type tag such as the TYPE_ constants, with
 * a validity test and extras hook for subclasses to override.
 */
package com.norvenia.photolab.models;

import androidx.annotation.Nullable;

public abstract class TypedContent {

    public static final String TYPE_LINK = "link";
    public static final String TYPE_ADS = "ads";
    public static final String TYPE_ADS_SCROLL = "ads_scroll";
    public static final String TYPE_CATEGORY = "category";

    public static final String TYPE_FX = "fx";
    public static final String TYPE_DOC = "combo";

    public final long id;
    @Nullable
    public final String type;

    public TypedContent(long id, @Nullable String type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Zero and negative ids are invalid; subclasses may add conditions on top.
     */
    public boolean isValid() {
        return id > 0;
    }

    public String getExtras() {
        return null;
    }
}
