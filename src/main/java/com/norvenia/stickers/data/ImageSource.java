/*
 * Base type for the sources that fill a sticker list. Each source supplies a cursor, maps a row to
 * a sticker Uri, reacts to a selection, and gives an empty-state text and an icon; the defaults
 * here are an empty string and a transparent color.
 */
package com.norvenia.stickers.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.norvenia.stickers.R;

public abstract class ImageSource {

    public static interface ImageSourceProvider {
        ImageSource get(int resId);
    }

    /**
     * resId is used directly as an array index: 0 gives the collection source, 1 gives the recent
     * source, and any other value throws ArrayIndexOutOfBoundsException.
     */
    public static ImageSourceProvider provider = new ImageSourceProvider() {

        private final ImageSource[] sources = {
                new StickerImpl(),
                new RecentStickerImpl(),
        };

        @Override
        public final ImageSource get(int resId) {
            return sources[resId];
        }
    };

    public abstract boolean isCollection();

    public abstract boolean handleSelection(Context context, Uri uri, boolean isPro);

    public abstract Cursor query(Context context, Bundle bundle);

    public abstract Uri getUri(Cursor cursor);

    public int getEmptyTextId() {
        return R.string.empty_string;
    }

    public int getIconRes() {
        return android.R.color.transparent;
    }
}
