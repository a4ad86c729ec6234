/*
 * Feed content item of type "ads" that pairs an ad id, passed to TypedContent, with the AdSource
 * that describes where the ad comes from.
 */
package com.norvenia.photolab.models;

import com.norvenia.photolab.utils.Utils;

/** @see TypedContent */
public class AdModel extends TypedContent {
    private static final String TYPE = "ads";
    public static final String TAG = Utils.getShortTag(AdModel.class);

    public final AdSource adSource;

    public AdModel(long adId, AdSource adSource) {
        super(adId, TYPE);
        this.adSource = adSource;
    }
}
