package com.norvenia.photolab.loaders;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.google.gson.annotations.SerializedName;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.config.Helper;
import com.norvenia.photolab.utils.Utils;

/**
 * Loads the promo shown on a promo tab: the tab's content extras (JSON), read from the tab given
 * under "tab_id" in the arguments. The cursor is watched, so a config sync reloads it.
 */
public class PromoLoader extends BasicCursorDataLoader<PromoLoader.PromoModel> {
    private final int tabId;
    private DbHelper dbHelper;

    public PromoLoader(Context context, Bundle args) {
        super(context);
        this.tabId = args != null ? args.getInt("tab_id", -1) : -1;
    }

    @Override
    public final Cursor createCursor() {
        final DbHelper dbHelper = this.dbHelper != null ? this.dbHelper :
                (this.dbHelper = new DbHelper(getContext()));
        return dbHelper.queryTabContent(tabId);
    }

    /**
     * Null when the tab has no extras or they are not a promo.
     */
    @Override
    public final PromoModel buildResult(Cursor cursor) {
        final String json = DbHelper.getFirstString(cursor);
        if (Utils.isEmpty(json)) return null;
        try {
            return Helper.getGson().fromJson(json, PromoModel.class);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The promo: its picture (a GIF or a still image), and what a tap does: buy sku, else open
     * the app packageName (or its store page), else open url.
     */
    public static class PromoModel {
        @SerializedName("image_url")
        public String imageUrl;
        public String sku;
        @SerializedName("package_name")
        public String packageName;
        public String url;
    }
}
