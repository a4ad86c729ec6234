package com.norvenia.stickers.models;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.stickers.utils.BitmapUtils;

/**
 * How the output size of a rendered collage is chosen from its background image.
 * DEFAULT keeps the background's aspect ratio within a pixel budget set by the memory class;
 * USE_BACKGROUND_SIZE renders at the background's own size.
 */
public enum TargetSizeStrategy implements Parcelable {
    DEFAULT {
        @Override
        public Layout getLayout(Context context, Uri uri, int memoryClass) {
            Size size = readSize(context, uri);
            float aspect = (size == null || size.width <= 0 || size.height <= 0) ? 1f : size.getAspect();
            return BitmapUtils.createLayout(memoryClass, aspect, 1);
        }
    },
    USE_BACKGROUND_SIZE {
        @Override
        public Layout getLayout(Context context, Uri uri, int memoryClass) {
            Size size = readSize(context, uri);
            if (size == null || size.width <= 0 || size.height <= 0) {
                return DEFAULT.getLayout(context, uri, memoryClass);
            }
            return new Layout(size.width, size.height, 1);
        }
    };

    public abstract Layout getLayout(Context context, Uri uri, int memoryClass);

    /**
     * Null when the uri is missing or its image can't be read.
     */
    static Size readSize(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            if (uri.toString().startsWith("file:///android_asset/")) {
                return BitmapUtils.getAssetImageSize(context, uri);
            }
            if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())) {
                return BitmapUtils.getResourceImageSize(context, uri);
            }
            return BitmapUtils.getImageSizeFromResolver(context.getContentResolver(), uri);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Creator<TargetSizeStrategy> CREATOR = new Creator<TargetSizeStrategy>() {
        @Override
        public TargetSizeStrategy createFromParcel(Parcel in) {
            return TargetSizeStrategy.valueOf(in.readString());
        }

        @Override
        public TargetSizeStrategy[] newArray(int size) {
            return new TargetSizeStrategy[size];
        }
    };
}
