/*
 * Reads a tab's stored content and parses it as screen options, leaving subclasses to turn the
 * options into their own result type.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.models.config.Helper;
import com.norvenia.photolab.utils.Utils;

public abstract class TabOptionsLoader<D> extends BasicCursorDataLoader<D> {

    private final int tabId;
    private DbHelper dbHelper;

    TabOptionsLoader(Context context, int tabId) {
        super(context);
        this.tabId = tabId;
    }

    @Override
    public final Cursor createCursor() {
        final DbHelper dbHelper = this.dbHelper != null ? this.dbHelper :
                (this.dbHelper = new DbHelper(getContext()));
        return dbHelper.queryTabContent(tabId);
    }

    @Override
    public final D buildResult(Cursor cursor) {
        // Only the first string of the cursor is used; an empty value skips Gson and passes null
        // to parseOptions, so every implementation must accept null.
        final String json = DbHelper.getFirstString(cursor);
        final Content.Screen.Options options = Utils.isEmpty(json) ? null :
                Helper.getGson().fromJson(json, Content.Screen.Options.class);
        return parseOptions(options);
    }

    protected abstract D parseOptions(Content.Screen.Options options);
}
