package com.norvenia.photolab;

import com.norvenia.photolab.utils.Market;

/**
 * Build constants of the photolab module: the store this build is published in. Callers read it
 * as MARKET and as market.
 */
public final class BuildConfig {
    public static final Market MARKET = Market.Play;
    public static final Market market = MARKET;

    private BuildConfig() {
    }
}
