/*
 * Resolves the column positions of each cursor shape the database layer reads, so row readers can
 * fetch values by int index instead of by name on every row. Each nested class looks up all of its
 * columns once, in its constructor, from one cursor. Any column the cursor lacks gets -1, since
 * Cursor.getColumnIndex returns -1 for an unknown name. Category prefers the g_-prefixed alias of
 * a column and falls back to the plain name. RecentPublic is resolved once and then shared by
 * every caller.
 */
package com.norvenia.photolab.db;

import android.database.Cursor;
import androidx.annotation.NonNull;

public interface ColumnIndex {

    /**
     * Positions of the virtual_id and _extras columns. Either one is -1 when the cursor does not
     * select it.
     */
    public static class Combo {
        public final int virtualId;
        public final int extras;

        Combo(Cursor c){
            virtualId = c.getColumnIndex("virtual_id");
            extras = c.getColumnIndex("_extras");
        }
    }

    /**
     * Positions of every template column. The positions are only valid for cursors with the same
     * column layout as the one given to the constructor, because they are positions, not names.
     */
    public static class Fx {
        public final int id;
        public final int title;
        public final int faceDetection;
        public final int figureDetection;
        public final int clothesDetection;
        public final int animalDetection;
        public final int catDetection;
        public final int dogDetection;
        public final int hasSound;
        public final int isSkyChanger;
        public final int backgroundReplacement;
        public final int maxPhotos;
        public final int aspects;
        public final int isAnimated;
        public final int pricing; //optional
        public final int isNew;
        public final int unFlag;
        public final int preview;
        public final int legacyId;
        public final int apiType;
        public final int resultType;
        public final int embeddedWatermark;
        public final int tutorial;
        public final int version;
        public final int workflowSupport;//iws
        public final int originalUrl;
        public final int originalAspect;
        public final int resultAspect;
        public final int resultUrl;
        public final int thumbnailUrl;
        public final int thumbnailAspect;
        public final int resultVideoUrl;

        Fx(Cursor c) {
            id = c.getColumnIndex("_id");
            title = c.getColumnIndex("title");
            faceDetection = c.getColumnIndex("face_detection");
            figureDetection = c.getColumnIndex("figure_detection");
            clothesDetection = c.getColumnIndex("clothes_detection");
            animalDetection = c.getColumnIndex("animal_detection");
            catDetection = c.getColumnIndex("cat_detection");
            dogDetection = c.getColumnIndex("dog_detection");
            hasSound = c.getColumnIndex("has_sound");
            isSkyChanger = c.getColumnIndex("is_sky_changer");
            backgroundReplacement = c.getColumnIndex("background_replacement");
            maxPhotos = c.getColumnIndex("max_photos");
            aspects = c.getColumnIndex("aspects");
            isAnimated = c.getColumnIndex("is_animated");
            // Stays -1 when the cursor has no pricing column, so a reader has to check it before
            // fetching that value.
            pricing = c.getColumnIndex("pricing");
            isNew = c.getColumnIndex("is_new");
            unFlag = c.getColumnIndex("un");
            preview = c.getColumnIndex("preview");
            legacyId = c.getColumnIndex("legacy_id");
            apiType = c.getColumnIndex("api_type");
            resultType = c.getColumnIndex("result_type");
            embeddedWatermark = c.getColumnIndex("embedded_watermark");
            tutorial = c.getColumnIndex("tutorial");
            version = c.getColumnIndex("version");
            workflowSupport = c.getColumnIndex("iws");
            originalUrl = c.getColumnIndex("original_url");
            originalAspect = c.getColumnIndex("original_asp");
            resultAspect = c.getColumnIndex("result_asp");
            resultUrl = c.getColumnIndex("result_url");
            resultVideoUrl = c.getColumnIndex("result_video_url");
            thumbnailUrl = c.getColumnIndex("thumbnail_url");
            thumbnailAspect = c.getColumnIndex("thumbnail_asp");
        }
    }

    /**
     * Positions of _id and _extras for link rows. A missing column yields -1, as in Combo.
     */
    public static class Link {
        public final int id;
        public final int extras;

        Link(Cursor c){
            id = c.getColumnIndex("_id");
            extras = c.getColumnIndex("_extras");
        }
    }

    /**
     * Unlike the other index classes, the constructor is public, so code outside this package can
     * build tab indexes.
     */
    public static class Tab {

        public final int id;
        public final int title;
        public final int type;
        public final int legacyId;
        public final int icon;
        public final int promoInApp;
        public final int theme;

        public Tab(Cursor cursor){
            id = cursor.getColumnIndex("_id");
            title = cursor.getColumnIndex("title");
            type = cursor.getColumnIndex("type");
            legacyId = cursor.getColumnIndex("legacy_id");
            icon = cursor.getColumnIndex("icon");
            promoInApp = cursor.getColumnIndex("promo_in_app");
            theme = cursor.getColumnIndex("theme");
        }
    }

    /**
     * Lazily created single instance, built with double-checked locking on a volatile field.
     */
    public static class RecentPublic {

        private static volatile ColumnIndex.RecentPublic singleton;

        /**
         * Only the cursor of the first call that builds the instance is read. Later calls return
         * those same indexes whatever cursor they pass, so every caller's cursor needs the same
         * column order as that first one.
         */
        public static ColumnIndex.RecentPublic getInstance(Cursor cursor) {

            ColumnIndex.RecentPublic localInstance = singleton;
            if (localInstance == null) {
                // Locks on DbImpl.class, the same monitor any other code synchronizing on that
                // class uses. The second null check inside the lock stops two threads that both
                // saw null from building two instances.
                synchronized (DbImpl.class) {
                    localInstance = singleton;
                    if (localInstance == null) {
                        singleton = localInstance = new RecentPublic(cursor);
                    }
                }
            }

            return localInstance;
        }

        public final int id;
        public final int uri;
        public final int file;
        public final int originalWidth;
        public final int originalHeight;
        public final int uploadWidth;
        public final int uploadHeight;

        private RecentPublic(Cursor c) {
            id = c.getColumnIndex("_id");
            uri = c.getColumnIndex("uri");
            file = c.getColumnIndex("file");
            originalWidth = c.getColumnIndex("original_width");
            originalHeight = c.getColumnIndex("original_height");
            uploadWidth = c.getColumnIndex("upload_width");
            uploadHeight = c.getColumnIndex("upload_height");
        }
    }

    /**
     * Positions of group columns. It works both on plain groups rows and on joined rows where the
     * group columns are aliased with a g_ prefix.
     */
    public static class Category {
        /**
         * group properties
         */
        public final int id;
        public final int title;
        public final int type;
        public final int newCount;
        public final int preview;
        public final int legacyId;
        public final int extras;

        Category(Cursor c) {
            // Example: for "_id" a joined row yields the position of g__id, and a plain groups row
            // yields the position of _id.
            id = findColumn(c, "_id");
            title = findColumn(c, "title");
            type = findColumn(c, "type");
            newCount = findColumn(c, "new_count");
            preview = findColumn(c, "preview");
            legacyId = findColumn(c, "legacy_id");
            extras = findColumn(c, "extras");
        }

        // prefers the "g_" aliased group column, falls back to the plain column name
        private static int findColumn(@NonNull Cursor c, String name) {
            int res = c.getColumnIndex("g_" + name);
            // If neither the prefixed name nor the plain name exists, -1 is returned.
            if(res == -1) {
                res = c.getColumnIndex(name);
            }
            return res;
        }
    }
}
