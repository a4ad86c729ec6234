/*
 * Reads and rewrites the local SQLite catalog of templates, tabs, groups and their content lists
 * held by the shared DbImpl. Queries are built as raw SQL strings. The selected template columns
 * depend on whether extended content is on. Cursors that callers keep are registered on tabUri or
 * templateUri, so notifyChanges can make their observers re-query. The static parse methods turn
 * those cursors into models, using ColumnIndex for column positions, and joinTemplateModels adds
 * community effects fetched through RestClient. replaceConfig swaps the whole catalog in one
 * transaction.
 */
package com.norvenia.photolab.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Config;
import com.norvenia.photolab.models.config.Effect;
import com.norvenia.photolab.models.config.Sort;
import com.norvenia.photolab.services.DeepLinksService;
import com.norvenia.photolab.utils.Utils;

import java.io.Closeable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class DbHelper implements Closeable {
    public static final String TAG = Utils.getTag(DbHelper.class);

    /**
     * Content URIs used as notification keys. queryContentByParent and queryTabContent register on
     * tabUri, queryTemplates registers on templateUri, and notifyChanges fires all three.
     */
    public static final Uri templateUri = Utils.getContentUri("template");
    public static final Uri tabUri = Utils.getContentUri("tab");
    public static final Uri categoryUri = Utils.getContentUri("category");

    /**
     * The two sets differ only in "pricing". Order is free because ColumnIndex.Fx looks columns up
     * by name.
     */
    private static final String[] columnsWithPricing = new String[]{
            "_id",
            "title",
            "api_type",
            "result_type",
            "max_photos",
            "face_detection",
            "figure_detection",
            "clothes_detection",
            "animal_detection",
            "cat_detection",
            "dog_detection",
            "has_sound",
            "is_sky_changer",
            "background_replacement",
            "is_new",
            "embedded_watermark",
            "is_animated",
            "preview",
            "legacy_id",
            "aspects",
            "un",
            "pricing",
            "tutorial",
            "version",
            "iws",
            "original_url",
            "original_asp",
            "result_url",
            "result_asp",
            "result_video_url",
            "thumbnail_url",
            "thumbnail_asp"};

    /**
     * Same list as columnsWithPricing without pricing. A template column added to one list and not
     * the other reads as -1 in ColumnIndex.Fx for the cursors built from that other list.
     */
    private static final String[] columnsWithoutPricing = new String[]{
            "_id",
            "title",
            "api_type",
            "result_type",
            "max_photos",
            "face_detection",
            "figure_detection",
            "clothes_detection",
            "animal_detection",
            "cat_detection",
            "dog_detection",
            "has_sound",
            "is_sky_changer",
            "background_replacement",
            "is_new",
            "embedded_watermark",
            "is_animated",
            "preview",
            "legacy_id",
            "aspects",
            "un",
            "tutorial",
            "version",
            "iws",
            "original_url",
            "original_asp",
            "result_url",
            "result_asp",
            "result_video_url",
            "thumbnail_url",
            "thumbnail_asp"};

    private static final Object lock = new Object();
    private static volatile Integer cachedVersion = null;

    public final Context context;
    public final DbImpl dbImpl;

    /**
     * Keeps the application context rather than the Context passed in, and takes the shared DbImpl
     * instance for that context.
     */
    public DbHelper(Context context) {
        this.context = context.getApplicationContext();
        this.dbImpl = DbImpl.getInstance(this.context);
    }

    /**
     * Without extended content the pricing column is not selected, and ColumnIndex.Fx.pricing is
     * then -1.
     */
    private String[] getColumns() {
        return Utils.isExtendedContent(context) ? columnsWithPricing : columnsWithoutPricing;
    }

    /**
     * Supplies the text that goes inside an IN list. With extended content the list becomes
     * ('fx','category','combo', 'link'), so link rows are queried only in that mode.
     */
    private String getLinkTypeSuffix() {
        return Utils.isExtendedContent(context) ? ", 'link'" : "";
    }

    /**
     * A null selection returns all tabs. Without extended content, tabs with promo_in_app=1 are
     * excluded.
     */
    public final String getTabsSelection() {
        return Utils.isExtendedContent(context) ? null : "promo_in_app!=1";
    }

    /**
     * Returns one row per tab or group content entry, in p._id order. The templates join also
     * matches category rows whose content_id equals a template id. For that reason the group
     * columns carry a g_ prefix, which ColumnIndex.Category reads first. The notification uri is
     * tabUri for groups as well.
     */
    public final Cursor queryContentByParent(boolean isGroup, int groupId) {
        // Example: isGroup=false and groupId=4 give "p.tab_id=4 and p.type IN
        // ('fx','category','combo')" when extended content is off.
        final String selection = "p." + (isGroup ? "group_id" : "tab_id") + "=" + groupId +
                " and p.type IN ('fx','category','combo'" + getLinkTypeSuffix() + ")";

        final SQLiteDatabase database = dbImpl.getReadableDatabase();

        // Group content and tab content share one query, which differs only in this table and in
        // the parent column picked above.
        final String tableName = isGroup ? "group_content" : "tab_content";
        // The leading "t." plus the ", t." separator prefixes every template column, so the output
        // reads "t._id, t.title, …". The aliases _type, virtual_id and _extras are what
        // parseTypedContent, ColumnIndex.Combo and ColumnIndex.Link read.
        final String query = "select t." + TextUtils.join(", t.", getColumns())
                + ", p.content_id as virtual_id"
                + ", p.type as _type"
                + ", p.extras as _extras"
                + ", g._id as g__id"
                + ", g.title as g_title"
                + ", g._order as g__order"
                + ", g.type as g_type"
                + ", g.new_count as g_new_count"
                + ", g.preview as g_preview"
                + ", g.legacy_id as g_legacy_id"
                + ", g.extras as g_extras"
                + " from " + tableName + " as p"
                + " left join templates as t on t._id=p.content_id"
                        + " and p.type IN ('fx','category','combo'" + getLinkTypeSuffix() + ")"
                + " left join groups as g on g._id=p.content_id"
                        + " and p.type='category'"
                + " where " + selection
                + " order by p._id;";
        // No bind arguments are used. The only value concatenated into the string is the int
        // groupId.
        Cursor cursor = database.rawQuery(query, null);
        // The cursor is registered on tabUri even for groups, so a change notified on categoryUri
        // alone does not re-run this query.
        cursor.setNotificationUri(context.getContentResolver(), tabUri);
        return cursor;
    }

    /**
     * Reads the sort column of one group or tab. Returns null when the row is missing or its sort
     * text is empty, and the cursor is closed on every path.
     */
    public final Sort getSort(boolean isGroup, int id) {
        SQLiteDatabase database = dbImpl.getReadableDatabase();
        String table = isGroup ? "groups" : "tabs";
        Cursor c = database.query(table, new String[]{"sort"},
                "_id=?", new String[] {Integer.toString(id)}, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    String strSort = c.getString(0);
                    if (!Utils.isEmpty(strSort)) {
                        return Sort.create(strSort);
                    }
                }
            } finally {
                Utils.closeSilently(c);
            }
        }
        return null;
    }

    public final Cursor queryTemplatesByIds(
            int[] ids,
            Integer max,
            int faceFilter
    ) {
        // No ids, or a max of 0, ends in queryTemplates with count 0, which returns an empty
        // cursor without touching the database.
        if (Utils.isEmptyArray(ids)
            || (max != null && max == 0)) {
            return queryTemplates("", null, 0, false);
        }

        // The capacity is only an estimate: about five characters per id plus room for the filter.
        StringBuilder selection = new StringBuilder(ids.length * 5 + 50);

        selection.append("templates._id")
                .append(" in (");

        for (int id : ids) {
            selection.append(id).append(',');
        }

        // Replaces the trailing comma. Example: ids {5,7} build "templates._id in (5,7," and this
        // step turns it into "templates._id in (5,7)".
        selection.setCharAt(selection.length() - 1, ')');

        // extra filter on face detection and template version
        switch (faceFilter) {
            // Filter 0 keeps only templates without face detection.
            case 0:
                selection.append(" AND templates.")
                    .append("face_detection==0");
                break;
            // Filter 1 keeps templates without face detection, plus face-detection templates with
            // a version above 3.
            case 1:
                selection.append(" AND ( templates.")
                        .append("face_detection==0 OR templates.")
                        .append("version>3)");
                break;
            // Filter 2 keeps templates without face detection, plus face-detection templates with
            // a version of 3 or lower.
            case 2:
                selection.append(" AND ( templates.")
                        .append("face_detection==0 OR templates.")
                        .append("version<=3)");
                break;
        }

        // Any other faceFilter, such as the 3 passed by joinTemplateModels, adds no filter. max is
        // used as the row limit, and null means no limit.
        return queryTemplates(selection.toString(), null, max, false);
    }

    /**
     * Fills map with a model for each id found: first from the local templates table with no face
     * or version filter, then from the community effects service for ids that are still missing.
     * Entries already in the map are overwritten when the same id is loaded.
     */
    public final void joinTemplateModels(int[] ids, HashMap<Integer, TemplateModel> map) {
        final Cursor cursor = queryTemplatesByIds(ids, null, 3);
        if (!cursor.isClosed() && cursor.moveToFirst()) {
            final ColumnIndex.Fx columnIndex = new ColumnIndex.Fx(cursor);
            do {
                final TemplateModel template = new TemplateModel(context, cursor, columnIndex);
                map.put((int) template.id, template);
            } while (cursor.moveToNext());
        }
        Utils.closeSilently(cursor);
        ArrayList<Integer> missIds = new ArrayList<>();
        for (int id : ids) {
            // ids from 100000 up that are not in the local db are requested as community effects
            if(id >= 100000 && !map.containsKey(id)) {
                missIds.add(id);
            }
        }
        if(missIds.isEmpty()) return;
        try {
            String missingIds = TextUtils.join(",", missIds);
            // Only the missing ids are sent, joined with commas. Example: "100004,100019".
            List<Effect> effectList = (List<Effect>) (List) RestClient.getClient(context).communityEffect(missingIds).execute().body();
            for (Effect effect : effectList) {
                TemplateModel t = new TemplateModel(context, effect);
                map.put((int) t.id, t);
                // Each returned effect is removed from missIds, so only ids the server did not
                // return are logged below.
                missIds.remove((Integer)effect.id);
            }
            if(!missIds.isEmpty()) {
                Log.w("joinTemplateModels", "Not found: " + missIds);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Loads the templates that a composition's template steps refer to, and attaches them to the
     * doc as composition steps.
     */
    public final void joinTemplates(CompositionAPI.Doc doc) {
        if (!doc.hasSteps()) {
            return;
        }

        // The set removes duplicate ids, so each template is loaded once even when several steps
        // use it.
        HashSet<Integer> set = new HashSet<>();
        for (CompositionAPI.Step step : doc.steps) {
            if (step == null) {
                continue;
            }

            if (step.type == CompositionAPI.Step.Type.template) {
                set.add((int) step.id);
            }
        }

        if (set.isEmpty()) {
            return;
        }

        int[] ids = new int[set.size()];
        int index = 0;
        for (Integer templateId : set) {
            ids[index++] = templateId;
        }

        HashMap<Integer, TemplateModel> map = new HashMap<>();
        joinTemplateModels(ids, map);

        ArrayList<CompositionStep> compositionSteps = new ArrayList<>();

        // The second pass walks the steps in their original order, so a repeated template produces
        // one composition step per occurrence. Steps whose template could not be loaded are left
        // out.
        for (CompositionAPI.Step step : doc.steps) {
            if (step != null
                && step.type == CompositionAPI.Step.Type.template
                && map.containsKey((int) step.id)) {
                TemplateModel template = map.get((int) step.id);
                doc.joinTemplate(template);
                compositionSteps.add(doc.getCompositionStep(step, template));
            }
        }

        doc.setTemplateModels(compositionSteps);
    }

    /**
     * Returns the extras column of every content row of one tab, unordered. The cursor is
     * registered on tabUri, and the caller owns it.
     */
    public final Cursor queryTabContent(int tabId) {
        final SQLiteDatabase database = dbImpl.getReadableDatabase();
        final Cursor cursor = database.query(
                "tab_content", new String[]{"extras"},
                "tab_id=" + tabId, null, null, null, null);
        cursor.setNotificationUri(context.getContentResolver(), tabUri);
        return cursor;
    }

    /**
     * Moves the cursor to its first row and returns column 0. Returns null for a null or empty
     * cursor. The cursor is not closed here.
     */
    public static String getFirstString(Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            return cursor.getString(0);
        }
        return null;
    }

    /**
     * Only the extras of the first content row returned for the tab are used.
     */
    public final String getTabExtras(int tabId) {
        Cursor cursor = queryTabContent(tabId);
        try {
            return getFirstString(cursor);
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * The random flag limits the pick to templates that appear in group_content. RANDOM() ordering
     * with the limit picks count rows at random.
     */
    public final List<TemplateModel> getFreeRandomTemplates(int count) {
        Cursor cursor = queryTemplates("pricing = 'free'", "RANDOM()", count, true);
        try {
            return parseTemplates(context, cursor);
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * Picks a random non-pro template from the content of tab 2. It falls back to one random free
     * template from any group.
     */
    public final TemplateModel getRandomTemplate() {
        Cursor cursor = queryContentByParent(false, 2);
        try {
            List<TypedContent> contents = DbHelper.parseTypedContent(context, cursor, this);
            Random random = new Random();
            int tries = 0;
            // Draws with replacement, at most 10 times. A list holding only categories, pro
            // templates or links therefore always ends in the fallback.
            while (contents.size() > 0 && tries++ < 10) {
                TypedContent content = contents.get(random.nextInt(contents.size()));
                if (content instanceof TemplateModel
                        && !((TemplateModel) content).isPro) {
                    return (TemplateModel) content;
                }
            }
        } catch (Throwable e) {
            // A parsing failure is printed and also leads to the fallback.
            e.printStackTrace();
        } finally {
            Utils.closeSilently(cursor);
        }

        // get(0) is called on the list directly. If no free template exists, the list is empty and
        // get throws IndexOutOfBoundsException.
        return getFreeRandomTemplates(1).get(0);
    }

    /**
     * Returns the id and title of the first group whose content lists templateId, or null when no
     * group does.
     */
    public final Pair<Integer, String> getGroupForContent(long templateId) {
        final Cursor cursor = dbImpl.getReadableDatabase()
                .rawQuery("select g._id, g.title from groups as g"
                        + " left join group_content on g._id=group_content.group_id"
                        + " where group_content.content_id=" + templateId + ";", null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new Pair<Integer, String>(cursor.getInt(0), cursor.getString(1));
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * @param selection selection or null
     * @param orderby   order by or null
     * @param count     limit or null
     * @param random    if only templates that belong to a group should be returned
     * @return cursor
     */
    private Cursor queryTemplates(String selection, String orderby, Integer count, boolean random) {
        // A count of 0 never reaches SQL. It yields an empty cursor tied to templateUri.
        if (count != null && count == 0) {
            return Utils.emptyCursor(context.getContentResolver(), templateUri);
        }
        SQLiteDatabase database = dbImpl.getReadableDatabase();
        String cols = TextUtils.join(", t.", getColumns());
        // The leading space lets the replace below also match "templates." at the very start of
        // the selection. Example: "templates._id in (5,7)" becomes " t._id in (5,7)". A null
        // selection becomes the text "null".
        selection = " ".concat(String.valueOf(selection));
        selection = selection.replace(" templates.", " t."); //the templates table is aliased as t
        StringBuilder builder = new StringBuilder();
        builder.append("select t.").append(cols).
                append(",'fx' as _type").
                append(" from templates as t");
        // With random set, the inner join keeps only templates that have at least one
        // group_content row.
        if(random) {
            builder.append(" join group_content as g on").
                    append(" g.content_id=t._id"); //inner join
        }
        builder.append(" where ").append(selection);
        if(orderby != null) {
            builder.append(" order by ").append(orderby);
        }
        if(count != null) {
            builder.append(" limit ").append(count);
        }
        builder.append(';');

        // Each row also carries _type 'fx', so parseTypedContent can read these cursors too.
        Cursor query = database.rawQuery(builder.toString(), null);
        query.setNotificationUri(context.getContentResolver(), templateUri);
        return query;
    }

    @NonNull
    public static List<TemplateModel> parseTemplates(Context context, Cursor cursor) {
        // Returns an empty immutable list for a closed or empty cursor. Otherwise it reads every
        // row from the first one, whatever the cursor's current position is.
        if (!cursor.isClosed() && cursor.moveToFirst()) {
            // One index object serves every row, because all rows share the same columns.
            final ColumnIndex.Fx ci = new ColumnIndex.Fx(cursor);
            List<TemplateModel> templates = new ArrayList<>(cursor.getCount());
            do {
                templates.add(new TemplateModel(context, cursor, ci));
            } while (cursor.moveToNext());
            return templates;
        }
        return Collections.emptyList();
    }

    @NonNull
    public static ArrayList<TypedContent> parseTypedContent(Context context, Cursor cursor, DbHelper helper) {
        // Turns a mixed content cursor into models. A row's _type picks the model class, and each
        // kind's column index is built on the first row of that kind.
        final int typeIndex = cursor.getColumnIndex("_type");
        final ArrayList<TypedContent> items = new ArrayList<>(cursor.getCount());
        final ArrayList<CompositionAPI.Doc> compositions = new ArrayList<>();
        if (cursor.moveToFirst()) {
            ColumnIndex.Fx columnIndexFx = null;
            ColumnIndex.Category columnIndexCategory = null;
            ColumnIndex.Link columnIndexLink = null;
            ColumnIndex.Combo columnIndexCombo = null;
            do {
                // Rows whose type matches no case are skipped. Invalid fx and category rows are
                // dropped, while link and combo rows are always kept.
                final String type = cursor.getString(typeIndex);
                switch (type) {
                    case "fx":
                        if (columnIndexFx == null) {
                            columnIndexFx = new ColumnIndex.Fx(cursor);
                        }
                        TemplateModel template = new TemplateModel(context, cursor, columnIndexFx);
                        if (template.isValid()) {
                            items.add(template);
                        }
                        break;
                    case "category":
                        if (columnIndexCategory == null) {
                            columnIndexCategory = new ColumnIndex.Category(cursor);
                        }
                        CategoryModel category = new CategoryModel(cursor, columnIndexCategory);
                        if (category.isValid()) {
                            items.add(category);
                        }
                        break;
                    case "link":
                        if (columnIndexLink == null) {
                            columnIndexLink = new ColumnIndex.Link(cursor);
                        }
                        items.add(new LinkModel(context, cursor, columnIndexLink));
                        break;
                    case "combo":
                        if (columnIndexCombo == null) {
                            columnIndexCombo = new ColumnIndex.Combo(cursor);
                        }
                        final DocModel doc = new DocModel(context, cursor, columnIndexCombo);
                        // Combo docs are added to the result before their templates are attached.
                        // The attaching happens after the loop, in one batch.
                        compositions.add(doc.doc);
                        items.add(doc);
                        break;
                }
            } while (cursor.moveToNext());
            // Without a helper, or with no combo rows, the docs keep no joined templates.
            if(helper != null && !Utils.isEmptyCollection(compositions)) {
                FeedLoader.joinTemplateModels(helper, new HashMap<Integer, TemplateModel>(), compositions);
            }
        }
        return items;
    }

    @NonNull
    public static CategoryModel[] parseCategories(Cursor cursor) {
        final List<CategoryModel> categories = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            ColumnIndex.Category ci = null;
            do {
                if (ci == null) {
                    ci = new ColumnIndex.Category(cursor);
                }
                CategoryModel category = new CategoryModel(cursor, ci);
                if (!category.isPromo()) {
                    categories.add(category);
                }
            } while (cursor.moveToNext());
        }
        return categories.toArray(new CategoryModel[categories.size()]);
    }

    /**
     * Loads one template by id with the current column set. Throws for ids of 0 or below, and
     * returns null when no row matches.
     */
    public final TemplateModel getTemplate(long id) {
        if (id <= 0) {
            throw new IllegalArgumentException("template id:" + id);
        }
        final SQLiteDatabase database = dbImpl.getReadableDatabase();
        Cursor c = null;
        try {
            final String selection = "_id=" + id;
            c = database.query("templates", getColumns(), selection, null, null, null, null);
            c.moveToFirst();
            List<TemplateModel> models = parseTemplates(context, c);
            return models.size() > 0 ? models.get(0) : null;
        } finally {
            Utils.closeSilently(c);
        }
    }

    /**
     * Reports whether a tab or group with the id exists. Any other link type returns false before
     * the id is checked, so it never throws.
     */
    public final boolean hasTabOrCategory(long contentId, DeepLinksService.LinkType type) {
        if (type != DeepLinksService.LinkType.Tab && type != DeepLinksService.LinkType.Category) {
            return false;
        }

        if (contentId <= 0) {
            throw new IllegalArgumentException("content id:" + contentId);
        }

        boolean found = false;
        SQLiteDatabase database = dbImpl.getReadableDatabase();
        Cursor c = null;
        try {
            String selection = "_id=" + contentId;
            // A Category link is looked up in the groups table, and a Tab link in the tabs table.
            String table = type == DeepLinksService.LinkType.Category
                    ? "groups" : "tabs";
            c = database.query(table, null, selection, null, null, null, null);
            if (c.moveToFirst() && c.getCount() > 0) {
                found = true;
            }
        } finally {
            Utils.closeSilently(c);
        }

        return found;
    }

    /**
     * Formats the current time in UTC as year-month-day hours:minutes:seconds.milliseconds. A new
     * formatter is made on each call, so no SimpleDateFormat instance is shared between threads.
     */
    public static String nowUtcString() {

        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }

    /**
     * Parses the format written by nowUtcString as UTC. Any failure, including a null or malformed
     * string, is printed and returns null.
     */
    public static Date parseUtcDate(String utcString) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = dateFormat.parse(utcString);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return date;
    }

    /**
     * Deletes all templates, groups, tabs and their content rows, then refills them from config
     * inside one transaction. If fillDb throws, the transaction ends without being marked
     * successful, so the old rows stay.
     */
    public final void replaceConfig(Config config) {
        SQLiteDatabase database = dbImpl.getWritableDatabase();
        try {
            database.beginTransaction();
            database.delete("templates", null, null);
            database.delete("groups", null, null);
            database.delete("group_content", null, null);
            database.delete("tabs", null, null);
            database.delete("tab_content", null, null);
            dbImpl.fillDb(database, config);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // Reached only when no exception left the transaction, so cachedVersion is cleared only
        // after a successful replace.
        cachedVersion = null;
    }

    /**
     * Fires all three content URIs, so observers of any cursor this class registered will
     * re-query.
     */
    public static void notifyChanges(ContentResolver resolver) {
        resolver.notifyChange(categoryUri, null);
        resolver.notifyChange(tabUri, null);
        resolver.notifyChange(templateUri, null);
    }

    @Override
    public void close() {

    }
}
