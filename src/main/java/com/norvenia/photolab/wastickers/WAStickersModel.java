/*
 * Holds the cached sticker images, keyed by the decimal string of each sticker's comboId, plus a
 * default image. It compares that cache with the stickers listed in Settings to tell whether any
 * of them are cached, and to split them into cached images and images still to be made. Saving
 * goes through WAStickersManager, then posts a WAStickersChangedEvent carrying the model and
 * enqueues WAStickerIndexingService, in that order.
 */
package com.norvenia.photolab.wastickers;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.wastickers.services.WAStickerIndexingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class WAStickersModel{

    public static final String TAG = Utils.getShortTag(WAStickersModel.class);

    /**
     * Keys match keyOf, the comboId as a decimal string; the map is null until results are added
     * or loaded.
     */
    public Map<String, WAImage> stickerImages;
    public WAImage defaultImage;
    public static String keyOf(Settings.WASticker sticker) {
        return Integer.toString(sticker.comboId);
    }

    /**
     * Copies the map into a new HashMap while sharing the WAImage values and the default image; a
     * null map stays null.
     */
    public static WAStickersModel copyOf(WAStickersModel sticker) {
        WAStickersModel copy = new WAStickersModel();
        copy.defaultImage = sticker.defaultImage;
        copy.stickerImages = sticker.stickerImages != null ?
                new HashMap<>(sticker.stickerImages)
                : null;
        return copy;
    }

    public final void clear() {
        defaultImage = null;
        stickerImages = null;
    }

    public final boolean hasCachedStickers(Context context) {
        List<Settings.WASticker> stickers = Settings.getWAStickers(context);
        // False when no stickers are configured or nothing is cached; otherwise true as soon as
        // one configured sticker has a cached image.
        if (Utils.isCollectionEmpty(stickers) || Utils.isMapEmpty(stickerImages)) {
            return false;
        }
        for (Settings.WASticker s : stickers) {
            if (s == null) {
                continue;
            }
            if (stickerImages.get(Integer.toString(s.comboId)) != null) {
                return true;
            }
        }
        return false;
    }

    public final boolean addProcessingResults(Context context, WAProcessingStickersEvent event) {
        // When Utils.isMapEmpty reports the results empty, nothing is added or saved.
        if (Utils.isMapEmpty(event.results)) {
            return false;
        }
        if (this.stickerImages == null) {
            // Created lazily as a synchronized map.
            this.stickerImages = Collections.synchronizedMap(new HashMap<>());
        }
        ProcessingResultEvent e;
        for(Settings.WASticker sticker : event.results.keySet()) {
            e = event.results.get(sticker);
            // Null stickers or results are skipped; a sticker that is already cached has its image
            // replaced.
            if (sticker == null || e == null) {
                continue;
            }
            this.stickerImages.put(Integer.toString(sticker.comboId), new WAImage(sticker, e));
        }
        // Saves in the background, posts the change event and enqueues indexing even when every
        // entry was skipped.
        saveAndNotify(context, this, true);
        return true;
    }

    public final WAImage getImage(@NonNull Settings.WASticker sticker) {
        return stickerImages.get(Integer.toString(sticker.comboId));
    }

    public final Pair<ArrayList<WAImage>, ArrayList<WAImage>> splitCachedAndNew(Context context) {
        List<Settings.WASticker> stickers = Settings.getWAStickers(context);
        if (Utils.isCollectionEmpty(stickers)) {
            // No configured stickers gives a pair of two nulls, not two empty lists.
            return Pair.create(null, null);
        }
        int cachedCount = Utils.isMapEmpty(stickerImages) ?
                0 : stickerImages.size();
        ArrayList<WAImage> cachedStickers = new ArrayList<>(cachedCount);
        // Capacity guesses: with 5 configured and 3 cached, the new list starts at 2, and Math.max
        // keeps it non-negative when the cache holds more than are configured.
        ArrayList<WAImage> newStickers = new ArrayList<>(Math.max(0, stickers.size() - cachedCount));

        WAImage image;
        for (Settings.WASticker sticker : stickers) {
            if (sticker == null) {
                continue;
            }
            image = null;
            if (cachedCount > 0) {
                image = stickerImages.get(Integer.toString(sticker.comboId));
            }
            if (image != null) {
                cachedStickers.add(image);
                continue;
            }
            // A sticker with neither a cached image nor a URL is left out of both lists.
            if (!Utils.isTextEmpty(sticker.url)) {
                newStickers.add(new WAImage(sticker));
            }
        }
        // Both lists keep the order of Settings.getWAStickers.
        return Pair.create(cachedStickers, newStickers);
    }

    // Blocks until the stored model has been loaded.
    public static WAStickersModel getCurrent(@NonNull Context context) {
        return WAStickersManager.getInstance(context).getModel();
    }

    public static void save(@NonNull Context context, WAStickersModel model) {
        saveAndNotify(context, model, true);
    }

    public static void saveSync(@NonNull Context context, WAStickersModel model) {
        saveAndNotify(context, model, false);
    }

    private static void saveAndNotify(@NonNull Context context, WAStickersModel model, boolean background) {
        WAStickersManager.getInstance(context).saveModel(model, background);
        // With a background save, the event is posted and indexing is enqueued before the file
        // write finishes.
        postChangedEvent(model);
        WAStickerIndexingService.enqueueIndexing(context);
    }

    private static void postChangedEvent(WAStickersModel model) {
        EventBus.getDefault().post(new WAStickersChangedEvent(model));
    }
}
