/*
 * Builds the list of sticker packs the provider exposes from the configured sticker entries. At
 * most one pack is made, under a fixed identifier and named after the app, holding only the
 * entries that already have a generated image in the current model. No configured entries yield an
 * empty list; entries that exist but have no images yet raise an IllegalStateException.
 */
package com.norvenia.photolab.wastickers.provider;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.wastickers.WAStickersModel;

import java.util.ArrayList;
import java.util.List;

class WAContentFileParser {
    public static List<StickerPack> getStickerPacks(@NonNull Context context) {
        List<StickerPack> stickerPackList = new ArrayList<>();

        // The store link is built from this app's own package name and is set on each pack only
        // after all of them are built.
        final String playStoreUrl = "https://play.google.com/store/apps/details?id=" + context.getPackageName();

        List<Settings.WASticker> waStickers = Settings.getWAStickers(context);
        WAStickersModel stickersModel = WAStickersModel.getCurrent(context);
        // An empty config ends here with an empty list rather than an exception.
        if (Utils.isEmpty(waStickers)) {
            return stickerPackList;
        }
        String name = context.getString(R.string.app_name);
        List<Sticker> stickers = buildStickers(waStickers, stickersModel);

        if (TextUtils.isEmpty("pl_sticker_tab_pack")) {
            throw new IllegalStateException("identifier cannot be empty");
        }
        if (TextUtils.isEmpty(name)) {
            throw new IllegalStateException("name cannot be empty");
        }
        if (TextUtils.isEmpty("Example Publisher")) {
            throw new IllegalStateException("publisher cannot be empty");
        }
        if (TextUtils.isEmpty("pl_sticker_tab_pack.png")) {
            throw new IllegalStateException("tray_image_file cannot be empty");
        }
        // If every configured sticker lacks an image in the model, this throws instead of
        // returning a pack with no stickers.
        if (stickers.size() == 0) {
            throw new IllegalStateException("sticker list is empty");
        }
        // The identifier becomes part of file paths, so ".." or "/" in it is rejected.
        if ("pl_sticker_tab_pack".contains("..") || "pl_sticker_tab_pack".contains("/")) {
            throw new IllegalStateException("identifier should not contain .. or / to prevent directory traversal");
        }

        StickerPack pack = new StickerPack(
                "pl_sticker_tab_pack",
                name,
                "Example Publisher",
                "pl_sticker_tab_pack.png",
                "support@sticker-app.example",
                "http://www.sticker-app.example/",
                "http://www.sticker-app.example/policy.php");

        pack.setStickers(stickers);
        stickerPackList.add(pack);

        // Also clears the iOS link, which the pack constructor does not take.
        for (final StickerPack stickerPack : stickerPackList) {
            stickerPack.playStoreLink = playStoreUrl;
            stickerPack.iosAppDownloadLink = null;
        }

        return stickerPackList;
    }


    /**
     * Walks the config in order, skips null entries and those with no image in the model, and
     * stops at 30 stickers. With 40 entries, 35 of which have images, the first 30 entries that
     * have images are kept.
     */
    private static List<Sticker> buildStickers(@NonNull List<Settings.WASticker> waStickers,
                                               @NonNull WAStickersModel stickersModel) {
        List<Sticker> stickers = new ArrayList<>();

        for (Settings.WASticker waSticker : waStickers) {
            if (stickers.size() >= 30) {
                break;
            }

            // The file name is the entry's comboId plus ".webp", the name the provider uses for
            // that sticker's image.
            final String imageFile = waSticker == null ? null : waSticker.comboId + ".webp";
            if (imageFile != null && stickersModel.getImage(waSticker) != null) {
                List<String> emojis = new ArrayList<>(2);
                if (!Utils.isEmpty((Object[]) waSticker.emojis)) {
                    // Keeps at most the first two emojis; a null or empty emoji array leaves the
                    // list empty.
                    for (int i = 0; i < waSticker.emojis.length && i < 2; i++) {
                        emojis.add(waSticker.emojis[i]);
                    }
                }
                if (TextUtils.isEmpty(imageFile)) {
                    throw new IllegalStateException("sticker image_file cannot be empty");
                }
                Sticker sticker = new Sticker(imageFile, emojis, waSticker);
                stickers.add(sticker);
            }
        }

        return stickers;
    }
}
