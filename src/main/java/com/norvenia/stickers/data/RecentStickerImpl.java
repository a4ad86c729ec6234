/*
 * Source of recently used stickers. It lists up to 20 rows of recent_sticker, newest date first,
 * and returns each row as a flat Uri rather than as a grouped collection.
 */
package com.norvenia.stickers.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.norvenia.stickers.R;

public class RecentStickerImpl extends ImageSource {

    @Override
    public final boolean handleSelection(Context context, Uri uri, boolean isPro) {
        // Always returns true, and nothing is recorded to the recent table here.
        return true;
    }

    @Override
    public final boolean isCollection() {
        return false;
    }

    @Override
    public final Uri getUri(Cursor cursor) {
        // Index 1 is uri, because query() selects every column in table order: _id, uri, date.
        return Uri.parse(cursor.getString(1));
    }

    @Override
    public final Cursor query(Context context, Bundle bundle) {
        RecentSticker recentImage = new RecentSticker(context);
        Cursor cursor = recentImage.db.getReadableDatabase().query("recent_sticker",
                null, null, null, null, null, "date DESC LIMIT 20");
        cursor.setNotificationUri(recentImage.context.getContentResolver(),
                RecentSticker.recentUri);
        return cursor;
    }

    @Override
    public final int getEmptyTextId() {
        return R.string.empty_recent_stickers;
    }

    @Override
    public final int getIconRes() {
        return R.drawable.stckr_ic_recently_used;
    }
}
