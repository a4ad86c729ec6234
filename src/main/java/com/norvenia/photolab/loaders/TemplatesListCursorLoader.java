/*
 * Base for loaders that list templates by id: a subclass supplies the ids, they are queried with
 * the face filter, and the parsed models are put back into the order of those ids. templateIds is
 * captured in createCursor and read in filterTemplates, so ordering follows the ids the query
 * used.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class TemplatesListCursorLoader<TC extends TypedContent> extends BasicCursorDataLoader<List<TC>> {

    private volatile DbHelper dbHelper;
    private final int faceFilter;
    private int[] templateIds;

    TemplatesListCursorLoader(Context context, int faceFilter) {
        super(context);
        this.faceFilter = faceFilter;
    }

    @Override
    public Cursor createCursor() {
        final DbHelper dbHelper = this.dbHelper != null ? this.dbHelper : (this.dbHelper = new DbHelper(getContext()));
        templateIds = getTemplateIds();
        return dbHelper.queryTemplatesByIds(templateIds, null, faceFilter);
    }

    @Override
    public List<TC> buildResult(Cursor cursor) {
        return filterTemplates(cursor);
    }

    public abstract int[] getTemplateIds();

    @SuppressWarnings("unchecked")
    public List<TC> filterTemplates(Cursor cursor) {
        final List<TemplateModel> models = DbHelper.parseTemplates(getContext(), cursor);
        final int size = models.size();
        // Example: ids 7, 3, 9 with parsed models 3 and 7 give 7 then 3, and 9 is dropped. A
        // repeated id adds its model again; no models or no ids give an empty list.
        if (size > 0 && templateIds != null && templateIds.length > 0) {
            List result = new ArrayList<>(size);
            two_loops:
            for (int tId: templateIds) {
                for (TemplateModel l : models) {
                    if (l == null) continue;
                    // The model id is cast to int before it is compared with the requested id.
                    if (tId == (int) l.id) {
                        result.add(l);
                        continue two_loops;
                    }
                }
            }
            return result;
        }
        return Collections.emptyList();
    }
}
