package com.norvenia.photolab.models.config;

/**
 * Web pro banner base url, request timeout and placement preload order.
 */
public class Settings$GoProBanner {
    public String url;
    public int timeout;
    public String[] order;
}
