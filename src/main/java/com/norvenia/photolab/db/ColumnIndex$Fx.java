package com.norvenia.photolab.db;

import android.database.Cursor;

/**
 * Holds a template cursor's column positions, found once so that each row is read by index. A
 * column missing from the cursor maps to -1.
 */
public class ColumnIndex$Fx {
    public final int id;
    public final int title;
    public final int faceDetection;
    public final int figureDetection;
    public final int clothesDetection;
    public final int animalDetection;
    public final int catDetection;
    public final int dogDetection;
    public final int hasSound;
    public final int isSkyChanger;
    public final int backgroundReplacement;
    public final int maxPhotos;
    public final int aspects;
    public final int isAnimated;
    public final int pricing; //optional
    public final int isNew;
    public final int unFlag;
    public final int preview;
    public final int legacyId;
    public final int apiType;
    public final int resultType;
    public final int embeddedWatermark;
    public final int tutorial;
    public final int version;
    public final int workflowSupport;//iws
    public final int originalUrl;
    public final int originalAspect;
    public final int resultAspect;
    public final int resultUrl;
    public final int thumbnailUrl;
    public final int thumbnailAspect;
    public final int resultVideoUrl;

    /**
     * The names must match columnsWithPricing and columnsWithoutPricing in DbHelper. A column
     * renamed there gives -1 here, not an error. Several fields read short column names: unFlag
     * reads "un", workflowSupport reads "iws", and the aspect fields read the "_asp" columns.
     */
    ColumnIndex$Fx(Cursor c) {
        id = c.getColumnIndex("_id");
        title = c.getColumnIndex("title");
        faceDetection = c.getColumnIndex("face_detection");
        figureDetection = c.getColumnIndex("figure_detection");
        clothesDetection = c.getColumnIndex("clothes_detection");
        animalDetection = c.getColumnIndex("animal_detection");
        catDetection = c.getColumnIndex("cat_detection");
        dogDetection = c.getColumnIndex("dog_detection");
        hasSound = c.getColumnIndex("has_sound");
        isSkyChanger = c.getColumnIndex("is_sky_changer");
        backgroundReplacement = c.getColumnIndex("background_replacement");
        maxPhotos = c.getColumnIndex("max_photos");
        aspects = c.getColumnIndex("aspects");
        isAnimated = c.getColumnIndex("is_animated");
        pricing = c.getColumnIndex("pricing");
        isNew = c.getColumnIndex("is_new");
        unFlag = c.getColumnIndex("un");
        preview = c.getColumnIndex("preview");
        legacyId = c.getColumnIndex("legacy_id");
        apiType = c.getColumnIndex("api_type");
        resultType = c.getColumnIndex("result_type");
        embeddedWatermark = c.getColumnIndex("embedded_watermark");
        tutorial = c.getColumnIndex("tutorial");
        version = c.getColumnIndex("version");
        workflowSupport = c.getColumnIndex("iws");
        originalUrl = c.getColumnIndex("original_url");
        originalAspect = c.getColumnIndex("original_asp");
        resultAspect = c.getColumnIndex("result_asp");
        resultUrl = c.getColumnIndex("result_url");
        resultVideoUrl = c.getColumnIndex("result_video_url");
        thumbnailUrl = c.getColumnIndex("thumbnail_url");
        thumbnailAspect = c.getColumnIndex("thumbnail_asp");
    }
}
