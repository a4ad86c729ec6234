/*
 * Keeps one SQLiteOpenHelper per process, built lazily by getInstance on the application context
 * and shared by every caller. onCreate drops all seven tables and recreates them, and both
 * onUpgrade and onDowngrade call it, so any change of DB_VERSION discards stored config, recent
 * and face rows alike. fillDb runs inside a transaction the caller opened. It writes templates
 * first, because each group row counts how many of its effects are new, then writes each group and
 * each tab, each followed by its content rows through insertContent. isEmpty reads the tabs table
 * to tell whether a config has been stored yet.
 */
package com.norvenia.photolab.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.norvenia.photolab.models.Tab;
import com.norvenia.photolab.models.config.Config;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.models.config.Effect;
import com.norvenia.photolab.models.config.Helper;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Sort;
import com.norvenia.photolab.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * Process-wide helper for the app database: the config tables (templates, groups,
 * group_content, tabs, tab_content) that fillDb fills from a parsed config, and the "recent" and
 * "face" tables of the photo chooser.
 */
public class DbImpl extends SQLiteOpenHelper {
    public static final String TAG = Utils.getTag(DbImpl.class);

    private static final String DB_NAME = "photolab.db";
    /**
     * Raising or lowering this number makes SQLiteOpenHelper call onUpgrade or onDowngrade on the
     * next open, and both rebuild the schema from scratch.
     */
    private static final int DB_VERSION = 1;

    /**
     * Null until the first getInstance call, and assigned nowhere else.
     */
    private static volatile DbImpl instance = null;

    /**
     * The application context passed in by getInstance; fillDb hands it to Tab.findTabType.
     */
    protected final Context context;

