package com.norvenia.photolab.fragments;

import android.view.View;
import android.widget.ImageView;

import androidx.core.util.Pair;

import com.norvenia.photolab.models.CropNRotateModel;

import java.util.List;

public interface PhotoChooserPagerFragment$PhotoChooserListener {
    /**
     * The shown callers pass "web" or "gallery" as source and may pass null for transitionName,
     * sourceTag and extra.
     */
    void onPhotosChosen(List<CropNRotateModel> models, String source, ImageView imageView, int position, String transitionName, String sourceTag, String extra);

    void onPhotosChosenWithViews(List<CropNRotateModel> models, Pair<View, String>... pairs);
}
