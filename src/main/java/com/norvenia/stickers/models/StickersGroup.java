package com.norvenia.stickers.models;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

/**
 * One sticker group of the collection: its stickers' uris in order, and whether it is downloaded
 * and must be bought.
 */
public class StickersGroup {
    public final String groupName;
    public final Uri iconUri;
    public final String title;
    public final ArrayList<Uri> uris = new ArrayList<>();
    public final boolean paid;
    public final String price;
    public final boolean isNew;
    private final boolean loaded;
    private final boolean paidUp;
    private final String apkIdSuffix;

    public StickersGroup(String groupName, Uri iconUri, String title, boolean loaded, boolean paid,
                         boolean paidUp, String price, boolean isNew, String apkIdSuffix) {
        this.groupName = groupName;
        this.iconUri = iconUri;
        this.title = title;
        this.loaded = loaded;
        this.paid = paid;
        this.paidUp = paidUp;
        this.price = price;
        this.isNew = isNew;
        this.apkIdSuffix = apkIdSuffix;
    }

    public void add(Uri uri) {
        uris.add(uri);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * True when the group still has to be bought: it is paid and no purchase of it is recorded.
     */
    public boolean isPaid(Context context) {
        return paid && !paidUp;
    }

    /**
     * True when a purchase of this paid group is recorded.
     */
    public boolean isPaidUp() {
        return paid && paidUp;
    }

    public String getApkIdSuffix() {
        return apkIdSuffix;
    }

    /**
     * A title that names a string resource gives that string; any other title is shown as is.
     */
    public static String getName(Context context, String title) {
        if (title == null) {
            return null;
        }
        int id = context.getResources().getIdentifier(title, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : title;
    }

    /**
     * The first entry of the collection: recently used stickers, always available.
     */
    public static class RecentStub extends StickersGroup {
        public RecentStub() {
            super("recent", null, "recent", true, false, false, null, false, null);
        }
    }
}
