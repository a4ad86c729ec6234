package com.norvenia.photolab.models.config;

import android.text.TextUtils;

/**
 * One template of the config "effects" list (also what the composition API returns for user and
 * community effects). Integer flags count as set when non-zero.
 */
public class Effect {
    public int id;
    public String legacyId;
    public LocalizedString title;
    /**
     * Pricing: "free", anything else is paid.
     */
    public String type;
    public int apiType;
    public int resultType;
    public int animated;
    public int faceDetection;
    public int figureDetection;
    public int clothesDetection;
    public int animalFaceDetection;
    public int catFaceDetection;
    public int dogFaceDetection;
    public int skyChanger;
    public int backgroundReplacement;
    public int hasSound;
    public int mphotos;
    public int un;
    public int version;
    public boolean isNew;
    public String tutorial;
    public String preview;
    /**
     * Aspect set as TemplateModel parses it, e.g. "1.5|0.75;2".
     */
    public String aspect;
    public String[] iws;
    public Effect.Image original;
    public Effect.Image result;
    public Effect.Image thumbnail;

    /**
     * The aspect set, or null when the effect takes any aspect.
     */
    public String getAspect() {
        return TextUtils.isEmpty(aspect) ? null : aspect;
    }

    /**
     * The iws providers joined with '|', or null when there are none.
     */
    public String getIws() {
        return (iws == null || iws.length == 0) ? null : TextUtils.join("|", iws);
    }

    public boolean hasThumbnail() {
        return thumbnail != null && !TextUtils.isEmpty(thumbnail.url);
    }

    public static class Image {
        public String url;
        public String urlVideo;
        public float aspect;
        public int width;
        public int height;

        /**
         * The given aspect, else width / height, else 0.
         */
        public float getAspect() {
            if (aspect > 0) {
                return aspect;
            }
            return (width > 0 && height > 0) ? (float) width / height : 0;
        }
    }
}
