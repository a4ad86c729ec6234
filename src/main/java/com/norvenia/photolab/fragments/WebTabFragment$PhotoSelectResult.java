package com.norvenia.photolab.fragments;

import com.google.gson.annotations.SerializedName;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.utils.Utils;

class WebTabFragment$PhotoSelectResult {
    @SerializedName("image_url")
    public final String imageUrl;

    @SerializedName("crop")
    public final float[] crop;

    @SerializedName("rotation")
    public final int rotation;

    @SerializedName("flip")
    public final int flip;

    public WebTabFragment$PhotoSelectResult(CropNRotateModel cropNRotateModel) {
        imageUrl = cropNRotateModel.uriPair.remote == null ? null : cropNRotateModel.uriPair.remote.uri.toString();

        if (cropNRotateModel.cropNRotate.cropRect == null) {
            crop = null;
        } else {
            Utils.clampRect(cropNRotateModel.cropNRotate.cropRect);
            crop = Utils.toFloatArray(cropNRotateModel.cropNRotate.cropRect);
        }

        rotation = cropNRotateModel.cropNRotate.rotateDegrees;
        flip = cropNRotateModel.cropNRotate.flip;
    }
}
