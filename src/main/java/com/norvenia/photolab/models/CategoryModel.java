/*
 * Builds a category from one database cursor row, reading columns at the indices in
 * ColumnIndex.Category and passing the row id and the fixed type "category" to TypedContent. An
 * optional JSON extras column may supply a promo screen id. isValid also requires a non-empty
 * legacyId.
 */
package com.norvenia.photolab.models;

import android.database.Cursor;
import android.text.TextUtils;

import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.models.config.Helper;
import com.norvenia.photolab.utils.Utils;

public class CategoryModel extends TypedContent {

    public static final String TAG = Utils.getTag(CategoryModel.class);
    public static final String EXTRA = CategoryModel.class.getSimpleName();

    public final String title;
    public final String innerType;
    public final int newCount;
    public final String preview;
    public final String legacyId;
    public final Integer promoScreen;
    private static final String TYPE = "category";

    public CategoryModel(Cursor cursor, ColumnIndex.Category ci) {
        super(cursor.getLong(ci.id), TYPE);

        title = cursor.getString(ci.title);
        innerType = cursor.getString(ci.type);
        newCount = cursor.getInt(ci.newCount);
        preview = cursor.getString(ci.preview);
        legacyId = cursor.getString(ci.legacyId);
        // Held in a local so the final field is assigned once, after the try, whether parsing
        // succeeds or throws.
        Integer promoScreen = null;

        try {
            String extras = cursor.getString(ci.extras);
            if (extras != null) {
                Content content = Helper.getGson().fromJson(extras, Content.class);
                // Only a Content.Screen in extras sets promoScreen; any other content type leaves
                // it null.
                if (content instanceof Content.Screen) {
                    promoScreen = content.id;
                }
            }
        } catch (Throwable ignored) {
            // Any read or parse failure, such as malformed JSON, is printed and swallowed, and the
            // row still loads with promoScreen null.
            ignored.printStackTrace();
        }

        this.promoScreen = promoScreen;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && !TextUtils.isEmpty(legacyId);
    }

    public boolean isPromo() {
        // The literal comes first, so a null innerType gives false instead of throwing.
        return "promo".equals(innerType);
    }
}
