/*
 * Reads and maintains the sticker collection tables of stickers.db. queryCollection joins stickers
 * to their groups and purchase rows and floats groups tagged with the current seasonal event to
 * the top; parseGroups then folds that cursor into StickersGroup objects by column position.
 * updateLoadedState recomputes each group's is_loaded flag, hands a group-to-suffix map to
 * RemoteResources, and notifies collectionUri so open cursors reload. The seasonal event comes
 * from a fixed table of date windows, some of them limited to country codes.
 */
package com.norvenia.stickers.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.norvenia.stickers.models.StickersGroup;
import com.norvenia.stickers.utils.RemoteResources;
import com.norvenia.stickers.utils.StickSettings;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.Utils;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class StickerCollectionSource implements Closeable {

    private final Context context;
    private final DbStickers db;

    public static final Uri collectionUri = Utils.getContentUri("sticker_collection");

    public StickerCollectionSource(Context context) {
        this.context = context.getApplicationContext();
        this.db = DbStickers.getInstance(context);
    }

    @Override
    public void close() {
    }

    private String currentEvent;

    public final Cursor queryCollection(String group) {
        SQLiteDatabase database = db.getReadableDatabase();

        // TextUtils.join inserts ",g." only between names, and the leading "g." is added in the
        // SQL below. The resulting column order is what parseGroups reads: 0 name, 1 _id, 2
        // g_name, 3 title, 4 is_loaded, 5 is_paid, 6 inapp_product_id, 7 price, 8 g_icon, 9
        // is_new, 10 apk_id_suffix, 11 is_paid_up.
        String groups = TextUtils.join(",g.", new String[]{"g_name", "title", "is_loaded",
                "is_paid", "inapp_product_id", "price", "g_icon", "is_new",
                "apk_id_suffix"});

        String whereC = TextUtils.isEmpty(group) ? "" : " where g.g_name=?";
        String[] whereA = TextUtils.isEmpty(group) ? null : new String[]{group};

        // The event is computed once per instance. A null result becomes "", so a missing event is
        // also cached and the event clause is left out of ORDER BY.
        if (currentEvent == null) {
            currentEvent = getCurrentEventName();
            if (currentEvent == null) {
                currentEvent = "";
            }
        }

        // groups of the current event go first
        String sql = "select s.name, s._id as _id, g." +
                groups +
                ", ia.is_paid_up from " +
                "sticker_collection as s join sticker_collection_group as g on s.group_id=g._id" +
                " left join inapp as ia on g.inapp_product_id=ia.inapp_product_id" +
                whereC +
                " order by" +
                (TextUtils.isEmpty(currentEvent) ? "" : " ifnull(event LIKE '%" + currentEvent + "%', 0) DESC,") +
                " g._order"
                + ";";

        // ifnull turns a null event column into 0, so untagged groups sort with non-matching ones;
        // within each of the two buckets, g._order decides the order.
        Cursor cursor = database.rawQuery(sql, whereA);
        cursor.setNotificationUri(context.getContentResolver(), collectionUri);
        return cursor;
    }

    /**
     * These are "|"-separated ISO alpha-3 country codes. Matching is a substring test against the
     * device's ISO3 country.
     */
    private static String cisCountries = "RUS|UKR|BLR|MDA";
    private static String extendedCisCountries = cisCountries + "|BGR|ROU|GRC|MNE|SRB|GEO";
    private static String worldCountries = "BRA|MEX|PHL|USA|ITA|COL|ARG|FRA|ESP|POL|DEU|" +
            "VEN|PER|AGO|GBR|CAN|ECU|CHL|PRT|CUB|AUT|HUN|BEL|NLD|IRL|SVK";

    /**
     * A named date window, optionally limited to a set of countries. Both constructors move the
     * single shared CALENDAR, which works because the events array below is built in sequence
     * during class initialization.
     */
    static class Event {

        /**
         * Offsets count from the named day. For valentine (Feb 14, -13, 2), the window starts on
         * Feb 1 and ends on Feb 16, because the second add undoes the -13 before adding 2. Only
         * the date fields are set, so the time of day is whatever the calendar held when the class
         * loaded.
         */
        public Event(String name, String regions,
              int yearStart, int monthStart, int dayStart,
              int daysBeforeStart, int daysAfterStart) {
            this.name = name;
            this.regions = regions;

            CALENDAR.set(yearStart, monthStart, dayStart);
            CALENDAR.add(Calendar.DATE, daysBeforeStart);
            this.startMillis = CALENDAR.getTimeInMillis();
            CALENDAR.add(Calendar.DATE, -daysBeforeStart + daysAfterStart);
            this.endMillis = CALENDAR.getTimeInMillis();
        }

        /**
         * Takes explicit start and end dates with no region limit. The end year is fixed at 2016,
         * so christmas runs from Dec 7, 2015 to Jan 8, 2016.
         */
        public Event(String name, int yearStart, int monthStart, int dayStart,
              int monthEnd, int dayEnd) {
            this.name = name;
            this.regions = null;

            CALENDAR.set(yearStart, monthStart, dayStart);
            this.startMillis = CALENDAR.getTimeInMillis();
            CALENDAR.set(2016, monthEnd, dayEnd);
            this.endMillis = CALENDAR.getTimeInMillis();
        }

        String name, regions;
        long startMillis, endMillis;

        private static final Calendar CALENDAR = new GregorianCalendar();
    }

    /**
     * Order matters, because getCurrentEventName returns the first match. For example, christmas
     * is listed before winter, so it wins from Dec 7 while winter covers only the days before
     * that.
     */
    private static final Event[] events = {
            new Event("valentine", null, 2016, Calendar.FEBRUARY, 14, -13, 2),
            new Event("st_patrick", 2016, Calendar.MARCH, 15, 2, 18),
            new Event("easter", extendedCisCountries, 2016, Calendar.MAY, 1, -7, 7),
            new Event("easter", worldCountries, 2016, Calendar.MARCH, 27, -7, 7),
            new Event("mothers_day", cisCountries, 2016, Calendar.MARCH, 8, -7, 1),
            new Event("mothers_day", null, 2016, Calendar.MAY, 8, -7, 1),
            new Event("halloween", null, 2015, Calendar.OCTOBER, 31, -7, 1),
            new Event("sport", null, 2016, Calendar.AUGUST, 5, -1, 16),
            new Event("fathers_day", null, 2016, Calendar.JUNE, 21, -4, 1),
            new Event("fathers_day", cisCountries, 2016, Calendar.FEBRUARY, 23, -4, 1),
            new Event("summer", 2016, Calendar.JUNE, 1, Calendar.AUGUST, 31),
            new Event("christmas", 2015, Calendar.DECEMBER, 7, Calendar.JANUARY, 8),
            new Event("winter", 2015, Calendar.DECEMBER, 1, Calendar.FEBRUARY, 28),
    };

    /**
     * Uses the display locale where Utils reports that locale categories are supported. Both
     * window bounds are exclusive. Any exception, such as a country that has no ISO3 code, yields
     * null.
     */
    public static String getCurrentEventName() {
        try {
            String country = (Utils.supportsLocaleCategory()
                    ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).getISO3Country();
            long currentTime = System.currentTimeMillis();
            for (Event event : events) {
                boolean today = (event.regions == null || event.regions.contains(country))
                        && currentTime > event.startMillis && currentTime < event.endMillis;
                if (today) {
                    return event.name;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads one row per group with its sticker count: 0 g_name, 1 is_loaded, 2 is_paid, 3
     * apk_id_suffix, 4 count. Inside one transaction, it writes is_loaded only where the stored
     * flag differs. A group counts as available if UriHelper finds its stickers for the expected
     * count, or, for a paid group with paid packs enabled, if RemoteResources has it.
     */
    public final void updateLoadedState(boolean updateUI) {
        SQLiteDatabase db = this.db.getWritableDatabase();

        String groups = TextUtils.join(",g.", new String[]{"g_name", "is_loaded",
                "is_paid", "apk_id_suffix"});
        boolean changed = false;
        HashMap<String, String> packageMap = new HashMap<>(55);
        String sql = "select g." + groups +
                ", count(s._id) from " +
                "sticker_collection_group as g join sticker_collection as s on s.group_id=g._id" +
                " group by s.group_id;";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                db.beginTransaction();
                do {
                    final String g_name = cursor.getString(0);
                    final boolean wasLoaded = cursor.getInt(1) == 1;
                    final boolean checkRemote = cursor.getInt(2) == 1 && StickSettings.arePaidPacksEnabled(context);
                    final String apkIdSuffix = cursor.isNull(3) ? null : cursor.getString(3);
                    final int expect = cursor.getInt(4);
                    final boolean actual = UriHelper.isStickerAvailable(context, g_name, apkIdSuffix, expect)
                            || (checkRemote && RemoteResources.isGroupAvailable(context, g_name));
                    if (wasLoaded != actual) {
                        ContentValues values = new ContentValues(1);
                        values.put("is_loaded", actual);
                        db.update("sticker_collection_group", values,
                                "g_name = ?", new String[]{g_name});
                        changed = true;
                    }
                    // The map gets every group visited, whether or not its flag changed.
                    packageMap.put(g_name, apkIdSuffix);
                } while (cursor.moveToNext());
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        RemoteResources.setPackageMap(packageMap);
        // Notifying collectionUri makes cursors from queryCollection reload. With updateUI false,
        // the rows still change but no cursor is told.
        if (changed && updateUI) {
            context.getContentResolver().notifyChange(collectionUri, null);
        }
    }

    /**
     * Returns the display names, via StickersGroup.getName, of the groups tied to one suffix. The
     * "pro_pack" suffix instead means every paid group, and it gives an empty list when paid packs
     * are disabled.
     */
    public final ArrayList<String> getGroupTitles(String apkIdSuffix) {
        ArrayList<String> list = new ArrayList<>();
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor;
        if ("pro_pack".equals(apkIdSuffix)) {
            if (!StickSettings.arePaidPacksEnabled(context)) {
                return list;
            }
            cursor = db.query("sticker_collection_group",
                    new String[]{"title"}, "is_paid = 1", null, null, null, null);
        } else {
            cursor = db.query("sticker_collection_group",
                    new String[]{"title"}, "apk_id_suffix = ?",
                    new String[]{apkIdSuffix}, null, null, null);
        }
        if (cursor != null && cursor.moveToFirst()) {
            do {
                list.add(StickersGroup.getName(context, cursor.getString(0)));
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    /**
     * Expects the column order of queryCollection, and the list it returns always starts with a
     * RecentStub. A new StickersGroup starts whenever g_name differs from the previous row, so
     * each group's rows must be adjacent in the cursor. Every row adds its sticker Uri to the
     * current group.
     */
    public static ArrayList<StickersGroup> parseGroups(Cursor cursor) {
        ArrayList<StickersGroup> groups = new ArrayList<>();
        groups.add(new StickersGroup.RecentStub());
        if (cursor != null && cursor.moveToFirst()) {
            StickersGroup current = null;
            do {
                final String name = cursor.getString(0);
                final String groupName = cursor.getString(2);
                String apkIdSuffix = cursor.isNull(10) ? null : cursor.getString(10);
                if (current == null || (!current.groupName.equals(groupName))) {
                    final String title = cursor.getString(3);
                    final boolean isLoaded = cursor.getInt(4) == 1;
                    final String iconStiker = cursor.getString(8);
                    final boolean isNew = cursor.getInt(9) == 1;
                    final boolean isPaid = cursor.getInt(5) == 1;
                    boolean alreadyBought = false;
                    // Purchase state and price are read only for paid groups. A missing inapp row
                    // gives a null is_paid_up from the left join, which leaves alreadyBought
                    // false.
                    if (isPaid) {
                        alreadyBought = !cursor.isNull(11) && cursor.getInt(11) == 1;
                    }
                    String groupPrice = isPaid ? (cursor.isNull(7) ? null : cursor.getString(7)) : null;
                    current = new StickersGroup(groupName,
                            UriHelper.buildStickerUri(groupName, iconStiker),
                            title, isLoaded,
                            isPaid, alreadyBought, groupPrice, isNew, apkIdSuffix);
                    groups.add(current);
                }
                current.add(UriHelper.buildStickerUri(groupName, name));
            } while (cursor.moveToNext());
        }
        return groups;
    }
}
