/*
 * Describes one effect template: detection flags, photo limit, per-iteration aspect lists, result
 * kind, pricing and the preview, result and thumbnail media with their aspects. Instances come
 * from an explicit argument list, another model, a database cursor row, a config Effect or a
 * Parcel. The cursor and Effect paths turn aspect text into arrays with the lenient parseAspects
 * and '|'-separated iws text with parseIWS. writeToParcel and the Parcel constructor must keep the
 * same field order, because each field is read back by position. The URL getters choose between
 * thumbnail, result and preview media according to Settings.withOriginalTemplateStyle, and the
 * aspect getters return the aspect that matches whichever URL the caller ended up showing.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.models.config.Effect;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Every constructor except the copy constructor passes TYPE_FX to TypedContent; the copy
 * constructor passes the source model's type instead.
 */
public class TemplateModel extends TypedContent implements Parcelable, TemplateIcons {

    public static final String TAG = Utils.getShortTag(TemplateModel.class);
    public static final String EXTRA = TemplateModel.class.getSimpleName();

    public static final int SIMILAR_TEMPLATE_ID = 90000001;
    public static final int CONSTRUCT_TEMPLATE_ID = 90000002;
    public static final int PHOTO_CHOOSER_TEMPLATE_ID = 90000003;
    public static final int KBD_GENERATE_EMOTIONS_TEMPLATE_ID = 90000004;
    public static final int KBD_GENERATE_STICKERS_TEMPLATE_ID = 90000005;
    public static final int WA_GENERATE_STICKERS_TEMPLATE_ID = 90000006;

    public static final int RESULT_TYPE_JPEG = 0;
    public static final int RESULT_TYPE_GIF = 1;
    public static final int RESULT_TYPE_MP4 = 2;

    public static final int DEF_VERSION = 1;
    public static final String IWS_DEFAULT = "web";

    /**
     * The annotation only lets lint flag values outside the three RESULT_TYPE constants; the
     * cursor and Effect constructors store whatever integer they read.
     */
    @ResultType
    public final int resultType;

    @NonNull
    public final String title;
    public final boolean faceDetection;
    public final boolean figureDetection;
    public final boolean clothesDetection;
    public final boolean animalDetection;
    public final boolean catDetection;
    public final boolean dogDetection;
    public final boolean hasSound;
    public final boolean isSkyChanger;
    public final boolean backgroundReplacement;
    public final boolean embeddedWatermark;
    /**
     * One inner array per iteration (a ';'-separated segment of the source text), each holding one
     * or more '|'-separated values; the parsed fallback for missing or bad text is {{0}}.
     */
    public final float[][] aspects;
    public final boolean animated;
    public final int maxPhotos;
    public final boolean isPro;
    public final int apiType;
    @Nullable
    public final String preview;
    @Nullable
    public final String legacyId;
    /**
     * The only non-final field; among the constructors only the Parcel one assigns it, so
     * otherwise it starts null, and writeToParcel writes it between resultType and isNew.
     */
    public String forceEmotion;
    public final boolean isNew;
    public final boolean un;
    public final String tutorial;
    public final int version;
    /**
     * Null when the source text was empty; otherwise one entry per iteration, resolved by getIWS.
     */
    @Nullable
    public final String[] iws;
    public final String originalUrl;
    public final float originalAspect;
    public final String resultUrl;
    public final float resultAspect;
    @Nullable
    public final String resultPreviewVideoUrl;
    public final String thumbnailUrl;
    public final float thumbnailAspect;

    /**
     * Pro only when Utils.ensureUnlockedInApp returns true and the type is not exactly "free"; a
     * null type counts as not free, because "free".equals(null) is false.
     */
    public static boolean isPro(Context context, String type) {
        return Utils.ensureUnlockedInApp(context) && !"free".equals(type);
    }

    /**
     * Same pricing test without the unlock check, so only the exact string "free" yields false,
     * and null yields true.
     */
    public static boolean isAlwaysPro(String type) {
        return !"free".equals(type);
    }

