/*
 * Draw target for one text pass with a given paint; release clears the held target afterwards.
 */
package com.norvenia.stickers.models;

import android.text.TextPaint;

/* package */ interface TextStyleDrawer {
    void draw(TextPaint textPaint);

    void release();
}
