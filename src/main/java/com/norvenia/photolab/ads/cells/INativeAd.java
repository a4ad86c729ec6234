/*
 * Contract the ad cell code uses to build, register, release and size one native ad view;
 * FBNativeAd implements it and FrameDrawable reads getAspectRatio.
 */
package com.norvenia.photolab.ads.cells;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvenia.photolab.ads.AdCellHolder;

public interface INativeAd {

    View createView(LayoutInflater inflater, ViewGroup container, AdCellHolder.Layout layout);

    void unregisterView();

    void onViewAttached(Context context, View adView);

    void destroy();

    float getAspectRatio();
}
