package com.norvenia.stickers.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.stickers.data.StickerCollectionSource;

public class StickerCollectionCursorLoader extends BasicCursorLoader<StickerCollectionSource> {
    private String filter;

    @Override // com.norvenia.stickers.loaders.BasicCursorLoader
    public final Cursor query(StickerCollectionSource stickerGroupsSource) {
        // Marks the collection as not loaded before every query; RemoteStickerCollectionLoader
        // sets it back to true after its download loop.
        stickerGroupsSource.updateLoadedState(false);
        return stickerGroupsSource.queryCollection(this.filter);
    }

    public StickerCollectionCursorLoader(Context context, StickerCollectionSource query) {
        super(context, query);
        this.filter = null;
    }
}