    /**
     * Rejects an array that Utils.isArrayEmpty reports as empty, and any array holding a null or
     * zero-length row; writeToParcel and the Parcel reader rely on every row being a real array.
     */
    private static boolean checkAspects(float[][] aspects) {
        if (Utils.isArrayEmpty(aspects)) {
            return false;
        }

        for (float[] aspectArray : aspects) {
            if (aspectArray == null || aspectArray.length == 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Lenient parser: empty text gives {{0}}, ';' splits iterations, '|' splits the values in each
     * (converted by Utils.stringArrayToFloats), and an empty segment becomes {0}. Example:
     * "1.5|0.75;;2" gives {{1.5, 0.75}, {0}, {2}}. Any parse failure, such as "abc" throwing
     * NumberFormatException, is printed and also gives {{0}}.
     */
    private static float[][] parseAspects(String aspectsSet) {
        if (Utils.isTextEmpty(aspectsSet)) {
            return new float[][]{{0}};
        }
        try {
            // String.split drops trailing empty strings, so "1;2;" gives two segments, not three.
            String[] aspects = Utils.containsChar(aspectsSet, ';') ? aspectsSet.split(";") : new String[]{aspectsSet};
            float[][] res = new float[aspects.length][];
            for (int i = 0; i < aspects.length; i++) {
                String aspect = aspects[i];
                if (TextUtils.isEmpty(aspect)) {
                    res[i] = new float[]{0};
                } else {
                    if (Utils.containsChar(aspect, '|')) {
                        res[i] = Utils.stringArrayToFloats(aspect.split("\\|"));
                    } else {
                        res[i] = new float[]{Float.parseFloat(aspect)};
                    }
                }
            }

            return res;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return new float[][]{{0}};
    }

    // Strict parsing: returns null on any empty, malformed or invalid value
    public static float[][] paranoiсParseAspects(String aspectsSet, Integer iterations) {
        // Beyond the null cases listed above, more than one segment is accepted only when
        // iterations equals the segment count, each '|' list must have a length
        // Utils.isPositiveWithin accepts against 3, and every value must pass Utils.isValidZoom.
        // Example: "1.2;0.8" with iterations 2 gives {{1.2}, {0.8}} if both values are valid
        // zooms, but null when iterations is null or 3.
        if (Utils.isTextEmpty(aspectsSet)) {
            return null;
        }

        try {
            String[] aspects = Utils.containsChar(aspectsSet, ';') ? aspectsSet.split(";") : new String[]{aspectsSet};
            // A single segment is accepted whatever iterations is, including null.
            if (aspects.length != 1 && (iterations == null || aspects.length != iterations)) {
                return null;
            }

            float[][] res = new float[aspects.length][];
            for (int i = 0; i < aspects.length; i++) {
                String aspect = aspects[i];
                if (TextUtils.isEmpty(aspect)) {
                    return null;
                } else {
                    if (Utils.containsChar(aspect, '|')) {
                        String[] values = aspect.split("\\|");
                        if (!Utils.isPositiveWithin(values.length, 3)) {
                            return null;
                        }

                        res[i] = new float[values.length];
                        for (int j = 0; j < values.length; j++) {
                            float scale = Float.parseFloat(values[j]);
                            if (Utils.isValidZoom(scale)) {
                                res[i][j] = scale;
                            } else {
                                return null;
                            }
                        }
                    } else {
                        float scale = Float.parseFloat(aspect);
                        if (Utils.isValidZoom(scale)) {
                            res[i] = new float[]{scale};
                        } else {
                            return null;
                        }
                    }
                }
            }

            return res;
        } catch (Throwable ex) {
            ex.printStackTrace();
            // The raw input is logged alongside the exception so the failing text can be seen in
            // analytics before null is returned.
            AnalyticsUtils.log("aspectsSetToParse: \"" + aspectsSet + "\"");
            AnalyticsUtils.logException(ex, null);
        }

        return null;
    }

    @Nullable
    private static String[] parseIWS(String iwsSet) {
        // Empty or null text yields null rather than an empty array, which getIWS treats the same
        // as no entries. Example: "web|x" gives {"web", "x"}.
        if (TextUtils.isEmpty(iwsSet)) {
            return null;
        }

        try {
            return iwsSet.contains("|") ? iwsSet.split("\\|") : new String[]{iwsSet};
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * For a non-negative iteration, an index past the end reuses the last entry. Example: with
     * {"a", "b"}, iteration 0 gives "a" and iteration 5 gives "b". A missing array or an empty
     * entry falls back to IWS_DEFAULT ("web").
     */
    public String getIWS(int iteration) {
        if (Utils.isArrayEmpty(iws)) {
            return IWS_DEFAULT;
        }

        String iws = (this.iws.length > iteration) ? this.iws[iteration] : this.iws[this.iws.length - 1];
        return Utils.isTextEmpty(iws) ? IWS_DEFAULT : iws;
    }

    // unusedFlag is accepted but not stored
    public TemplateModel(long id, @NonNull String title,
                         boolean face, boolean figure, boolean clothes,
                         boolean animal, boolean cat, boolean dog,
                         boolean hasSound,
                         boolean isSkyChanger,
                         boolean backgroundReplacement,
                         boolean unusedFlag,
                         int maxPhotos, float[][] aspects, boolean animated,
                         boolean isPro,
                         String preview, String legacyId, int apiType, @ResultType int resultType,
                         boolean isNew, boolean embeddedWatermark, boolean un, String tutorial, int version,
                         String[] iws,
                         String originalUrl, float originalAspect,
                         String resultUrl, float resultAspect, String resultPreviewVideoUrl,
                         String thumbnailUrl, float thumbnailAspect) {
        super(id, TYPE_FX);

        // Callers must pass aspects that pass checkAspects, i.e. a non-empty array with no null or
        // empty rows.
        Utils.assertTrue(checkAspects(aspects));

        this.title = title;
        this.faceDetection = face;
        this.figureDetection = figure;
        this.clothesDetection = clothes;
        this.animalDetection = animal;
        this.catDetection = cat;
        this.dogDetection = dog;
        this.hasSound = hasSound;
        this.isSkyChanger = isSkyChanger;
        this.backgroundReplacement = backgroundReplacement;
        // The caller's array is stored as given, so later changes to it show through this model;
        // iws below is stored the same way.
        this.aspects = aspects;
        this.animated = animated;
        this.maxPhotos = maxPhotos;
        this.isPro = isPro;
        this.preview = preview;
        this.legacyId = legacyId;
        this.apiType = apiType;
        this.resultType = resultType;
        this.isNew = isNew;
        this.un = un;
        this.embeddedWatermark = embeddedWatermark;
        this.tutorial = tutorial;
        this.version = version;
        this.iws = iws;

        this.originalUrl = originalUrl;
        this.originalAspect = originalAspect;
        this.resultUrl = resultUrl;
        this.resultAspect = resultAspect;
        this.resultPreviewVideoUrl = resultPreviewVideoUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.thumbnailAspect = thumbnailAspect;
    }

    /**
     * Shares the source's aspects and iws arrays instead of duplicating them, and keeps the
     * source's type rather than forcing TYPE_FX.
     */
    public TemplateModel(@NonNull TemplateModel model) {
        super(model.id, model.type);

        this.title = model.title;
        this.faceDetection = model.faceDetection;
        this.animalDetection = model.animalDetection;
        this.catDetection = model.catDetection;
        this.dogDetection = model.dogDetection;
        this.figureDetection = model.figureDetection;
        this.clothesDetection = model.clothesDetection;
        this.hasSound = model.hasSound;
        this.isSkyChanger = model.isSkyChanger;
        this.backgroundReplacement = model.backgroundReplacement;
        this.aspects = model.aspects;
        this.animated = model.animated;
        this.maxPhotos = model.maxPhotos;
        this.isPro = model.isPro;
        this.preview = model.preview;
        this.legacyId = model.legacyId;
        this.apiType = model.apiType;
        this.resultType = model.resultType;
        this.isNew = model.isNew;
        this.un = model.un;
        this.embeddedWatermark = model.embeddedWatermark;
        this.tutorial = model.tutorial;
        this.version = model.version;
        this.iws = model.iws;

        this.originalUrl = model.originalUrl;
        this.originalAspect = model.originalAspect;
        this.resultUrl = model.resultUrl;
        this.resultAspect = model.resultAspect;
        this.resultPreviewVideoUrl = model.resultPreviewVideoUrl;
        this.thumbnailUrl = model.thumbnailUrl;
        this.thumbnailAspect = model.thumbnailAspect;
    }

    @SuppressWarnings("deprecation")
    public TemplateModel(@NonNull Context context, Cursor curFx,
                         @NonNull ColumnIndex.Fx indexes) {
        // Boolean columns are stored as integers, and any non-zero value counts as true.
        super(curFx.getLong(indexes.id), TYPE_FX);
        this.title = curFx.getString(indexes.title);
        this.faceDetection = curFx.getInt(indexes.faceDetection) != 0;
        this.figureDetection = curFx.getInt(indexes.figureDetection) != 0;
        this.clothesDetection = curFx.getInt(indexes.clothesDetection) != 0;
        this.animalDetection = curFx.getInt(indexes.animalDetection) != 0;
        this.catDetection = curFx.getInt(indexes.catDetection) != 0;
        this.dogDetection = curFx.getInt(indexes.dogDetection) != 0;
        this.hasSound = 0 != curFx.getInt(indexes.hasSound);
        this.isSkyChanger = 0 != curFx.getInt(indexes.isSkyChanger);
        this.backgroundReplacement = 0 != curFx.getInt(indexes.backgroundReplacement);
        this.animated = 0 != curFx.getInt(indexes.isAnimated);
        this.maxPhotos = curFx.getInt(indexes.maxPhotos);
        // A negative pricing index means the cursor has no such column, and the template is then
        // treated as free.
        this.isPro = (indexes.pricing >= 0 && isPro(context, curFx.getString(indexes.pricing)));
        // Malformed or empty aspect text becomes {{0}} here rather than failing, and this
        // constructor does not run the checkAspects assertion.
        this.aspects = parseAspects(curFx.getString(indexes.aspects));
        this.preview = curFx.getString(indexes.preview);
        this.legacyId = curFx.getString(indexes.legacyId);
        this.apiType = curFx.getInt(indexes.apiType);
        this.resultType = curFx.getInt(indexes.resultType);
        this.isNew = 0 != curFx.getInt(indexes.isNew);
        // un is read from the "un" column (ColumnIndex.Fx.unFlag).
        this.un = 0 != curFx.getInt(indexes.unFlag);
        this.embeddedWatermark = 0 != curFx.getInt(indexes.embeddedWatermark);
        this.tutorial = curFx.getString(indexes.tutorial);
        this.version = curFx.getInt(indexes.version);
        // The workflowSupport column supplies the '|'-separated iws text.
        this.iws = parseIWS(curFx.getString(indexes.workflowSupport));

        this.originalUrl = curFx.getString(indexes.originalUrl);
        this.originalAspect = curFx.getFloat(indexes.originalAspect);
        this.resultUrl = curFx.getString(indexes.resultUrl);
        this.resultAspect = curFx.getFloat(indexes.resultAspect);
        this.resultPreviewVideoUrl = curFx.getString(indexes.resultVideoUrl);
        this.thumbnailUrl = curFx.getString(indexes.thumbnailUrl);
        this.thumbnailAspect = curFx.getFloat(indexes.thumbnailAspect);
    }

    @SuppressWarnings("deprecation")
    public TemplateModel(@NonNull Context context, @NonNull Effect effect) {
        // Absent nested parts degrade to defaults: no title gives "", a missing original or result
        // gives a null URL and aspect 0, and embeddedWatermark is always false for this source.
        super(effect.id, TYPE_FX);
        this.title = (effect.title != null) ? effect.title.getJson() : "";
        this.faceDetection = effect.faceDetection != 0;
        this.figureDetection = effect.figureDetection != 0;
        this.clothesDetection = effect.clothesDetection != 0;
        this.animalDetection = effect.animalFaceDetection != 0;
        this.catDetection = effect.catFaceDetection != 0;
        this.dogDetection = effect.dogFaceDetection != 0;
        this.hasSound = effect.hasSound != 0;
        this.isSkyChanger = effect.skyChanger != 0;
        this.backgroundReplacement = effect.backgroundReplacement != 0;
        this.animated = effect.animated != 0;
        this.maxPhotos = effect.mphotos;
        this.isPro = isPro(context, effect.type);
        this.aspects = parseAspects(effect.getAspect());
        this.legacyId = effect.legacyId;
        this.apiType = effect.apiType;
        this.resultType = effect.resultType;
        this.isNew = effect.isNew;
        this.un = effect.un != 0;
        this.embeddedWatermark = false;
        this.tutorial = effect.tutorial;
        this.version = effect.version;
        this.iws = parseIWS(effect.getIws());
        this.preview = effect.preview;
        this.originalUrl = (effect.original != null) ? effect.original.url : null;
        this.originalAspect = (effect.original != null) ? effect.original.getAspect() : 0;
        this.resultUrl = (effect.result != null) ? effect.result.url : null;
        this.resultAspect = (effect.result != null) ? effect.result.getAspect() : 0;
        this.resultPreviewVideoUrl = (effect.result != null) ? effect.result.urlVideo : null;
        // Evaluated once, so the thumbnail URL and aspect come from the same decision.
        final boolean hasThumbnail = effect.hasThumbnail();
        this.thumbnailUrl = hasThumbnail ? effect.thumbnail.url : null;
        this.thumbnailAspect = hasThumbnail ? effect.thumbnail.getAspect() : 0;
    }

    public TemplateModel(Parcel in, ClassLoader loader) {
        // Reads fields in exactly the order writeToParcel writes them; adding or reordering a
        // field on one side alone would shift every value after it.
        super(in.readLong(), TYPE_FX);
        this.title = in.readString();
        this.faceDetection = in.readInt() != 0;
        this.figureDetection = in.readInt() != 0;
        this.clothesDetection = in.readInt() != 0;
        this.animalDetection = in.readInt() != 0;
        this.catDetection = in.readInt() != 0;
        this.dogDetection = in.readInt() != 0;
        this.hasSound = in.readInt() != 0;
        this.isSkyChanger = in.readInt() != 0;
        this.backgroundReplacement = in.readInt() != 0;
        this.maxPhotos = in.readInt();
        // The row count comes first so the outer array can be sized before each row is read with
        // createFloatArray; checkAspects then validates what arrived.
        int aspectsLength = in.readInt();
        this.aspects = new float[aspectsLength][];
        for (int i = 0; i < aspectsLength; i++) {
            this.aspects[i] = in.createFloatArray();
        }
        Utils.assertTrue(checkAspects(aspects));

        this.animated = in.readInt() != 0;
        this.isPro = in.readInt() != 0;
        this.preview = in.readString();
        this.legacyId = in.readString();
        this.apiType = in.readInt();
        this.resultType = in.readInt();
        // Position between resultType and isNew must match writeToParcel.
        this.forceEmotion = in.readString();
        this.isNew = in.readInt() != 0;
        this.embeddedWatermark = in.readInt() != 0;
        this.un = in.readInt() != 0;
        this.tutorial = in.readString();
        this.version = in.readInt();
        this.iws = in.createStringArray();
        this.originalUrl = in.readString();
        this.originalAspect = in.readFloat();
        this.resultUrl = in.readString();
        this.resultAspect = in.readFloat();
        this.resultPreviewVideoUrl = in.readString();
        this.thumbnailUrl = in.readString();
        this.thumbnailAspect = in.readFloat();
    }

    /**
     * True only for a photo limit above one, so 0 and 1 both count as single-photo.
     */
    public boolean isMultiTemplate() {
        return this.maxPhotos > 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeInt(this.faceDetection ? 1 : 0);
        dest.writeInt(this.figureDetection ? 1 : 0);
        dest.writeInt(this.clothesDetection ? 1 : 0);
        dest.writeInt(this.animalDetection ? 1 : 0);
        dest.writeInt(this.catDetection ? 1 : 0);
        dest.writeInt(this.dogDetection ? 1 : 0);
        dest.writeInt(this.hasSound ? 1 : 0);
        dest.writeInt(this.isSkyChanger ? 1 : 0);
        dest.writeInt(this.backgroundReplacement ? 1 : 0);
        dest.writeInt(this.maxPhotos);
        // Writes the row count before the rows so the Parcel constructor knows how many float
        // arrays to read.
        dest.writeInt(this.aspects.length);
        for (float[] aspectArray : this.aspects) {
            dest.writeFloatArray(aspectArray);
        }
        dest.writeInt(this.animated ? 1 : 0);
        dest.writeInt(this.isPro ? 1 : 0);
        dest.writeString(this.preview);
        dest.writeString(this.legacyId);
        dest.writeInt(this.apiType);
        dest.writeInt(this.resultType);
        dest.writeString(this.forceEmotion);
        dest.writeInt(this.isNew ? 1 : 0);
        dest.writeInt(this.embeddedWatermark ? 1 : 0);
        dest.writeInt(this.un ? 1 : 0);
        dest.writeString(this.tutorial);
        dest.writeInt(this.version);
        dest.writeStringArray(this.iws);
        dest.writeString(this.originalUrl);
        dest.writeFloat(this.originalAspect);
        dest.writeString(this.resultUrl);
        dest.writeFloat(this.resultAspect);
        dest.writeString(this.resultPreviewVideoUrl);
        dest.writeString(this.thumbnailUrl);
        dest.writeFloat(this.thumbnailAspect);
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends on id alone, so two models with the same id but different fields
        // compare equal.
        if (this == o) {
            return true;
        }
        if (!(o instanceof TemplateModel)) {
            return false;
        }
        TemplateModel that = (TemplateModel) o;
        return this.id == that.id;
    }

    @Override
    public boolean isValid() {
        // Beyond the positive id required by TypedContent, a non-empty legacyId is also needed.
        return super.isValid() && !TextUtils.isEmpty(this.legacyId);
    }

    public boolean isAnimatedResult() {
        // GIF and MP4 both count as animated, while only MP4 counts as video below.
        return resultType == RESULT_TYPE_GIF || resultType == RESULT_TYPE_MP4;
    }

    public boolean isVideoResult() {
        return resultType == RESULT_TYPE_MP4;
    }

    public String getAnalyticId() {
        return Long.toString(this.id);
    }

    public boolean hasNationsWarning() {
        return this.un;
    }

    public String getThumbnailUrl(Context context) {
        // Fallback chain: thumbnailUrl, then through getPreviewUrl resultUrl, then preview. The
        // first two are used only when the setting is on and the URL is non-empty.
        if (!Utils.isTextEmpty(thumbnailUrl) && Settings.withOriginalTemplateStyle(context)) {
            return thumbnailUrl;
        }

        return getPreviewUrl(context);
    }

    public float getThumbnailAspect(String nonCroppedPreviewUrl) {
        // Matches the URL the caller actually displayed: if it equals thumbnailUrl, the thumbnail
        // aspect is used after Utils.validateScale; otherwise the preview rule decides.
        if (!Utils.isTextEmpty(thumbnailUrl) && Utils.isStringEqual(nonCroppedPreviewUrl, thumbnailUrl)) {
            return Utils.validateScale(thumbnailAspect);
        }

        return getPreviewAspect(nonCroppedPreviewUrl);
    }

    public String getPreviewUrl(Context context) {
        // Under the original template style a non-empty resultUrl wins; otherwise preview is
        // returned, and it may be null.
        if (!Utils.isTextEmpty(resultUrl) && Settings.withOriginalTemplateStyle(context)) {
            return resultUrl;
        }

        return preview;
    }

    public float getPreviewAspect(String nonCroppedPreviewUrl) {
        // Only a URL equal to resultUrl gets the stored result aspect; anything else, such as the
        // preview URL, gets 1.0.
        if (Utils.isStringEqual(nonCroppedPreviewUrl, resultUrl)) {
            return Utils.validateScale(resultAspect);
        }

        return 1.0f;
    }

    @Override
    public boolean hasFaceDetection() {
        return faceDetection;
    }

    @Override
    public boolean hasFigureDetection() {
        return figureDetection;
    }

    @Override
    public boolean hasClothesDetection() {
        return clothesDetection;
    }

    @Override
    public boolean hasAnimalDetection() {
        return animalDetection;
    }

    @Override
    public boolean hasCatDetection() {
        return catDetection;
    }

    @Override
    public boolean hasDogDetection() {
        return dogDetection;
    }

    @Override
    public boolean hasSound() {
        return hasSound;
    }

    @Override
    public boolean isSkyChanger() {
        return isSkyChanger;
    }

    /**
     * The single-argument form delegates with a null loader, which is replaced by this class's own
     * loader.
     */
    public static final ClassLoaderCreator<TemplateModel> CREATOR = new ClassLoaderCreator<TemplateModel>() {
        @Override
        public TemplateModel createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public TemplateModel createFromParcel(Parcel source, ClassLoader loader) {
            return new TemplateModel(source, loader != null ? loader : TemplateModel.class.getClassLoader());
        }

        @Override
        public TemplateModel[] newArray(int size) {
            return new TemplateModel[size];
        }
    };

    /**
     * Source retention: the annotation exists only for lint checks and leaves nothing in compiled
     * code.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({RESULT_TYPE_JPEG, RESULT_TYPE_GIF, RESULT_TYPE_MP4})
    public @interface ResultType {
    }
}