    private DbImpl(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Double-checked locking. The volatile field makes the fully built instance visible to other
     * threads; it is built on the application context, so it holds no Activity.
     */
    public static DbImpl getInstance(Context context) {
        if (instance == null) {
            synchronized (DbImpl.class) {
                if (instance == null) {
                    instance = new DbImpl(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * True while no config has been stored (the tabs table is empty).
     */
    public static boolean isEmpty(Context context) {
        // getReadableDatabase opens the database and, on a new file, creates it, so this call can
        // also build the schema. queryNumEntries counts the rows.
        return DatabaseUtils.queryNumEntries(getInstance(context).getReadableDatabase(), "tabs") == 0;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate also serves onUpgrade and onDowngrade, so the existing tables are dropped first.
        dropTables(db);

        // Flags are INTEGER columns and aspect ratios are REAL. The DEFAULTs, such as max_photos 1
        // and version 1, apply only to columns an insert leaves out.
        db.execSQL("CREATE TABLE templates ("
                + "_id INTEGER PRIMARY KEY,"
                + "title TEXT,"
                + "api_type INTEGER DEFAULT 0,"
                + "result_type INTEGER DEFAULT 0,"
                + "max_photos INTEGER DEFAULT 1,"
                + "face_detection INTEGER DEFAULT 0,"
                + "figure_detection INTEGER DEFAULT 0,"
                + "clothes_detection INTEGER DEFAULT 0,"
                + "animal_detection INTEGER DEFAULT 0,"
                + "cat_detection INTEGER DEFAULT 0,"
                + "dog_detection INTEGER DEFAULT 0,"
                + "has_sound INTEGER DEFAULT 0,"
                + "is_sky_changer INTEGER DEFAULT 0,"
                + "background_replacement INTEGER DEFAULT 0,"
                + "is_new INTEGER DEFAULT 0,"
                + "embedded_watermark INTEGER DEFAULT 0,"
                + "is_animated INTEGER DEFAULT 0,"
                + "preview TEXT,"
                + "legacy_id TEXT,"
                + "aspects TEXT,"
                + "un INTEGER DEFAULT 0,"
                + "pricing TEXT,"
                + "tutorial TEXT,"
                + "version INTEGER DEFAULT 1,"
                + "iws TEXT,"
                + "original_url TEXT,"
                + "original_asp REAL DEFAULT 0,"
                + "result_url TEXT,"
                + "result_asp REAL DEFAULT 0,"
                + "result_video_url TEXT,"
                + "thumbnail_url TEXT,"
                + "thumbnail_asp REAL DEFAULT 0"
                + ")");

        // fillDb sets _order to the group's position among the stored groups. It sets new_count to
        // the number of the group's Fx entries whose effect is flagged new.
        db.execSQL("CREATE TABLE groups ("
                + "_id INTEGER PRIMARY KEY,"
                + "title TEXT,"
                + "_order INTEGER DEFAULT 0,"
                + "type TEXT,"
                + "new_count INTEGER DEFAULT 0,"
                + "preview TEXT,"
                + "legacy_id TEXT,"
                + "extras TEXT,"
                + "sort TEXT,"
                + "promo_in_app INTEGER DEFAULT 0"
                + ")");

        // _id keeps the config order, which queryContentByParent sorts by.
        db.execSQL("CREATE TABLE group_content ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "group_id INTEGER NOT NULL,"
                + "content_id INTEGER,"
                + "type TEXT,"
                + "extras TEXT"
                + ")");

        // type holds the tab type chosen by Tab.findTabType, not a value copied from the config.
        db.execSQL("CREATE TABLE tabs ("
                + "_id INTEGER PRIMARY KEY,"
                + "title TEXT,"
                + "type INTEGER DEFAULT 0,"
                + "legacy_id TEXT,"
                + "icon TEXT,"
                + "promo_in_app INTEGER DEFAULT 0,"
                + "theme TEXT,"
                + "_order INTEGER DEFAULT 0,"
                + "sort TEXT"
                + ")");

        // Same layout as group_content, linked to its parent by tab_id.
        db.execSQL("CREATE TABLE tab_content ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "tab_id INTEGER NOT NULL,"
                + "content_id INTEGER,"
                + "type TEXT,"
                + "extras TEXT"
                + ")");

        // _id is the source uri; file is the cached copy, uri the uploaded one.
        db.execSQL("CREATE TABLE recent ("
                + "_id TEXT PRIMARY KEY,"
                + "uri TEXT,"
                + "file TEXT,"
                + "original_width INTEGER,"
                + "original_height INTEGER,"
                + "upload_width INTEGER,"
                + "upload_height INTEGER,"
                + "upload_date TEXT,"
                + "date TEXT,"
                + "is_hidden INTEGER DEFAULT 0,"
                + "iws TEXT"
                + ")");

        // Column order matters: FacesSource.FaceImage reads the columns by position.
        db.execSQL("CREATE TABLE face ("
                + "_id INTEGER PRIMARY KEY,"
                + "uri TEXT,"
                + "face_detection INTEGER DEFAULT 0,"
                + "type INTEGER DEFAULT 0,"
                + "datetaken INTEGER DEFAULT 0,"
                + "date_modified INTEGER DEFAULT 0"
                + ")");
    }

    /**
     * IF EXISTS lets this run on a new database where none of the tables exist. The list must name
     * every table onCreate creates, or a rebuild would fail on CREATE TABLE for a table that still
     * exists.
     */
    private static void dropTables(SQLiteDatabase db) {
        for (String table : new String[]{"templates", "groups", "group_content", "tabs", "tab_content", "recent", "face"}) {
            db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", table));
        }
    }

    /**
     * Schema changes are not migrated: the whole database is rebuilt and all rows are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Writes the config's effects, groups and tabs into the (already emptied) config tables.
     * Runs inside the caller's transaction. A tab whose content gives no supported tab type is
     * left out.
     */
    public void fillDb(SQLiteDatabase db, Config config) {
        // Ids of effects flagged new, gathered before any group is written so each group's
        // new_count can be computed from them.
        final HashSet<Integer> newEffects = new HashSet<>();
        if (config.effects != null) {
            for (Effect effect : config.effects) {
                // Null entries are skipped here, and likewise in the group and tab loops.
                if (effect == null) {
                    continue;
                }
                if (effect.isNew) {
                    newEffects.add(effect.id);
                }
                // With CONFLICT_REPLACE, a later effect with an id already stored overwrites the
                // earlier row instead of failing the insert; groups and tabs are written the same
                // way.
                db.insertWithOnConflict("templates", null, toValues(effect), SQLiteDatabase.CONFLICT_REPLACE);
            }
        }

        if (config.groups != null) {
            // Counts only the groups actually written, so _order runs 0, 1, 2 with no gaps when
            // null groups are skipped.
            int order = 0;
            for (Config.Group group : config.groups) {
                if (group == null) {
                    continue;
                }
                int newCount = 0;
                if (group.content != null) {
                    for (Content content : group.content) {
                        // Example: a group with four entries, three of them Fx and two of those in
                        // newEffects, gets new_count 2. Entries that are not Fx never count.
                        if (content instanceof Content.Fx && newEffects.contains(content.id)) {
                            newCount++;
                        }
                    }
                }
                ContentValues values = new ContentValues();
                values.put("_id", group.id);
                values.put("title", getJson(group.title));
                values.put("_order", order++);
                values.put("type", group.type);
                values.put("new_count", newCount);
                values.put("preview", group.preview);
                values.put("legacy_id", group.legacyId);
                // Gson serializes extras as a Content; a group without extras stores null.
                values.put("extras", group.extras == null ? null : Helper.getGson().toJson(group.extras, Content.class));
                values.put("sort", Sort.getSortJson(group.sort));
                values.put("promo_in_app", group.promoInApp);
                db.insertWithOnConflict("groups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // Each group row is followed by its content rows, linked by group_id.
                insertContent(db, "group_content", "group_id", group.id, group.content);
            }
        }

        if (config.tabs != null) {
            int order = 0;
            // An index loop, because the tab's position i in config.tabs goes to findTabType while
            // _order counts only the stored tabs. If the tab at index 0 is skipped, the tab at
            // index 1 gets _order 0.
            for (int i = 0; i < config.tabs.size(); i++) {
                com.norvenia.photolab.models.config.Tab tab = config.tabs.get(i);
                // A tab without content is dropped before its type is worked out.
                if (tab == null || tab.content == null || tab.content.isEmpty()) {
                    continue;
                }
                final int type;
                try {
                    type = Tab.findTabType(context, tab.content, i, config);
                } catch (RuntimeException e) {
                    Log.w(TAG, "tab " + tab.id + " skipped: " + e.getMessage());
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("_id", tab.id);
                values.put("title", getJson(tab.title));
                values.put("type", type);
                values.put("legacy_id", tab.legacyId);
                values.put("icon", tab.icon);
                // Unlike groups, the tab's flag is derived from the chosen type: 1 only for
                // Tab.PROMO.
                values.put("promo_in_app", type == Tab.PROMO ? 1 : 0);
                values.put("theme", tab.getThemeJson());
                values.put("_order", order++);
                values.put("sort", Sort.getSortJson(tab.sort));
                db.insertWithOnConflict("tabs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                insertContent(db, "tab_content", "tab_id", tab.id, tab.content);
            }
        }
    }

    /**
     * Stores a missing title as SQL NULL instead of calling getJson on null.
     */
    private static String getJson(LocalizedString title) {
        return title == null ? null : title.getJson();
    }

    /**
     * Maps one effect onto every templates column. A missing original, result or thumbnail part
     * gives a null URL and an aspect of 0.
     */
    private static ContentValues toValues(Effect effect) {
        ContentValues values = new ContentValues();
        values.put("_id", effect.id);
        values.put("title", getJson(effect.title));
        values.put("api_type", effect.apiType);
        values.put("result_type", effect.resultType);
        values.put("max_photos", effect.mphotos);
        values.put("face_detection", effect.faceDetection);
        values.put("figure_detection", effect.figureDetection);
        values.put("clothes_detection", effect.clothesDetection);
        values.put("animal_detection", effect.animalFaceDetection);
        values.put("cat_detection", effect.catFaceDetection);
        values.put("dog_detection", effect.dogFaceDetection);
        values.put("has_sound", effect.hasSound);
        values.put("is_sky_changer", effect.skyChanger);
        values.put("background_replacement", effect.backgroundReplacement);
        // isNew is turned into 1 or 0 for the INTEGER column.
        values.put("is_new", effect.isNew ? 1 : 0);
        // Config entries never carry an embedded watermark.
        values.put("embedded_watermark", 0);
        values.put("is_animated", effect.animated);
        values.put("preview", effect.preview);
        values.put("legacy_id", effect.legacyId);
        values.put("aspects", effect.getAspect());
        values.put("un", effect.un);
        // The pricing column stores effect.type.
        values.put("pricing", effect.type);
        values.put("tutorial", effect.tutorial);
        values.put("version", effect.version);
        values.put("iws", effect.getIws());
        values.put("original_url", effect.original != null ? effect.original.url : null);
        values.put("original_asp", effect.original != null ? effect.original.getAspect() : 0);
        values.put("result_url", effect.result != null ? effect.result.url : null);
        values.put("result_asp", effect.result != null ? effect.result.getAspect() : 0);
        values.put("result_video_url", effect.result != null ? effect.result.urlVideo : null);
        // hasThumbnail guards both thumbnail columns, so either both are filled or the URL is null
        // and the aspect is 0.
        values.put("thumbnail_url", effect.hasThumbnail() ? effect.thumbnail.url : null);
        values.put("thumbnail_asp", effect.hasThumbnail() ? effect.thumbnail.getAspect() : 0);
        return values;
    }

    /**
     * One row per content entry, in list order. extras holds what the readers of each type
     * parse: the screen options, the combo doc, or the link fields.
     */
    private static void insertContent(SQLiteDatabase db, String table, String parentColumn, int parentId,
                                      ArrayList<Content> contents) {
        // A parent without a content list gets no content rows, though its own row is still
        // written.
        if (contents == null) {
            return;
        }
        for (Content content : contents) {
            String type = Content.typeOf(content);
            // An entry for which typeOf gives null is left out; the remaining rows keep list
            // order.
            if (type == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(parentColumn, parentId);
            values.put("content_id", content.id);
            values.put("type", type);
            values.put("extras", getExtras(content));
            // A plain insert: _id is AUTOINCREMENT, so each row gets a new, increasing id that
            // records list order. It relies on the tables having been emptied beforehand, as the
            // fillDb Javadoc requires.
            db.insert(table, null, values);
        }
    }

    /**
     * Only Screen, Combo and Link entries carry extras. Every other type stores null, as does a
     * Screen without options or a Combo without a doc.
     */
    private static String getExtras(Content content) {
        if (content instanceof Content.Screen) {
            Content.Screen.Options options = ((Content.Screen) content).options;
            return options == null ? null : Helper.getGson().toJson(options);
        }
        if (content instanceof Content.Combo) {
            Content.Combo combo = (Content.Combo) content;
            return combo.doc == null ? null : Helper.getGson().toJson(combo.doc);
        }
        if (content instanceof Content.Link) {
            return getLinkExtras((Content.Link) content);
        }
        return null;
    }

    /**
     * The keys LinkModel reads back from a link row.
     */
    private static String getLinkExtras(Content.Link link) {
        try {
            JSONObject extras = new JSONObject();
            extras.put("id", link.id);
            // preview and title fall back to an empty string, so these keys are always present.
            // putOpt below leaves out url, app_bundle, navigate, in_app_id and
            // web_banner_placement when they are null.
            extras.put("preview", link.preview == null ? "" : link.preview);
            extras.put("title", link.title == null ? "" : link.title.getJson());
            extras.putOpt("url", link.url);
            extras.putOpt("app_bundle", link.appBundle);
            extras.putOpt("navigate", link.navigate);
            extras.putOpt("in_app_id", link.inAppId);
            extras.putOpt("web_banner_placement", link.webBannerPlacement);
            return extras.toString();
        } catch (JSONException e) {
            // On a JSON error the link row is still inserted, with extras null.
            Log.e(TAG, "link " + link.id, e);
            return null;
        }
    }
}
