/*
 * Lists the templates of one postprocessing tab, using the tab's content ids as the ids to load
 * and then reordering the matches with Sorter.sortNewTemplatesToTop.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.PostprocessingTab;
import com.norvenia.photolab.utils.Sorter;

import java.util.Iterator;
import java.util.List;

public class PostprocessingCursorLoader extends TemplatesListCursorLoader<TemplateModel> {

    private final PostprocessingTab tab;

    public PostprocessingCursorLoader(Context context, PostprocessingTab tab, int faceFilter) {
        super(context, faceFilter);
        this.tab = tab;
    }

    @Override
    public final int[] getTemplateIds() {
        return tab.content;
    }

    @Override
    public final List<TemplateModel> filterTemplates(Cursor cursor) {
        final List<TemplateModel> models = super.filterTemplates(cursor);
        for (Iterator<TemplateModel> it = models.iterator(); it.hasNext();) {
            final TemplateModel model = it.next();
            if (model == null) {
                it.remove();
            }
        }
        Sorter.sortNewTemplatesToTop(getContext(), models);
        return models;
    }
}
