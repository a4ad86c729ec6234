package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.RecentImageSource;

/**
 * Queries recent images by query and limit. The one-argument constructor passes null for both.
 */
public class RecentCursorLoader extends BasicCursorLoader{
    /**
     * Public and mutable. loadCursor reads the current value on each load, so a change applies
     * from the next load.
     */
    public String query;
    final Integer limit;

    public RecentCursorLoader(Context context) {
        this(context, null, null);
    }

    public RecentCursorLoader(Context context, String query, Integer limit) {
        super(context);
        this.query = query;
        this.limit = limit;
    }

    /**
     * Loads again, for example after query changed: at once while started, otherwise on the next
     * start.
     */
    public final void reload() {
        onContentChanged();
    }

    @Override
    public final Cursor loadCursor() {
        return RecentImageSource.getInstance(getContext()).queryRecentsByIws(query, limit);
    }
}
