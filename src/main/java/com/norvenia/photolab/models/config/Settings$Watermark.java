package com.norvenia.photolab.models.config;

/**
 * Watermark image url and its tinted variant.
 */
public class Settings$Watermark {
    public String url;
    public String tintedUrl;

}
