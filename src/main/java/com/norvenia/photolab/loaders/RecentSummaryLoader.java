/*
 * The recent-images query from createCursor is handed whole to RecentImageSource.checkFaceFlags by
 * buildResult.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import androidx.core.util.Pair;

import com.norvenia.photolab.db.RecentImageSource;

/**
 * Reduces the recent images query to the pair of face flags from checkFaceFlags.
 */
public class RecentSummaryLoader extends BasicCursorDataLoader<Pair<Boolean, Boolean>> {

    public RecentSummaryLoader(Context context) {
        super(context);
    }

    @Override
    public final Cursor createCursor() {
        return RecentImageSource.getInstance(getContext()).queryRecents();
    }

    /**
     * The meaning of each boolean is set by checkFaceFlags; this loader passes the cursor on
     * unchanged.
     */
    @Override
    public final Pair<Boolean, Boolean> buildResult(Cursor cursor) {
        return RecentImageSource.checkFaceFlags(cursor);
    }
}
