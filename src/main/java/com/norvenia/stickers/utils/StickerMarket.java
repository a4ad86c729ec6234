package com.norvenia.stickers.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * Implemented by the Application: opens the store page of an app package.
 */
public interface StickerMarket {
    Intent getMarketIntent(Activity activity, String packageName);
}
