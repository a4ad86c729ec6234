/*
 * Works out which postprocessing kinds have at least one template for a face filter. createCursor
 * runs the checks during the background load and packs three flags into a one-row cursor, and
 * buildResult turns that row back into a set of kinds. The cursor carries the template
 * notification URI, so template changes can trigger a new check.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.models.config.PostprocessingTab;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;

import java.util.HashSet;
import java.util.Set;

public class PostprocessingCheckerLoader extends BasicCursorDataLoader<Set<Postprocessing.Kind>> {

    private final int faceFilter;
    /**
     * Created on first use and reused by later loads of this loader.
     */
    private volatile DbHelper dbHelper;

    public PostprocessingCheckerLoader(Context context, int faceFilter) {
        super(context);
        this.faceFilter = faceFilter;
    }

    @Override
    public final Cursor createCursor() {
        final Context context = getContext();

        final DbHelper dbHelper = this.dbHelper != null ? this.dbHelper : (this.dbHelper = new DbHelper(context));

        final boolean effectsOn = hasTabContent(dbHelper, Settings.getPostprocessingTabs(context, Postprocessing.Kind.EFFECTS, faceFilter), faceFilter);
        final boolean gifOn = hasTabContent(dbHelper, Settings.getPostprocessingTabs(context, Postprocessing.Kind.GIF, faceFilter), faceFilter);
        final boolean constructorOn = hasTabContent(dbHelper, Settings.getPostprocessingTabs(context, Postprocessing.Kind.CONSTRUCTOR, faceFilter), faceFilter);

        // Columns c0, c1 and c2 hold the flags for EFFECTS, GIF and CONSTRUCTOR, and buildResult
        // reads them by the same positions.
        MatrixCursor cursor = new MatrixCursor(new String[]{"c0", "c1", "c2"}, 1);
        cursor.addRow(new Object[]{effectsOn ? 1 : 0, gifOn ? 1 : 0, constructorOn ? 1 : 0});
        cursor.setNotificationUri(context.getContentResolver(), DbHelper.templateUri);
        return cursor;
    }

    @Override
    public final Set<Postprocessing.Kind> buildResult(Cursor cursor) {
        // Example: a row of 1, 0, 1 gives a set of EFFECTS and CONSTRUCTOR; a row of 0, 0, 0 gives
        // an empty set.
        cursor.moveToFirst();
        Set<Postprocessing.Kind> data = new HashSet<>(3);
        if (cursor.getInt(0) == 1) {
            data.add(Postprocessing.Kind.EFFECTS);
        }
        if (cursor.getInt(1) == 1) {
            data.add(Postprocessing.Kind.GIF);
        }
        if (cursor.getInt(2) == 1) {
            data.add(Postprocessing.Kind.CONSTRUCTOR);
        }
        return data;
    }

    /**
     * True at the first tab whose content ids match a template for the face filter. Null tabs are
     * skipped, an empty array gives false, and each cursor is closed before moving on or
     * returning.
     */
    private static boolean hasTabContent(DbHelper dbHelper, PostprocessingTab[] tabs, int faceFilter) {
        if (Utils.isEmpty(tabs)) {
            return false;
        }
        for (PostprocessingTab tab : tabs) {
            if (tab == null)
                continue;
            final Cursor cursor = dbHelper.queryTemplatesByIds(tab.content, 1, faceFilter);
            try {
                if (cursor.moveToFirst()){
                    return true;
                }
            }
            finally {
                Utils.closeQuietly(cursor);
            }
        }
        return false;
    }

}
