package com.norvenia.photolab.client;

import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;

import com.google.gson.annotations.SerializedName;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.Fixed;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.AssetTypefaceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creation payload. resultUrl and parentId are serialized as result_url and parent_id.
 */
public class CompositionAPI$NewDoc {

    public String description;

    @SerializedName("result_url")
    public String resultUrl;

    @SerializedName("parent_id")
    public int parentId;

    public List<CompositionAPI$Content> content;

    public List<CompositionAPI$Step> steps;

    /**
     * One counter spans all steps, so fixedMask is indexed across the whole step chain, not per
     * step. An empty model leaves steps null.
     */
    public void addTemplateSteps(ArrayList<CompositionStep> model, Fixed fixedMask) {
        final AtomicInteger fixedCounter = new AtomicInteger(0);
        for (CompositionStep compositionStep : model) {
            if (this.steps == null) {
                this.steps = new ArrayList<>();
            }
            CompositionAPI$Step step = new CompositionAPI$Step();
            step.type = CompositionAPI$Step$Type.template;
            step.id = compositionStep.id;
            ArrayList<CropNRotateModel> contents = compositionStep.contents;
            if (!Utils.isCollectionEmpty(contents)) {
                CompositionAPI$Content[] array = new CompositionAPI$Content[contents.size()];
                for (int index = 0; index < contents.size(); index++) {
                    CropNRotateModel model1 = contents.get(index);
                    array[index] = CompositionAPI$Content.from(model1, fixedMask, fixedCounter);
                }
                // the first step's content becomes the doc's content
                if (Utils.isCollectionEmpty(this.content)) {
                    // Arrays.asList returns a fixed-size list backed by the array, so adding to
                    // content later throws.
                    this.content = Arrays.asList(array);
                } else if (array.length > 1) {
                    step.intermediateContent = array;
                }
            }
            this.steps.add(step);
        }
    }

    /**
     * Only bundles whose sticker kind is Text become steps, and the return value says whether any
     * did. A missing or empty stickers list returns false.
     */
    public boolean addTextSteps(Context context, Bundle params) {
        boolean hasTextSteps = false;
        ArrayList<Bundle> texts = params.getParcelableArrayList("stickers");
        if (Utils.isCollectionEmpty(texts)) {
            return hasTextSteps;
        }
        for (Bundle bundle : texts) {
            if (StickerKind.Text == bundle.getParcelable(StickerKind.EXTRA)) {
                hasTextSteps = true;
                CompositionAPI$Step step = new CompositionAPI$Step();
                step.type = CompositionAPI$Step$Type.text;
                CompositionAPI$Properties properties = new CompositionAPI$Properties();
                // Eight hex digits, alpha first. Example: 0xFF112233 gives "#FF112233".
                String color = String.format("#%08X", bundle.getInt("text_color"));
                properties.rectangle = Utils.rectToFloatArray((RectF) bundle.get("rectangle"));
                // The bundle holds degrees and the server gets radians. getBundle converts back.
                properties.angle = Math.toRadians(bundle.getFloat("rotation"));
                properties.color = color;
                properties.font = AssetTypefaceManager.resolveTypefaceName(context, bundle.getString("assets_typeface_id"));
                properties.styleId = TextStyle.getId((TextStyle) bundle.get("text_style"));
                properties.text = bundle.getString("text");
                // The int mask is sent as a string. getBundle reverses this with getFixedMask.
                properties.fixed = ApiHelper.getFixedPropsString(bundle.getInt("fixed_mask", 0));
                step.properties = properties;
                if (this.steps == null) {
                    this.steps = new ArrayList<>();
                }
                this.steps.add(step);
            }
        }
        return hasTextSteps;
    }

}
