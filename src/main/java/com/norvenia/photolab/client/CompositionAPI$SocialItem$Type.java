package com.norvenia.photolab.client;

/**
 * Parcels store the ordinal, so reordering constants changes how parcels already written decode.
 */
public enum CompositionAPI$SocialItem$Type
{
    FB, IG, GOOGLE
}
