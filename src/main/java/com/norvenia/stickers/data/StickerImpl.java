/*
 * Source for the sticker collection. Its rows come from queryCollection, optionally narrowed to
 * one group named in the Bundle.
 */
package com.norvenia.stickers.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.norvenia.stickers.utils.UriHelper;

public class StickerImpl extends ImageSource {
    public static String groupNameKey = "sticks_group_name";
    public static String groupTitleKey = "sticks_group_title_id";

    @Override
    public final boolean handleSelection(Context context, Uri uri, boolean isPro) {
        // With isPro, the sticker is logged to recent stickers on a background thread and false is
        // returned. Otherwise true is returned and nothing is recorded.
        if (isPro) {
            new RecentSticker(context).add(uri);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public final boolean isCollection() {
        return true;
    }

    @Override
    public final Uri getUri(Cursor cursor) {
        // Columns 0 and 2 of the queryCollection cursor are the sticker name and its group name.
        String name = cursor.getString(0);
        return UriHelper.buildStickerUri(cursor.getString(2), name);
    }

    @Override
    public final Cursor query(Context context, Bundle bundle) {
        // A null bundle or a missing key gives null, which queryCollection treats as all groups.
        String group = bundle != null ? bundle.getString(StickerImpl.groupNameKey) : null;
        return new StickerCollectionSource(context).queryCollection(group);
    }
}
