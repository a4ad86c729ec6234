/*
 * Carries the final outcome of one sticker batch: successful results by sticker, and failures by
 * sticker in the order they were added. Helpers report whether either map has entries, whether any
 * failure belongs to the photo-related kinds, and build one localized message per distinct error
 * class.
 */
package com.norvenia.photolab.wastickers;

import android.content.Context;

import com.norvenia.photo.opeapi.exceptions.AnotherPhoto;
import com.norvenia.photo.opeapi.exceptions.BadImage;
import com.norvenia.photo.opeapi.exceptions.NoFace;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

public class WAProcessingStickersEvent extends BaseEvent {

    public final static String TAG = Utils.getTag(WAProcessingStickersEvent.class);

    public final HashMap<Settings.WASticker, ProcessingResultEvent> results;
    /**
     * Insertion order is kept so buildErrorMessage lists messages in the order the failures were
     * recorded.
     */
    public final LinkedHashMap<Settings.WASticker, Throwable> errors;

    public WAProcessingStickersEvent(double start, HashMap<Settings.WASticker, ProcessingResultEvent> results, LinkedHashMap<Settings.WASticker, Throwable> errors) {
        super(start);
        this.results = results;
        this.errors = errors;
    }

    public final boolean hasResults() {
        return !Utils.isEmpty(results);
    }

    public final boolean hasErrors() {
        return !Utils.isEmpty(errors);
    }

    public final boolean hasFatalErrors() {
        // Stops at the first failure that is a NoFace, AnotherPhoto or BadImage; any other error
        // type is not treated as fatal.
        boolean has = false;
        for (Settings.WASticker sticker : errors.keySet()) {
            Throwable err = errors.get(sticker);
            if (err instanceof NoFace
                    || err instanceof AnotherPhoto
                    || err instanceof BadImage) {
                has = true;
                break;
            }
        }
        return has;
    }

    public final String buildErrorMessage(Context context) {
        if (!hasErrors()) return null;
        StringBuilder builder = new StringBuilder();
        // Messages are de-duplicated by exception class: three NoFace failures and one BadImage
        // yield two lines, not four.
        HashSet<Class<? extends Throwable>> errorSet = new HashSet<>();
        for (Settings.WASticker sticker : errors.keySet()) {
            Throwable err = errors.get(sticker);
            Class<? extends Throwable> clazz = err.getClass();
            if (errorSet.add(clazz)) {
                // A newline goes before every message except the first, so the text has no leading
                // or trailing newline.
                if (errorSet.size() > 1) {
                    builder.append("\n");
                }
                builder.append(ErrorLocalization.getErrorMessage(context, err));
            }
        }
        return builder.toString();
    }
    
}
