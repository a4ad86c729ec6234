/*
 * Wraps a composition document as typed content of kind combo. It is built either from an API
 * object or from a database row whose extras column holds the document as JSON. docListToModels
 * turns a list of documents into content models, keeping their order.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.models.config.Helper;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import com.norvenia.photolab.client.CompositionAPI.Doc;

public class DocModel extends TypedContent {
    private static final String TYPE = "combo";
    public static final String TAG = Utils.getClassTag(DocModel.class);

    public final CompositionAPI.Doc doc;

    public DocModel(CompositionAPI.Doc doc) {
        super(doc.id, TYPE);
        this.doc = doc;
    }

    public DocModel(Context context, Cursor cursor, ColumnIndex.Combo index) {
        super(cursor.getLong(index.virtualId), TYPE);
        CompositionAPI.Doc doc = null;
        try {
            String json = cursor.getString(index.extras);
            doc = Helper.getGson().fromJson(json, CompositionAPI.Doc.class);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // If parsing throws or yields null, an empty document is used instead, so doc is never
        // null.
        this.doc = doc != null ? doc : new CompositionAPI.Doc();
    }

    public static List<TypedContent> docListToModels(List<CompositionAPI.Doc> docs) {
        if (docs == null) {
            // A null list maps to null, not to an empty list.
            return null;
        }

        final List<TypedContent> list = new ArrayList<>(docs.size());

        for (CompositionAPI.Doc doc : docs) {
            list.add(new DocModel(doc));
        }

        return list;
    }
}
