package com.norvenia.photolab.ads.cells;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.util.TypedValue;

class FrameDrawable extends ShapeDrawable {

    public FrameDrawable(Context context, INativeAd nativeAd, boolean inverse) {
        // Bands are 48dp converted to pixels; a positive size makes FrameShape ignore the ad's
        // aspect ratio. The top band fades from 0x88000000 to clear.
        super(
                new FrameDrawable$FrameShape(
                        nativeAd,
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, context.getResources().getDisplayMetrics()),
                        new int[]{0x88000000, 0x00000000},
                        new float[]{0.f, 1.f},
                        new int[]{inverse ? 0x3c000000 : 0x00000000, inverse ? 0x00000000 : 0x3c000000},
                        new float[]{0.f, 1.f}

                ));
        getPaint().setStyle(Paint.Style.FILL);
    }
}
