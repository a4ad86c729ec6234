/*
 * Holds the crop view's viewport ratio, scale limits and overlay padding, starting from the
 * defaults and, through from, overridden by whatever the view's XML attributes set.
 */
package com.lyft.android.scissors;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.norvenia.aiportraits.R;

/**
 * Settings of the crop view: the viewport's width/height ratio (0 means the view's own), the
 * scale limits of the image and the padding around the viewport. Read from the view's attributes.
 */
class CropViewConfig {
    static final float DEFAULT_VIEWPORT_RATIO = 0f;
    static final float DEFAULT_MAXIMUM_SCALE = 10f;
    static final float DEFAULT_MINIMUM_SCALE = 0f;
    static final int DEFAULT_VIEWPORT_OVERLAY_PADDING = 0;

    float viewportRatio = DEFAULT_VIEWPORT_RATIO;
    float maxScale = DEFAULT_MAXIMUM_SCALE;
    float minScale = DEFAULT_MINIMUM_SCALE;
    int viewportOverlayPadding = DEFAULT_VIEWPORT_OVERLAY_PADDING;

    void setViewportRatio(float ratio) {
        // Any ratio at or below zero falls back to 0, the value meaning the view's own ratio: -1.5
        // becomes 0, while 1.5 is kept.
        viewportRatio = ratio <= 0 ? DEFAULT_VIEWPORT_RATIO : ratio;
    }

    static CropViewConfig from(Context context, AttributeSet attrs) {
        CropViewConfig config = new CropViewConfig();
        if (attrs == null) {
            return config;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CropView);
        try {
            // Only the ratio goes through the setter; the scale limits and padding are stored as
            // read, with no clamping and no check that min is below max.
            config.setViewportRatio(a.getFloat(R.styleable.CropView_cropviewViewportRatio, DEFAULT_VIEWPORT_RATIO));
            config.maxScale = a.getFloat(R.styleable.CropView_cropviewMaxScale, DEFAULT_MAXIMUM_SCALE);
            config.minScale = a.getFloat(R.styleable.CropView_cropviewMinScale, DEFAULT_MINIMUM_SCALE);
            config.viewportOverlayPadding = a.getDimensionPixelSize(R.styleable.CropView_cropviewViewportOverlayPadding,
                    DEFAULT_VIEWPORT_OVERLAY_PADDING);
        } finally {
            // Recycled in finally so the TypedArray is released even if a getter throws.
            a.recycle();
        }
        return config;
    }
}
