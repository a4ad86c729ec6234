/*
 * One step of a composition: a template plus the cropped and rotated inputs it was applied to.
 * initSteps wraps a template and its inputs in a one-step list, first copying processing outputs
 * onto the inputs by index. isContentEquals compares a stored step with a new input set. A Parcel
 * holds the parent fields followed by the contents list.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;

public class CompositionStep extends TemplateModel {

    public final ArrayList<CropNRotateModel> contents;

    public static ArrayList<CompositionStep> initSteps(TemplateModel templateModel, CropNRotateModel[] inputs, ImageProcessModel[] outputs) {

        ArrayList<CompositionStep> steps = new ArrayList<>(1);
        ArrayList<CropNRotateModel> contents = initStepContent(inputs, outputs);
        steps.add(new CompositionStep(templateModel, contents));

        return steps;
    }

    public static ArrayList<CropNRotateModel> initStepContent(CropNRotateModel[] inputs, ImageProcessModel[] outputs) {

        ArrayList<CropNRotateModel> contents = new ArrayList<>(inputs.length);
        for (int i = 0; i < inputs.length; i++) {
            // Outputs are matched by index and may be null or shorter than inputs; with 3 inputs
            // and 2 outputs, inputs 0 and 1 are updated and input 2 is left as given. The input
            // objects themselves are changed and added, not copied.
            if (outputs != null && i < outputs.length) {
                inputs[i].setFromImageProcessModel(outputs[i]);
            }
            contents.add(inputs[i]);
        }

        return contents;
    }

    public CompositionStep(TemplateModel model, ArrayList<CropNRotateModel> contents) {
        super(model);
        this.contents = contents;
    }

    /**
     * @see CompositionStep#CREATOR
     */
    protected CompositionStep(Parcel in, ClassLoader loader) {
        super(in, loader);
        this.contents = Utils.readParcelableList(in, loader);
    }

    public boolean isContentEquals(CropNRotateModel[] models) {
        // True only when sizes match and each pair agrees on result and fixed flags, source uri
        // and crop settings; a null on either side counts as a difference.
        if (models.length != contents.size()) return false;

        for (int j = 0; j < contents.size(); j++) {
            CropNRotateModel one = contents.get(j);
            CropNRotateModel two = models[j];
            if (one == null || two == null)
                return false;
            if (one.isResult() != two.isResult()
                    || one.isFixed() != two.isFixed()
                    || !Utils.areEqual(one.uriPair.source.uri, two.uriPair.source.uri)
                    || !Utils.areEqual(one.cropNRotate, two.cropNRotate)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        Utils.writeParcelableList(dest, contents, flags);
    }

    public static final Parcelable.ClassLoaderCreator<CompositionStep> CREATOR = new CompositionStep$1();
}
