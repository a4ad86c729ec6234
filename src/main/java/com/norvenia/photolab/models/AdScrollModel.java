/*
 * AdModel subclass built from the same ad id and AdSource, kept as a separate class with its own
 * short tag.
 */
package com.norvenia.photolab.models;

import com.norvenia.photolab.utils.Utils;

/** @see TypedContent */
public class AdScrollModel extends AdModel {
    private static final String TYPE = "ads_scroll";
    public static final String TAG = Utils.getShortTag(AdScrollModel.class);

    public AdScrollModel(long adId, AdSource adSource) {
        super(adId, adSource);
    }
}
