package com.norvenia.photolab.client;

import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.Fixed;
import com.norvenia.photolab.utils.Utils;

import java.util.concurrent.atomic.AtomicInteger;

public class CompositionAPI$Content {

    public String originalUrl;
    public CompositionAPI$Size originalSize;
    public String url;
    public float[] crop;
    public Float aspect;
    public Integer flip;
    public Integer rotation;
    public boolean fixed;

    /**
     * Falls back to 1 when the size is missing or invalid.
     */
    public float getOriginalAspect() {
        return originalSize != null ? originalSize.getAspect() : 1f;
    }

    /**
     * Result models carry no url, crop or transform and are always marked fixed.
     */
    public static CompositionAPI$Content from(CropNRotateModel model, Fixed fixed, AtomicInteger counter) {
        boolean isResultModel = model.isResult();
        CompositionAPI$Content content = new CompositionAPI$Content();
        if (!isResultModel) {
            content.url = model.uriPair.remote.uri.toString();
            content.crop = (model.cropNRotate.hasCrop()) ? Utils.rectToFloatArray(model.cropNRotate.cropRect) : null;
            content.aspect = model.cropNRotate.aspect;
            content.flip = model.cropNRotate.flip;
            content.rotation = model.cropNRotate.rotateDegrees;
            // Short-circuit: a model that is already fixed does not advance the counter. The mask
            // index therefore counts only unfixed, non-result contents.
            content.fixed = model.isFixed()
                    || Fixed.isFixed(fixed, counter.getAndAdd(1));
        } else {
            content.fixed = true;
        }
        return content;
    }

}
