/*
 * Supplies the background query for a cursor loader over an ImageSource, passing along the extras
 * bundle given at construction.
 */
package com.norvenia.stickers.loaders;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.norvenia.stickers.data.ImageSource;
import com.norvenia.stickers.utils.Utils;

public class ImagesCursorLoader extends BasicCursorLoader<ImageSource> {
    private Bundle extras;

    @Override // com.norvenia.stickers.loaders.BasicCursorLoader
    public final Cursor query(ImageSource imageSource) {
        try {
            return imageSource.query(this.getContext(), this.extras);
        } catch (SecurityException e) {
            e.printStackTrace();
            return Utils.createEmptyCursor(this.getContext().getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
    }

    public ImagesCursorLoader(Context context, ImageSource imageSource, Bundle bundle) {
        super(context, imageSource);
        this.extras = bundle;
    }
}
