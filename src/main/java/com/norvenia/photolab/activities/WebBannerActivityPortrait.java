/*
 * Portrait-locked variant that createIntent picks; it behaves exactly like WebBannerActivity.
 */
package com.norvenia.photolab.activities;

public class WebBannerActivityPortrait extends WebBannerActivity {}
