/*
 * Pairs an image's URIs with its crop and rotation settings and two fixed flags, one for result
 * and one for fixed. toImageProcessModel hands the source, the remote image and the transform to
 * the processing model. setFromImageProcessModel copies the returned image and crop back onto the
 * same pair and settings objects. The parcel holds the pair, then the settings, then both flags as
 * 1 or 0.
 */
package com.norvenia.photolab.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photolab.utils.Utils;

public class CropNRotateModel implements Parcelable {

    public static final String TAG = Utils.getClassTag(CropNRotateModel.class);
    private static final Uri RESULT_STUB_URI = Uri.fromParts("result", "stub", null);
    /**
     * A shared placeholder marked as both result and fixed, with a stub source URI and default
     * settings. Because it is a single static instance, any change to its mutable fields is seen
     * by every user of it.
     */
    public static final CropNRotateModel RESULT_STUB_MODEL = new CropNRotateModel(new ImageUriPair(new SizedImageUri(RESULT_STUB_URI, null), null, null), new CropNRotateBase(), true, true);

    public final ImageUriPair uriPair;
    public CropNRotateBase cropNRotate;
    private final boolean isResult;
    private final boolean isFixed;

    public CropNRotateModel(ImageUriPair uriPair) {
        this(uriPair, new CropNRotateBase());
    }

    public CropNRotateModel(ImageUriPair uriPair, CropNRotateBase cropNRotate) {
        this(uriPair, cropNRotate, false, false);
    }

    public CropNRotateModel(ImageUriPair uriPair, CropNRotateBase cropNRotate, boolean isResult, boolean isFixed) {
        this.uriPair = uriPair;
        this.cropNRotate = cropNRotate;
        this.isResult = isResult;
        this.isFixed = isFixed;
    }

    protected CropNRotateModel(Parcel in, ClassLoader classLoader) {
        this.uriPair = in.readParcelable(classLoader);
        this.cropNRotate = in.readParcelable(classLoader);
        this.isResult = in.readInt() == 1;
        this.isFixed = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ImageProcessModel toImageProcessModel() {
        return new ImageProcessModel(uriPair.source, uriPair.remote, cropNRotate.cropRect, cropNRotate.rotateDegrees, cropNRotate.flip);
    }

    public void setFromImageProcessModel(ImageProcessModel model) {
        // Only the remote URI and the crop are copied back; rotation and flip keep their current
        // values.
        uriPair.remote = model.imageUri;
        cropNRotate.cropRect = model.rect;
    }

    public boolean isResult() {
        return isResult;
    }

    public boolean isFixed() {
        return isFixed;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uriPair, flags);
        dest.writeParcelable(cropNRotate, flags);
        dest.writeInt(isResult ? 1 : 0);
        dest.writeInt(isFixed ? 1 : 0);
    }

    public static final ClassLoaderCreator<CropNRotateModel> CREATOR = new CropNRotateModelCreator();
}
