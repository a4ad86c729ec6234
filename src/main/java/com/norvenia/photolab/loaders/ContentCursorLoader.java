/*
 * Loads content items under one parent from DbHelper into a cursor and a parsed list.
 * BasicCursorDataLoader calls createCursor before buildResult, and createCursor sets the
 * repeatModels and sort fields that buildResult then uses. These fields fill the list through
 * RepeatModel.fillContentList and order it with Sorter.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.RepeatModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.config.Sort;
import com.norvenia.photolab.utils.Sorter;

import java.util.ArrayList;

public class ContentCursorLoader extends BasicCursorDataLoader<ArrayList<TypedContent>> {

    private final int contentType;
    private final int contentId;
    private final String contentName;
    private volatile DbHelper dbHelper;
    private ArrayList<RepeatModel> repeatModels;
    private Sort sort;

    public ContentCursorLoader(Context context, int contentType, int contentId, String contentName) {
        super(context);
        this.contentType = contentType;
        this.contentId = contentId;
        this.contentName = contentName;
    }

    @Override
    public final Cursor createCursor() {
        // Created on the first load and reused by later loads.
        if (dbHelper == null) {
            dbHelper = new DbHelper(getContext());
        }

        // Content type 2300000 reads its repeat models under "effects"; every other type uses
        // contentName.
        String key = contentType == 2300000 ? "effects" :
                contentName;
        repeatModels = Settings.getAdsRepeatModels(getContext(), key);

        Cursor cursor;
        switch (contentType) {

            case 2200000:
            case 2400000:
                sort = dbHelper.getSort(false, contentId);
                cursor = dbHelper.queryContentByParent(false, contentId);
                break;

            case 2300000:
                sort = dbHelper.getSort(true, contentId);
                cursor = dbHelper.queryContentByParent(true, contentId);
                break;

            default:
                // Any other content type makes the background load throw.
                throw new IllegalArgumentException("Unknown ContentType: " + contentType);
        }

        return cursor;
    }

    @Override
    public final ArrayList<TypedContent> buildResult(Cursor cursor) {
        ArrayList<TypedContent> models = DbHelper.parseTypedContent(getContext(), cursor, dbHelper);
        RepeatModel.fillContentList(models, repeatModels, 0);
        Sorter.sort(getContext(), models, sort, contentName);
        return models;
    }
}
