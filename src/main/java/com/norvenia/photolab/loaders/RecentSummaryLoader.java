package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.RecentImageSource;

/**
 * Reduces the recent images query to one Boolean, computed from their face flags.
 */
public class RecentSummaryLoader extends BasicCursorDataLoader<Boolean> {

    public RecentSummaryLoader(Context context) {
        super(context);
    }

    @Override
    public final Cursor createCursor() {
        return RecentImageSource.getInstance(h).queryRecents();
    }

    @Override
    public final Boolean buildResult(Cursor cursor) {
        return RecentImageSource.checkFaceFlags(cursor);
    }
}
