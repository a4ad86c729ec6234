/*
 * Serves sticker pack metadata, per-pack sticker lists and rendered sticker image files to other
 * apps through a read-only ContentProvider. At creation and on every refresh (a call with method
 * "refresh" or a query on the refresh URI) it reloads the packs through WAContentFileParser. It
 * then builds a UriMatcher whose asset routes come from the loaded pack identifiers and file
 * names, and publishes it to the static field. query builds MatrixCursors from the cached pack
 * list, getType maps the same match codes to MIME types, and openAssetFile renders image files on
 * demand through WAStickerIndexingService.
 */
package com.norvenia.photolab.wastickers.provider;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.wastickers.WAImage;
import com.norvenia.photolab.wastickers.WAStickersModel;
import com.norvenia.photolab.wastickers.services.WAStickerIndexingService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class WAWhatsAppStickerContentProvider extends ContentProvider {

    private static final String logTag = Utils.getTag(WAWhatsAppStickerContentProvider.class);

    /**
     * Must begin with the app's package name, or setupUriMatcher throws IllegalStateException; the
     * URIs below and WAWhitelistCheck both read this value.
     */
    public static String authority = "com.norvenia.aiportraits.whatsappstickercontentprovider";

    public static Uri metadataUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendPath("metadata").build();
    /**
     * Queried, or used as the target of call with method "refresh", to reload packs and rebuild
     * the matcher; WAStickerIndexingService uses it this way.
     */
    public static Uri refreshUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendPath("refresh").build();

    /**
     * Replaced as a whole only after setupUriMatcher has finished filling a local matcher, so
     * readers see either the old routes or the complete new ones; volatile makes the new reference
     * visible to other threads.
     */
    private static volatile UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Replaced on each refresh; an empty list is stored when parsing throws.
     */
    private List<StickerPack> stickerPacks;

    @Override
    public boolean onCreate() {
        // Building the matcher also loads the packs, so they are read as soon as the provider is
        // created.
        setupUriMatcher();
        return true;
    }

    private void setupUriMatcher() {
        // Filled locally and assigned to the static field only at the end.
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = WAWhatsAppStickerContentProvider.authority;
        Context context = getContext();
        Objects.requireNonNull(context);
        if (!authority.startsWith(context.getPackageName())) {
            throw new IllegalStateException("your authority (" + authority + ") for the content provider should start with your package name: " + getContext().getPackageName());
        }
        // Packs must be loaded before the asset routes below are added, because those paths are
        // built from pack identifiers and file names.
        loadStickerPacks(Objects.requireNonNull(getContext()));
        // Codes: 6 refresh, 1 all packs' metadata, 2 one pack's metadata, 3 one pack's sticker
        // list; 4 (sticker) and 5 (tray) are literal asset routes added per pack below.
        uriMatcher.addURI(authority, "refresh", 6);
        //the call to get the metadata for the sticker packs.
        uriMatcher.addURI(authority, "metadata", 1);
        //the call to get the metadata for single sticker pack. * represent the identifier
        uriMatcher.addURI(authority, "metadata" + "/*", 2);
        //gets the list of stickers for a sticker pack, * represent the identifier.
        uriMatcher.addURI(authority, "stickers" + "/*", 3);

        // Asset routes are exact paths, not wildcards: stickers_asset/p1/a.webp matches code 4
        // only if pack p1 listed a.webp at the last refresh, and files added later stay unmatched
        // until the next refresh.
        for (StickerPack stickerPack : getStickerPacks()) {
            //gets the tray image of sticker packs
            uriMatcher.addURI(authority, "stickers_asset" + "/" + stickerPack.identifier + "/" + stickerPack.trayImageFile, 5);
            for (Sticker sticker : stickerPack.stickers) {
                //gets the actual sticker
                uriMatcher.addURI(authority, "stickers_asset" + "/" + stickerPack.identifier + "/" + sticker.imageFile, 4);
            }
        }
        WAWhatsAppStickerContentProvider.uriMatcher = uriMatcher;
    }

    @Override
    public Bundle call(@NonNull String method, String packId, Bundle arg) {
        if (Utils.isEqual("refresh", method)) {
            setupUriMatcher();
        }

        return null;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case 6:
                // A refresh through query returns no cursor.
                setupUriMatcher();
                return null;
            case 1:
                return buildPackCursor(uri, getStickerPacks());
            case 2:
                // For metadata/abc the identifier is abc; an unknown identifier yields an empty
                // cursor rather than an error.
                String identifier = uri.getLastPathSegment();
                for (StickerPack stickerPack : getStickerPacks()) {
                    if (identifier.equals(stickerPack.identifier)) {
                        return buildPackCursor(uri, Collections.singletonList(stickerPack));
                    }
                }
                return buildPackCursor(uri, new ArrayList<>());
            case 3:
                return buildStickerCursor(uri);
            default:
                // Asset routes (codes 4 and 5) also end here, since their files are served only by
                // openAssetFile.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public AssetFileDescriptor openAssetFile(@NonNull Uri uri, @NonNull String fileMode) {
        // Tray routes ignore the pack and file name and return the bundled asset
        // whatsapp_pack_icon.png; any failure is printed and returns null.
        if (uriMatcher.match(uri) == 5) {
            try {
                return getContext().getAssets().openFd("whatsapp_pack_icon.png");
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        } else if (uriMatcher.match(uri) == 4) {
            // A valid asset path has exactly three segments: stickers_asset, the pack identifier
            // and the file name.
            List<String> pathList = uri.getPathSegments();
            if (pathList.size() != 3) {
                throw new IllegalArgumentException("path segments should be " + 3 + ", uri is: " + uri);
            }
            String fileName = pathList.get(pathList.size() - 1);
            String identifier = pathList.get(pathList.size() - 2);
            if (TextUtils.isEmpty(identifier)) {
                throw new IllegalArgumentException("identifier is empty, uri: " + uri);
            }
            if (TextUtils.isEmpty(fileName)) {
                throw new IllegalArgumentException("file name is empty, uri: " + uri);
            }
            for (StickerPack stickerPack : getStickerPacks()) {
                if (identifier.equals(stickerPack.identifier)) {
                    // A name equal to the pack's tray file is rendered in tray form from the
                    // pack's first sticker, so the pack needs at least one sticker.
                    if (fileName.equals(stickerPack.trayImageFile)) {
                        return openStickerFile(uri, stickerPack.stickers.get(0), true);
                    } else {
                        for (Sticker sticker : stickerPack.stickers) {
                            if (fileName.equals(sticker.imageFile)) {
                                return openStickerFile(uri, sticker, false);
                            }
                        }
                    }
                }
            }
            // An unknown pack or file name returns null rather than throwing.
            return null;
        } else {
            return null;
        }
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Codes 4 and 5 are image files; the refresh route has no type and throws like any unknown
        // URI.
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd." + authority + ".metadata";
            case 2:
                return "vnd.android.cursor.item/vnd." + authority + ".metadata";
            case 3:
                return "vnd.android.cursor.dir/vnd." + authority + ".stickers";
            case 4:
                return "image/webp";
            case 5:
                return "image/png";
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    /**
     * Synchronized, so concurrent loads replace the list one at a time; any exception from parsing
     * is swallowed.
     */
    synchronized private void loadStickerPacks(Context context) {
        try {
            stickerPacks = WAContentFileParser.getStickerPacks(context);
        } catch (Throwable e) {
            e.printStackTrace();
            stickerPacks = new ArrayList<>();
        }
    }

    private List<StickerPack> getStickerPacks() {
        if (stickerPacks == null) {
            loadStickerPacks(Objects.requireNonNull(getContext()));
        }
        return stickerPacks;
    }

    //the MatrixCursor contains the metadata for the requested sticker packs
    private Cursor buildPackCursor(Uri uri, List<StickerPack> stickerPacks) {
        // Each row adds values in exactly this column order, so the column list and the builder
        // calls below must change together.
        MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website"});
        for (StickerPack stickerPack : stickerPacks) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            builder.add(stickerPack.identifier);
            builder.add(stickerPack.name);
            builder.add(stickerPack.publisher);
            builder.add(stickerPack.trayImageFile);
            builder.add(stickerPack.playStoreLink);
            builder.add(stickerPack.iosAppDownloadLink);
            builder.add(stickerPack.publisherEmail);
            builder.add(stickerPack.publisherWebsite);
            builder.add(stickerPack.privacyPolicyWebsite);
            builder.add(stickerPack.licenseAgreementWebsite);
        }
        // Registers the requested URI so observers of it can be notified of changes.
        cursor.setNotificationUri(Objects.requireNonNull(getContext()).getContentResolver(), uri);
        return cursor;
    }

    //the cursor contains the list of stickers for the requested identifier
    private Cursor buildStickerCursor(Uri uri) {
        // The pack is chosen by the last path segment; an unknown identifier gives an empty
        // cursor.
        String identifier = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
        for (StickerPack stickerPack : getStickerPacks()) {
            if (identifier.equals(stickerPack.identifier)) {
                for (Sticker sticker : stickerPack.stickers) {
                    // All of a sticker's emojis go into one column joined by commas, so two emojis
                    // x and y become "x,y".
                    cursor.addRow(new Object[]{sticker.imageFile, TextUtils.join(",", sticker.emojis)});
                }
            }
        }
        cursor.setNotificationUri(Objects.requireNonNull(getContext()).getContentResolver(), uri);
        return cursor;
    }

    private AssetFileDescriptor openStickerFile(Uri uri, Sticker sticker, boolean isTray) {
        try {
            Context context = getContext();
            Settings.WASticker waSticker = sticker.waSticker;
            // Uses the model's stored image for this sticker config, or a new WAImage built from
            // the config when the model has none.
            WAImage image = WAStickersModel.getCurrent(context).getImage(waSticker);
            if (image == null) {
                image = new WAImage(waSticker);
            }
            // Blocks until the image is rendered and written, unless a usable file from an earlier
            // render already exists.
            File stickerFile = WAStickerIndexingService.renderStickerFile(context, image, isTray);
            // Offset 0 with UNKNOWN_LENGTH exposes the whole file; an IOException is logged and
            // returns null.
            return new AssetFileDescriptor(ParcelFileDescriptor.open(stickerFile, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException e) {
            Log.e(Objects.requireNonNull(getContext()).getPackageName(), "IOException when getting asset file, uri:" + uri, e);
            return null;
        }
    }

    @Override
    public int delete(@NonNull Uri arg0, String arg1, String[] arg2) {
        // The provider is read-only: delete, insert and update all throw.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues contentValues, String s, String[] strings) {
        throw new UnsupportedOperationException("Not supported");
    }
}
