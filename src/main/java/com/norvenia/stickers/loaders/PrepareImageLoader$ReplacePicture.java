package com.norvenia.stickers.loaders;

import android.net.Uri;

import com.norvenia.stickers.models.Retake$ActionType;
import com.norvenia.stickers.models.Retake$TargetType;
import com.norvenia.stickers.models.Size;

/**
 * Per-uri outcome of PrepareImageLoader. A resource whose size could not be read leaves both size
 * and error null.
 */
public class PrepareImageLoader$ReplacePicture {
    public final Retake$ActionType actionType;
    public final Retake$TargetType targetType;
    public final Uri uri;
    public Throwable error = null;
    public Size size = null;

    PrepareImageLoader$ReplacePicture(Uri uri, Retake$ActionType retake$ActionType, Retake$TargetType retake$TargetType) {
        this.uri = uri;
        this.actionType = retake$ActionType;
        this.targetType = retake$TargetType;
    }
}
