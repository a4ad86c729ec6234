package com.norvenia.stickers.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.stickers.data.StickerCollectionSource;

public class StickerCollectionCursorLoader extends BasicCursorLoader<StickerCollectionSource> {
    private String filter;

    @Override // com.norvenia.stickers.loaders.BasicCursorLoader
    public final Cursor query(StickerCollectionSource stickerGroupsSource) {
        // Brings each group's is_loaded in line with what is installed before every query (no
        // notification); RemoteStickerCollectionLoader notifies after its download loop.
        stickerGroupsSource.updateLoadedState(false);
        return stickerGroupsSource.queryCollection(this.filter);
    }

    public StickerCollectionCursorLoader(Context context, StickerCollectionSource query, String filter) {
        super(context, query);
        this.filter = filter;
    }
}
